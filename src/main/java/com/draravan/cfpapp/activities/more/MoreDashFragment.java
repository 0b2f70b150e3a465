/*
 * Builds the More menu screen: once the view exists it puts a click handler on each menu row,
 * applies the override colors and titles, and shows the installed version name. Each row does one
 * of four things: it hands a new NavTabFragment to the host activity through
 * OnMoreResourceSelectedListener, opens the fair list dialog, starts a data update, or opens an
 * email chooser. A CursorLoader started in onResume counts the unviewed, active announcements for
 * the selected fair, and the badge on the announcements row either shows that count or hides. The
 * host callback is set in onAttach and cleared in onDetach, so the row actions assume the fragment
 * is attached.
 */
package com.draravan.cfpapp.activities.more;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.activities.OverrideListenerInterface;
import com.draravan.cfpapp.activities.announcementsTwitter.AnnouncementsParentFragment;
import com.draravan.cfpapp.activities.events.EventParentFragment;
import com.draravan.cfpapp.activities.fairlist.FairListParentDialog;
import com.draravan.cfpapp.activities.tips.TipsParentFragment;
import com.draravan.cfpapp.custom.CFPBadgeView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.draravan.cfpapp.provider.TitleOverrides;

public class MoreDashFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OverrideListenerInterface, LocalyticsSelectionInterface {

    private static final String TAG = "MORE_DASH_FRAGMENT";
    /**
     * The fully qualified class name, which is the same value MoreParentFragment uses as the tag
     * and back stack name when it adds this fragment.
     */
    public static final String BACKSTACK_NAME = MoreDashFragment.class.getName();

    /**
     * The host activity, cast in onAttach and cleared in onDetach; the didSelect methods call it
     * without a null check, so they must only run while the fragment is attached.
     */
    private OnMoreResourceSelectedListener mMoreResourceSelectedCallback;
    /**
     * The one loader id this fragment uses; initLoader with an id that already exists reuses that
     * loader instead of creating a new one.
     */
    private final int ANNOUNCEMENTS_LOADER_ID = 1;

    @Override
    public void logLocalyticsEvents() {
        // Records that the More menu was viewed, through the same analytics helper the row clicks
        // use.
        CFPLocalytics.logLocalyticsMoreMenuViewed();
    }


    // Container Activity must implement this interface
    public interface OnMoreResourceSelectedListener {
        /**
         * Receives a fresh fragment for the chosen submenu; showing it is left to the host.
         */
        public void onMoreSubmenuResourceSelected(NavTabFragment fragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Casting here makes a host without the interface fail as soon as it attaches, rather
            // than later on the first row tap.
            mMoreResourceSelectedCallback = (OnMoreResourceSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMoreSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Make sure we set to null to avoid memory leaks
        mMoreResourceSelectedCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_more_list, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This has to run here and not in onCreate, because setupButtonListeners looks up rows
        // through getView(), which is only non-null after onCreateView has returned.
        setupButtonListeners();

        // Set Toolbar colors
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.moreToolbar);

        toolbar.setBackgroundColor(colorOverrides.getColor(R.color.actionbar_background_color));
        toolbar.setTitle(R.string.more_activity_name);
        toolbar.setTitleTextColor(colorOverrides.getColor(R.color.actionbar_text_color));

        // Repeats the toolbar coloring done just above and also tints the row icons.
        updateDrawablesColors();
        updateTitleTextViews();
        setupVersionTextView();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Only update the data when the fragment is visible
        this.getLoaderManager().initLoader(ANNOUNCEMENTS_LOADER_ID, null, this);
    }

