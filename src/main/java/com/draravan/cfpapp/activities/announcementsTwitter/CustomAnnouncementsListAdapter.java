/*
 * Binds each announcement row by setting the message and its update time, drawn in bold while
 * has_been_viewed does not parse as true and in normal weight once it does. Rows are reported as
 * disabled, so the list shows them without accepting taps.
 */
package com.draravan.cfpapp.activities.announcementsTwitter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.draravan.cfpapp.R;

public class CustomAnnouncementsListAdapter extends SimpleCursorAdapter {
    private final static String TAG = "CustomAnnouncementsListAdapter";

    private int layout;
    private Cursor c;

    public CustomAnnouncementsListAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.layout = layout;
        this.c = c;
    }
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Columns are found by name on every bind, so the order of the projection does not matter,
        // but AnnouncementsListFragment's projection must include all three.
        int messageCol = cursor.getColumnIndex("message");
        int updatedAtCol = cursor.getColumnIndex("updated_at_string");
        int hasBeenViewedCol = cursor.getColumnIndex("has_been_viewed");

        String message = cursor.getString(messageCol);
        String updatedAt = cursor.getString(updatedAtCol);
        // "true" gives normal text, while "false", null or any other value gives bold.
        boolean hasBeenViewed = Boolean.parseBoolean(cursor.getString(hasBeenViewedCol));

        TextView messageText = (TextView) v.findViewById(R.id.message);
        messageText.setText(message );

        TextView updatedAtText = (TextView) v.findViewById(R.id.updatedAt);
        updatedAtText.setText(updatedAt);



        // Both branches set the typeface because list rows are recycled and would otherwise keep
        // the previous row's weight.
        if (hasBeenViewed){
            messageText.setTypeface(null, Typeface.NORMAL);
            updatedAtText.setTypeface(null, Typeface.NORMAL);
        } else {
            messageText.setTypeface(null, Typeface.BOLD);
            updatedAtText.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Returning false for every position makes all rows non-clickable and non-selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
