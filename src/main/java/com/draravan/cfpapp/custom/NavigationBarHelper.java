package com.draravan.cfpapp.custom;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.ColorOverrides;

/**
 * Sets up the title, up button and override colours (action bar background and text colour) of a
 * screen's action bar or toolbar.
 */
public class NavigationBarHelper {

    /** For activities with a window action bar: the title and an up button, in the override colours. */
    public static void setupActionBar(Activity activity, ActionBar actionBar, String title) {
        ColorOverrides colors = ColorOverrides.getInstance();
        int textColor = colors.getColor(R.color.actionbar_text_color);

        // The title gets its colour through a span. title must not be null, since SpannableString
        // needs text.
        SpannableString coloredTitle = new SpannableString(title);
        coloredTitle.setSpan(new ForegroundColorSpan(textColor), 0, coloredTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(coloredTitle);
        actionBar.setBackgroundDrawable(new ColorDrawable(colors.getColor(R.color.actionbar_background_color)));

        // This is appcompat's own back-arrow drawable, tinted below and used as the up indicator.
        Drawable upArrow = AppCompatResources.getDrawable(activity, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        // MULTIPLY scales the arrow's own colour, so the result equals textColor only where the
        // arrow is white.
        upArrow.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        actionBar.setHomeAsUpIndicator(upArrow);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Makes the toolbar the activity's action bar, with the title, the up button if asked, and the override colours. */
    public static void setupToolBar(AppCompatActivity activity, Toolbar toolbar, String title, boolean showUpButton) {
        // This has to come first: getSupportActionBar() returns this toolbar only after
        // setSupportActionBar.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // The title is set after setSupportActionBar, which can put the activity's own title on
        // the toolbar.
        actionBar.setTitle(title);
        actionBar.setDisplayHomeAsUpEnabled(showUpButton);

        ColorOverrides colors = ColorOverrides.getInstance();
        int textColor = colors.getColor(R.color.actionbar_text_color);
        toolbar.setBackgroundColor(colors.getColor(R.color.actionbar_background_color));
        toolbar.setTitleTextColor(textColor);
        // The navigation icon exists only after setDisplayHomeAsUpEnabled(true) above; otherwise
        // it is null and left untinted.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /** For a toolbar inside a fragment's own layout. */
    public static void setupToolBarForFragment(AppCompatActivity activity, Toolbar toolbar, String title, boolean showUpButton) {
        setupToolBar(activity, toolbar, title, showUpButton);
    }

    /** For a pushed fragment: its toolbar gets an up button, which the fragment handles as android.R.id.home. */
    public static void setupToolBarForFragment(Fragment fragment, Toolbar toolbar, String title) {
        // The fragment must be attached to an AppCompatActivity, or the cast fails.
        setupToolBar((AppCompatActivity) fragment.getActivity(), toolbar, title, true);
    }
}
