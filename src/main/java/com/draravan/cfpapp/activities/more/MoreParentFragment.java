/*
 * Hosts the More tab: when attached it adds a MoreDashFragment to its own child fragment manager
 * and runs that transaction at once, and as a NavTabFragment it supplies the tab icon, tab name
 * and back stack name. Its selection, title and color hooks are empty and its analytics hook only
 * writes a debug log, since the dashboard child applies its own titles and colors.
 */
package com.draravan.cfpapp.activities.more;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;

public class MoreParentFragment extends NavTabFragment {

    private static final String TAG = "MORE_PARENT_FRAGMENT";
    public static final String BACKSTACK_NAME = MoreParentFragment.class.getName();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, with its child fragment manager, across configuration
        // changes instead of recreating it.
        setRetainInstance(true); // Keeps this fragment across configuration changes
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_main_more, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The child manager puts the dashboard inside this fragment's moreFragmentContainer rather
        // than in the activity's own fragments.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Loads directly to the dashboard
        MoreDashFragment fragment = new MoreDashFragment();
        // The tag and back stack name are the dashboard's class name, which equals
        // MoreDashFragment.BACKSTACK_NAME.
        String backStackName = fragment.getClass().getName();
        fragmentTransaction.add(R.id.moreFragmentContainer, fragment, backStackName);
        fragmentTransaction.addToBackStack(backStackName);
        fragmentTransaction.commit();
        // Runs the commit right away, so the dashboard fragment is already in the child manager
        // when onAttach returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void handleSelection() {
    }

    @Override
    public Drawable getIcon() {
        Drawable icon;
        // Version Specific Code
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            // Before Lollipop the platform cannot inflate vector drawable XML, so the support
            // VectorDrawableCompat loader is used; API 21 and later load the resource directly.
            icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_add_white_24dp, null);
        }
        else
        {
            icon = getResources().getDrawable(R.drawable.ic_add_white_24dp);
        }

        return icon;
    }



    @Override
    public String getTabName() {
        return getString(R.string.dashboard_more_button_text);
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void updateTitleTextViews() {

    }

    @Override
    public void updateDrawablesColors() {

    }

    @Override
    public void logLocalyticsEvents() {
        Log.d(TAG, "MORE_HANDLE_SELECTION");
    }
}
