/*
 * Shows the fair list in a full-screen dialog. onViewCreated styles the toolbar with
 * ColorOverrides colors and may show the app-update dialog. It then adds a FairListFragment into
 * the child frame layout. onResume stretches the dialog window to fill the screen, refreshes the
 * toolbar title, and logs the screen view to Localytics and the Google Analytics tracker.
 * onCreateDialog builds a title-less dialog whose back key first collapses an expanded toolbar
 * action view before it closes anything.
 */
package com.draravan.cfpapp.activities.fairlist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.AppUpdateDialogFragment;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The FairListParentDialog is a full-screen dialog fragment containing a toolbar and a
 * FairListFragment that shows the fair list.
 */
public class FairListParentDialog extends DialogFragment {

    private final String TAG = "FAIR_LIST_DIALOG";

    /**
     * Checked in onResume: when true, the host activity is replaced by SplashScreenActivity; it
     * starts false.
     */
    private boolean restartNeededFlag = false;

    /**
     * Required empty constructor
     */
    public FairListParentDialog() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the DialogFragment places the returned view into its
        // dialog itself.
        return inflater.inflate(R.layout.fairs_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Private preferences file named by DraraVan.getSP(); here it supplies the
        // "appNeedsUpgrade" flag.
        final SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        final ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fairListToolBar);
        toolbar.setTitle(getToolBarTitle());
        toolbar.setTitleTextColor(actionbarTextColor);
        toolbar.setBackgroundColor(actionbarColor);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        // MULTIPLY tints the white clear icon with the action bar text color, so the icon matches
        // the title.
        toolbar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a MainNavigationActivity, or the cast on the next line
                // throws ClassCastException.
                FairListParentDialog.this.dismiss();
                ((MainNavigationActivity)getActivity()).resumeLocalytics();
            }
        });
        // Needs both the saved "appNeedsUpgrade" flag (false when absent) and the application-wide
        // displayed flag still unset; setting that flag below makes this check fail while it stays
        // set.
        if(sp.getBoolean("appNeedsUpgrade", false) && !DraraVan.getAppNeedsUpdateDisplayed()) {
            AppUpdateDialogFragment appUpdateDialog = new AppUpdateDialogFragment();
            appUpdateDialog.show(getActivity().getSupportFragmentManager(), "APPUPDATE_FAIRLIST");
            //The true indicates that the active fragment is displaying the alert
            DraraVan.setAppNeedsUpdateDisplayed(true);
        }

        // The child fragment manager ties the list fragment to this dialog;
        // executePendingTransactions attaches it before onViewCreated returns.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FairListFragment fragment = new FairListFragment();
        String fragmentTag = fragment.getClass().getName();
        fragmentTransaction.add(R.id.fairListFrameLayout, fragment, fragmentTag);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizing is done here because the dialog window exists by onResume; MATCH_PARENT for both
        // sides overrides the theme's default dialog size.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        Toolbar toolbar = (Toolbar)getView().findViewById(R.id.fairListToolBar);
        // The title is re-read on every resume, so a changed saved school name appears without
        // recreating the view.
        toolbar.setTitle(getToolBarTitle());
        logLocalyticsEvents();

        // The activity is finished, but the analytics calls below still run in this same call.
        if(restartNeededFlag){
            Intent splashScreenActivityIntent = new Intent(getActivity(), SplashScreenActivity.class);

            startActivity(splashScreenActivityIntent);
            getActivity().finish();
        }
        // Get tracker.
        Tracker tracker = ((DraraVan) DraraVan.getAppContext()).getDefaultTracker();
        // Set screen name.
        tracker.setScreenName("Fair List");
        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns false when there is no active network (null info), otherwise whether it is connected
     * or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * For example, with toolbar text "Fairs" and saved name "State U", an employer build returns
     * "Fairs (State U)"; other builds return "Fairs".
     */
    private String getToolBarTitle(){
        String title = getString(R.string.fair_dialog_toolbar_text);
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // Employer builds append the selected school; "N/A" is shown when no school was saved.
        if (BuildConfig.EMPLOYER_APP) {
            String schoolName = sp.getString("selectedAppFullName", "N/A");
            title += " (" + schoolName + ")";
        }
        return title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inside this anonymous Dialog, getView() is the fragment's view; when it is null, the
        // default back behaviour closes the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed(){
                if(getView() == null){
                    super.onBackPressed();
                } else {
                    Toolbar toolbar = (Toolbar) getView().findViewById(R.id.fairListToolBar);
                    // The menu item with id 0 must exist; when its action view is expanded, back
                    // collapses it and leaves the dialog open.
                    if (toolbar.getMenu().findItem(0).isActionViewExpanded()) {
                        toolbar.collapseActionView();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        };
        // The toolbar in the layout serves as the title bar, so the window's own title is removed;
        // it must be requested before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    private void logLocalyticsEvents(){
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.FAIR_LIST, true);
    }

}