    private void setupButtonListeners() {

        //********* EVENTS ***********//
        LinearLayout eventsLinearLayout = (LinearLayout)this.getView().findViewById(R.id.moreEventsLinearLayout);
        // Each row handler below logs the same submenu-click analytics event before it acts, so
        // the event does not record which row was tapped.
        eventsLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CFPLocalytics.logLocalyticsMoreSubMenuClicked();
                didSelectEvents();
            }
        });

        //********* ANNOUNCEMENTS ***********//

        RelativeLayout announcementsRelativeLayout = (RelativeLayout)this.getView().findViewById(R.id.moreAnnouncementsLinearLayout);
        announcementsRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CFPLocalytics.logLocalyticsMoreSubMenuClicked();

                didSelectAnnouncements();
            }
        });

        //********* CAREER FAIR 101 ***********//

        LinearLayout careerFair101LinearLayout = (LinearLayout)this.getView().findViewById(R.id.moreCareerFair101LinearLayout);
        careerFair101LinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CFPLocalytics.logLocalyticsMoreSubMenuClicked();

                didSelectCareerFair101();
            }
        });

        //********* REFRESH ***********//

        LinearLayout checkForUpdatesLinearLayout = (LinearLayout)this.getView().findViewById(R.id.checkForUpdatesLinearLayout);
        checkForUpdatesLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CFPLocalytics.logLocalyticsMoreSubMenuClicked();

                // Request a partial update
                didSelectGetUpdatesButton(true);
            }
        });

        //********* CHANGE FAIRS ***********//
        LinearLayout changeFairsLinearLayout = (LinearLayout)this.getView().findViewById(R.id.moreChangeFairsListLinearLayout);

        changeFairsLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CFPLocalytics.logLocalyticsMoreSubMenuClicked();

                didSelectChangeFairs();
            }
        });

        //********* CONTACT TECH SUPPORT ***********//

        LinearLayout askUsAQuestionLinearLayout = (LinearLayout)this.getView().findViewById(R.id.moreAskUsAQuestionLinearLayout);
        askUsAQuestionLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CFPLocalytics.logLocalyticsMoreSubMenuClicked();

                didSelectContactTechnicalSupport();
            }
        });
    }


    @Override
    public void updateDrawablesColors() {
        // Does nothing if there is no view, for example before onCreateView or after the view is
        // destroyed.
        if (this.getView() != null) {
            ColorOverrides colorOverrides = ColorOverrides.getInstance();
            int actionbarColor = colorOverrides.getColor(R.color.actionbar_background_color);
            int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
            int dashboardIconColor = colorOverrides.getColor(R.color.dashboard_icon_color);
            Toolbar toolbar = (Toolbar) this.getView().findViewById(R.id.moreToolbar);
            toolbar.setBackgroundColor(actionbarColor);
            toolbar.setTitleTextColor(actionbarTextColor);

            // Walks exactly two levels below the root layout: for each child ViewGroup, treated as
            // a row, it tints ImageViews that sit directly in the row and ImageViews inside a
            // FrameLayout in that row. Icons nested any deeper are left untouched. With MULTIPLY
            // each icon pixel is multiplied by the color, so white pixels take on the exact
            // dashboard color and transparent pixels stay transparent.
            RelativeLayout mainView = (RelativeLayout) this.getView().findViewById(R.id.moreFragmentRelativeLayout);
            for (int i = 0; i < mainView.getChildCount(); i++) {
                // TODO - Improve this method for changing drawable colors
                if (mainView.getChildAt(i) instanceof ViewGroup) {
                    ViewGroup buttonView = (ViewGroup) mainView.getChildAt(i);
                    for (int j = 0; j < buttonView.getChildCount(); j++) {
                        if (buttonView.getChildAt(j) instanceof FrameLayout) {
                            FrameLayout badgeContainerView = (FrameLayout) buttonView.getChildAt(j);
                            for (int k = 0; k < badgeContainerView.getChildCount(); k++) {
                                // Badge views inside the icon container are skipped so that only
                                // the icon gets the tint.
                                if (!(badgeContainerView.getChildAt(k) instanceof CFPBadgeView)) {
                                    if (badgeContainerView.getChildAt(k) instanceof ImageView) {
                                        ImageView icon = (ImageView) badgeContainerView.getChildAt(k);
                                        icon.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);
                                    }
                                }
                            }
                        }
                        // This check is separate from the FrameLayout check above, because a
                        // FrameLayout is never an ImageView, so both cases can occur in the same
                        // row.
                        if (buttonView.getChildAt(j) instanceof ImageView) {
                            ImageView icon = (ImageView) buttonView.getChildAt(j);
                            icon.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads this app's own versionName with flags 0. If the lookup throws NameNotFoundException,
     * the error is only logged and the version text view keeps its layout text.
     */
    private void setupVersionTextView() {
        String packageName = getActivity().getPackageName();
        PackageInfo pInfo;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            String appVersion = pInfo.versionName;
            TextView mainVersionTextView = (TextView)this.getView().findViewById(R.id.mainVersionTextView);
            // Joins the version title string, a space and the version name.
            mainVersionTextView.setText(this.getText(R.string.version_title) + " " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }


    @Override
    public void updateTitleTextViews() {

        // Same view guard as updateDrawablesColors, because this override hook can be called when
        // the view does not exist.
        if (this.getView() != null) {

            //********* INITIALIZE THE TITLE OVERRIDES ***********//
            TitleOverrides titleOverrides = TitleOverrides.getInstance();

            //********* OTHER RESOURCES TEXTVIEW ***********//

            TextView moreOtherResourcesTextView = (TextView) this.getView().findViewById(R.id.moreOtherResourcesTextView);
            moreOtherResourcesTextView.setText(titleOverrides.getTitle(R.string.more_other_resources));

            //********* ACTIONS TEXTVIEW ***********//

            TextView moreActionsTextView = (TextView) this.getView().findViewById(R.id.moreActionsTextView);
            moreActionsTextView.setText(titleOverrides.getTitle(R.string.more_actions));

            //********* EVENT ***********//

            TextView eventsTextView = (TextView) this.getView().findViewById(R.id.moreEventsTextView);
            eventsTextView.setText(titleOverrides.getTitle(R.string.dashboard_events_button_text));

            //********* ANNOUNCEMENT ***********//

            TextView announcementsTextView = (TextView) this.getView().findViewById(R.id.moreAnnouncementsTextView);
            announcementsTextView.setText(titleOverrides.getTitle(R.string.dashboard_announcements_button_text));

            //********* TIPS ***********//

            TextView tipsTextView = (TextView) this.getView().findViewById(R.id.moreCareerFair101TextView);
            tipsTextView.setText(titleOverrides.getTitle(R.string.dashboard_tips_button_text));

            //********* CHECK FOR UPDATES ***********//

            TextView checkForUpdatesTextView = (TextView) this.getView().findViewById(R.id.moreRefreshButtonTextView);
            checkForUpdatesTextView.setText(titleOverrides.getTitle(R.string.more_refresh_title));

            //********* CHANGE FAIRS ***********//

            TextView changeFairsTextView = (TextView) this.getView().findViewById(R.id.moreChangeFairsTextView);
            changeFairsTextView.setText(titleOverrides.getTitle(R.string.more_change_fairs_title));

            //********* SUPPORT EMAIL ***********//

            TextView emailSupportButtonTextView = (TextView) this.getView().findViewById(R.id.moreSupportEmailTextView);
            emailSupportButtonTextView.setText(titleOverrides.getTitle(R.string.more_support_email_button_title));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored because this fragment creates only one loader.
        Uri uri = Server.Announcements.CONTENT_URI;
        String employerStudentVisible;
        // The build flavor flag chooses which visibility column the query filters on.
        if (BuildConfig.EMPLOYER_APP) {employerStudentVisible = "employer_visible";} else {employerStudentVisible = "student_visible";}
        // Only _id is projected, because onLoadFinished uses nothing but the row count.
        String[] projection = {"_id"};
        // Each "?" is bound in order to selectionArgs below, so the clause matches only unviewed,
        // active announcements visible to this app flavor for the selected fair.
        String selectionClause = "has_been_viewed = ? AND is_active = ? AND " + employerStudentVisible + " = ? AND fair_id = ?";
        // Falls back to 0 when no fair has been saved in the preferences.
        int currentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);
        // The boolean columns are bound as the text values "false" and "true", and the fair id as
        // its decimal string.
        String[] selectionArgs = {"false", "true", "true", String.valueOf(currentFairID)};
        String sortOrder = null;
        return new CursorLoader(this.getContext(), uri, projection, selectionClause, selectionArgs, sortOrder);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Looks up the badge on every load, so each finished query redraws it from the current
        // count.
        CFPBadgeView notificationCFPBadgeView = (CFPBadgeView) this.getView().findViewById(R.id.moreAnnouncementsBadgeView);

        // Show the number of unviewed announcements on the badge
        if (notificationCFPBadgeView != null) {
            int numberOfNotifications = 0;
            if (cursor != null) {numberOfNotifications = cursor.getCount();}
            // The circle background is set again on every load, before the badge is shown or
            // hidden.
            notificationCFPBadgeView.setBadgeBackground(getResources().getDrawable(R.drawable.circle));
            // For example, a cursor with 3 rows sets the text to "3" and reveals the badge, while
            // a cursor with 0 rows or a null cursor hides it.
            if (numberOfNotifications > 0) {
                notificationCFPBadgeView.setText(Integer.toString(numberOfNotifications));
                notificationCFPBadgeView.showWithCircularReveal();


            } else {
                notificationCFPBadgeView.hide();
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    //******** EVENTS **********//

    private void didSelectEvents() {

        // A new fragment is created on each tap; the host decides how to display it.
        NavTabFragment fragment = new EventParentFragment();
        mMoreResourceSelectedCallback.onMoreSubmenuResourceSelected(fragment);

    }

    //******** ANNOUNCEMENTS **********//

    private void didSelectAnnouncements() {

        NavTabFragment fragment = new AnnouncementsParentFragment();
        mMoreResourceSelectedCallback.onMoreSubmenuResourceSelected(fragment);


    }

    //******** CAREER FAIR 101 **********//

    private void didSelectCareerFair101() {

        NavTabFragment fragment = new TipsParentFragment();
        mMoreResourceSelectedCallback.onMoreSubmenuResourceSelected(fragment);

    }

    //******** GET UPDATES **********//

    private void didSelectGetUpdatesButton(boolean partialUpdate) {

        // Show a toast to alert the user that the update has been started
        Toast toast = Toast.makeText(getActivity(), getString(R.string.checking_for_updates), Toast.LENGTH_SHORT);
        // This first toast is shown on every tap, even when no new task ends up starting.
        toast.show();

        // If an update task is already running, no new one is started. We want to notify the user.
        boolean taskRun = ServerContentProvider.getData(partialUpdate, null);
        // A second toast explains why nothing new started. Its text depends on partialUpdate, and
        // this fragment always passes true, so the partial-update message is the one shown.
        if (!taskRun) {
            String toastText = getString(R.string.updates_in_progress);
            if (!partialUpdate) {
                toastText = getString(R.string.full_update_in_progress);
            }
            Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
        }
    }

    //******** CHANGE FAIRS **********//

    private void didSelectChangeFairs() {

        // The dialog is created before the check and is simply dropped if one is already showing.
        FairListParentDialog fragment = new FairListParentDialog();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        // Only launch dialog if FairListParentDialog is currently not launched
        // Check if a fragment with the tag already exists
        if (getActivity().getSupportFragmentManager().findFragmentByTag(FairListParentDialog.class.getName()) == null) {

            // It is shown under its class name as the tag, which is the same tag the check above
            // looks up, so a second tap while the dialog is open does nothing.
            fragment.show(getActivity().getSupportFragmentManager(), FairListParentDialog.class.getName());
        }

    }

    //******** TECHNICAL SUPPORT **********//

    private void didSelectContactTechnicalSupport() {

        Log.d(TAG, "didSelectSupportButton()");
        String appVersion;
        // Any failure while reading the version name falls back to the text "Unknown" instead of
        // stopping the email.
        try {
            String packageName = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            appVersion = pInfo.versionName;
        } catch ( Exception e) {
            Log.d(TAG, "didSelectSupportButton() - No package name found");
            appVersion = "Unknown";
        }

        // Composes a support email following a strict structure

        String currentFairName = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getString("selectedFairName", "Not Available");
        // The subject line, like the school name, depends on whether this is the employer build.
        String subject = this.getEmailSubject();

        // The fenced block carries the app label with its version, the school, the fair name and
        // the Android release, so each support email arrives with the same fixed header ahead of
        // the user's text.
        String emailBody =
                "-------- DO NOT DELETE --------" +
                        "\nApp: " + getString(R.string.app_label) + " (" + appVersion + ")" +
                        "\nSchool: " + getSchoolName() +
                        "\nFair: " + currentFairName +
                        "\nPlatform: Android (" + Build.VERSION.RELEASE + ")" +
                        "\n-------- DO NOT DELETE --------" +
                        "\n<Please tell us how we can help you below.>" +
                        "\n\n";

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@helpdesk.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT   , emailBody);
        try {
            // If no app can handle the intent, ActivityNotFoundException is caught and a toast is
            // shown instead of crashing.
            getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The employer build reads the saved app name from preferences, with "Not Available" as the
     * default; the student build uses the school_name string resource.
     */
    private String getSchoolName() {

        String schoolName;
        if (BuildConfig.EMPLOYER_APP) {
            schoolName = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getString("selectedAppFullName", "Not Available");
        } else {
            schoolName = getString(R.string.school_name);
        }
        return schoolName;
    }

    /**
     * Picks a fixed subject per build flavor, so support mail from each flavor can be told apart.
     */
    private String getEmailSubject() {

        String subjectLine;
        if (BuildConfig.EMPLOYER_APP) {
            subjectLine = "Support for Android RC+ App";
        } else {
            subjectLine = "Support for Android CF+ App";
        }
        return subjectLine;
    }
}
