package com.draravan.cfpapp.activities.company;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.draravan.cfpapp.R;

/**
 * Filter rows of one filter category: the filter value, checked when the row is selected.
 */
public class CustomFilterListCursorAdapter extends SimpleCursorAdapter {

    /** content is the filter category (tab) of the rows. */
    public CustomFilterListCursorAdapter(Context context, int layout, Cursor c, String[] from,
                                         int[] to, int flags, String content) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // super fills the from/to columns first; the checkbox is then set on top of that.
        super.bindView(view, context, cursor);
        // Selection is stored as the text "true"
        boolean selected = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_selected")));
        TextView name = (TextView) view.findViewById(R.id.FilterItemName);
        // This is set on every bind because row views are recycled. Otherwise a reused row would
        // keep the previous row's checkbox.
        name.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected
                ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background, 0);
    }
}
