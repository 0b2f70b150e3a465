package com.draravan.cfpapp.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee view for banner images whose left and right edges always fade out into the background
 * behind it (fade width: android:fadingEdgeLength).
 */
public class FadedEdgeDraweeView extends SimpleDraweeView {

    public FadedEdgeDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalFadingEdgeEnabled(true);
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        // A fixed strength of 1 shows the fade all the time. View's default strength depends on
        // scroll offset, which stays zero here.
        return 1f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return 1f;
    }
}
