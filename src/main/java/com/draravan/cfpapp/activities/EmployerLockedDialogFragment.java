/*
 * Shows a dialog that asks for an event's lock code and passes the typed code back to the fragment
 * that opened it. onCreateDialog reads the "firstTry" flag from the arguments. On a first try it
 * hides the incorrect-code notice; otherwise it prefills the field with the earlier "lockcode"
 * argument so the user can correct it. Pressing OK copies the field text into mLockcode, and
 * sendResult delivers it through the target fragment's onActivityResult with RESULT_OK. Cancel
 * sends nothing.
 */
package com.draravan.cfpapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draravan.cfpapp.R;

public class EmployerLockedDialogFragment extends DialogFragment {

    private String mLockcode;
    private EditText mEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must be set before the dialog is shown. A missing "firstTry" key reads as
        // false, which takes the retry branch.
        final boolean firstTry = getArguments().getBoolean("firstTry");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_employer_locked, null);
        mEditText = (EditText) dialogView.findViewById(R.id.dialogEmplockedLockcode);
        if (firstTry == true) {
            TextView incorrectCodeText = (TextView) dialogView.findViewById(R.id.dialogEmplockedIncorrectCode);
            incorrectCodeText.setVisibility(View.GONE);
        }
        else {
            mLockcode = getArguments().getString("lockcode");
            mEditText.append(mLockcode);
        }
        builder.setView(dialogView)
                .setMessage("This event requires a code .\nPlease enter your code below.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the entered lockcode back to the target fragment
                        mLockcode = mEditText.getText().toString();
                        sendResult(Activity.RESULT_OK);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    /**
     * If no target fragment was set, the code is silently dropped. The target's request code is
     * sent back so the receiver can tell this result apart from others.
     */
    private void sendResult(int resultCode) {
        if (getTargetFragment() == null)
            return;

        Intent intent = new Intent();
        // The receiver reads the code from the "lockcode" extra, the same key used for the retry
        // argument.
        intent.putExtra("lockcode", mLockcode);

        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
    }
}
