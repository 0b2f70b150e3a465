package com.draravan.cfpapp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tip shown the first time a screen opens. Arguments: "messageText" and "buttonText", the label
 * of the button that closes it.
 */
public class FirstTimeScreenTipDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set with setArguments before the dialog is shown, or args is null
        // here.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("messageText"))
                .setPositiveButton(args.getString("buttonText"), null)
                .create();
    }
}
