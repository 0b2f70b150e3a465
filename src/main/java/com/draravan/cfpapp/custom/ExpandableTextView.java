package com.draravan.cfpapp.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text view that shows its first lines, ending in an ellipsis, and toggles between that and the
 * whole text when tapped.
 */
public class ExpandableTextView extends TextView {

    /**
     * The number of lines shown, ending in an ellipsis, while collapsed.
     */
    private static final int COLLAPSED_MAX_LINES = 4;

    private boolean mExpanded = false;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_MAX_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        // Setting a click listener makes the view clickable. The expanded state is not kept when
        // the view is recreated.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mExpanded = !mExpanded;
                // Integer.MAX_VALUE lifts the line limit, so the END ellipsis has nothing left to
                // cut.
                setMaxLines(mExpanded ? Integer.MAX_VALUE : COLLAPSED_MAX_LINES);
            }
        });
    }
}
