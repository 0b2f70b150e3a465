/*
 * Base class for the navigation tab fragments, sharing toolbar handling between tabs shown
 * directly and tabs opened from the More section. In setupToolBar, the mIsInMoreSection flag
 * decides whether the toolbar is shown with a back arrow, colors and title, or hidden.
 * NavTabFactory clears the flag for the tabs it builds.
 */
package com.draravan.cfpapp.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ColorOverrides;

public abstract class NavTabFragment extends Fragment implements OverrideListenerInterface, LocalyticsSelectionInterface {

    /**
     * Defaults to true, so a fragment created outside NavTabFactory gets the back-arrow toolbar
     * unless setIsInMoreSection(false) is called before setupToolBar.
     */
    private boolean mIsInMoreSection = true;

    public NavTabFragment() { }

    //Methods that must be implemented by the NavTabFragment
    public abstract void handleSelection();
    public abstract String getBackstackName();
    public abstract String getTabName();
    public abstract Drawable getIcon();

    public void setIsInMoreSection(boolean isInMoreSection) {
        mIsInMoreSection = isInMoreSection;
    }

    public boolean getIsInMoreSection() {
        return mIsInMoreSection;
    }

    public void setupToolBar(Toolbar toolbar, String title) {
        if (mIsInMoreSection) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host activity must be a MainNavigationActivity, or the cast fails after
                    // the back press. Localytics resumes once the back navigation has run.
                    getActivity().onBackPressed();
                    ((MainNavigationActivity) getActivity()).resumeLocalytics();
                }
            });
            updateToolBarColors(toolbar);
            toolbar.setTitle(title);

        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void updateToolBarColors(final Toolbar toolbar) {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        final int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        final int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        toolbar.setBackgroundColor(actionbarColor);
        toolbar.setTitleTextColor(actionbarTextColor);

        //Make sure the navigation icon gets the appropriate color, assumes a white icon
        toolbar.setNavigationIcon(R.drawable.ic_back_white_24dp);
        // The icon must be set first so that there is a drawable to tint. MULTIPLY on a white icon
        // gives the action bar text color.
        toolbar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
    }

}
