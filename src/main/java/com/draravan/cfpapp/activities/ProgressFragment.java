/*
 * Fragment whose view is built in code as a white, clickable FrameLayout with a ProgressBar
 * centred in it, so it hides whatever container content lies beneath it while loading.
 */
package com.draravan.cfpapp.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Covers its container with a spinning progress bar while content loads.
 */
public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        // The white background is opaque, so the content underneath is hidden rather than showing
        // through.
        layout.setBackgroundColor(Color.WHITE);
        // Keeps taps from reaching the views underneath
        layout.setClickable(true);
        // WRAP_CONTENT with CENTER gravity keeps the spinner at its natural size in the middle of
        // the full-size layout.
        layout.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }
}
