/*
 * Frame layout that holds one multi-line EditText created in code. A text watcher writes the text
 * to the notes column of the Companies table through the content resolver after every change. The
 * row to update comes from the EditText's R.id.ID_TAG tag, which callers set through
 * getEdit_text(). Until the tag is set, edits are not saved.
 */
package com.draravan.cfpapp.custom;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Server;

/**
 * The notes field of the company details: an EditText that saves every change of its text as the
 * notes of the company whose id is in the EditText's R.id.ID_TAG tag (empty text clears them).
 */
public class CompanyNotesField extends FrameLayout {

    private final EditText edit_text;

    public CompanyNotesField(Context context, AttributeSet attrs) {
        super(context, attrs);
        edit_text = new EditText(context);
        edit_text.setHint(R.string.company_notes_hint);
        // Plain text that wraps onto several lines, with sentence capitalisation on the soft
        // keyboard.
        edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every keystroke and also on setText calls from code, so filling an
                // already tagged field writes the same text straight back.
                saveNotes(s.toString());
            }
        });
        addView(edit_text, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public EditText getEdit_text() {
        return edit_text;
    }

    private void saveNotes(String notes) {
        Object companyId = edit_text.getTag(R.id.ID_TAG);
        // With no tag there is no row to update, so the change is dropped.
        if (companyId == null) return;
        ContentValues values = new ContentValues();
        // An empty field stores SQL NULL rather than an empty string.
        values.put("notes", notes.length() > 0 ? notes : null);
        // Matches the row by _id with a bound argument; the tag's toString supplies the id text,
        // for example a Long 42 becomes "42".
        getContext().getContentResolver().update(Server.Companies.CONTENT_URI, values,
                "_id = ?", new String[]{companyId.toString()});
    }
}
