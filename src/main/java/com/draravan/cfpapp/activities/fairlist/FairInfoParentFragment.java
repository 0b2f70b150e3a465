/*
 * Shows the fair info tab: the selected fair's name, description and date, a row of actions (add
 * to calendar, directions, contact the organizer, survey, change fair) and one featured sponsor.
 * The fair's text fields come from the shared ActiveFairAccessor singleton and are re-read on
 * every resume and on every ActiveFairAccessorUpdateEvent received while the fragment is started.
 * The sponsor comes from a CursorLoader over the companies provider, filtered by the fair id read
 * from shared preferences in onCreate. The visibility handlers store the address, contact and
 * survey strings in fields that the click handlers read later, so each action does nothing until
 * its field holds a non-null value.
 */
package com.draravan.cfpapp.activities.fairlist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.custom.ExpandableTextView;
import com.draravan.cfpapp.eventbusevents.ActiveFairAccessorUpdateEvent;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.content.Context.MODE_PRIVATE;

/**
 * A navigation tab fragment that is also its own loader callback, so the LoaderManager hands the
 * sponsor query's lifecycle back to onCreateLoader and onLoadFinished here.
 */
public class FairInfoParentFragment extends NavTabFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Built from the class name, so each instance reports the same back stack name through
     * getBackstackName.
     */
    public static final String BACKSTACK_NAME = FairInfoParentFragment.class.getName();
    private static final String TAG = "FAIRINFO_PARENT_FRAGMENT";
    /**
     * Both onCreateLoader and onLoadFinished switch on this id; any other id yields a null loader
     * and an ignored result.
     */
    private static final int SPONSOR_COMPANY_LOADER_ID = 1;

    /**
     * Read only in onCreate and never changed afterwards; it feeds both the sponsor query and the
     * calendar query.
     */
    private Integer mCurrentFairID;

    /**
     * The survey link, the directions query and the organizer email are set by the
     * handle*Visibility methods, and null means the action has nothing to act on.
     */
    private String mSurveyURLString;
    private String mAddressString;
    private String mContactEmailString;

    /**
     * A process-wide singleton; this fragment only reads from it.
     */
    private ActiveFairAccessor mActiveFairAccessor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when no fair has been stored under "selectedFairID", so a first launch
        // queries fair id 0.
        mCurrentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), MODE_PRIVATE).getInt("selectedFairID", 0);
        mActiveFairAccessor = ActiveFairAccessor.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fair_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Click wiring runs first, and the title and color overrides follow, each once per view
        // creation; the text that depends on the fair is filled in later by onResume.
        setupFairCardViewButtons();
        updateTitleTextViews();
        updateDrawablesColors();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id and redelivers its last cursor, so a
        // recreated view still gets a sponsor without a new random query.
        getLoaderManager().initLoader(SPONSOR_COMPANY_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing null is harmless because the handler ignores its argument; this catches accessor
        // updates posted while the fragment was stopped and unregistered.
        onActiveFairUpdateEvent(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events arrive only between
        // onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop ensures no event is delivered to a stopping fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which the view updates below require;
     * every helper calls getView(), so the view must exist whenever this runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActiveFairUpdateEvent(ActiveFairAccessorUpdateEvent event) {
        // Each call refreshes the text and recomputes which action rows are visible. The
        // directions, contact and survey calls also overwrite the fields that the click handlers
        // depend on.
        setFairInfoTitleText(mActiveFairAccessor.getName());
        setFairInfoDescriptionText(mActiveFairAccessor.getDescription());
        setFairInfoDateText(mActiveFairAccessor.getFormattedTime());
        handleDirectionsButtonVisibility(mActiveFairAccessor.getAddress(), mActiveFairAccessor.getLocation());
        handleContactButtonVisibility(mActiveFairAccessor.getContact());
        handleSurveyButtonVisibility(mActiveFairAccessor.getSurveyLink());
    }

    /**
     * Looks the rows up through the activity rather than getView(). The title text and the address
     * text also act as buttons, opening the fair picker and the directions respectively, alongside
     * their dedicated rows.
     */
    public void setupFairCardViewButtons() {
        TextView fairInfoTitleTextView = (TextView) getActivity().findViewById(R.id.fairInfoTitleTextView);
        fairInfoTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectChangeFairs();
            }
        });

        TextView fairInfoAddressTextView = (TextView) getActivity().findViewById(R.id.fairInfoAddressTextView);
        fairInfoAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectGetDirections();
            }
        });

        LinearLayout calendarLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fairCardView_CalendarLinearLayout);
        calendarLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectAddToCalendar();
            }
        });

        LinearLayout directionsLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fairCardView_DirectionsLinearLayout);
        directionsLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectGetDirections();
            }
        });

        LinearLayout contactLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fairCardView_ContactLinearLayout);
        contactLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectContactOrganizer();
            }
        });

        LinearLayout surveyLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fairCardView_SurveyLinearLayout);
        surveyLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectSurvey();
            }
        });

        LinearLayout changeFairLinearLayout = (LinearLayout) getActivity().findViewById(R.id.fairCardView_ChangeFairLinearLayout);
        changeFairLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectChangeFairs();
            }
        });
    }

    /**
     * Replaces each action label with whatever TitleOverrides returns for its default string
     * resource, letting the labels be customized per deployment without layout changes.
     */
    @Override
    public void updateTitleTextViews() {
        TitleOverrides titleOverrides = TitleOverrides.getInstance();

        TextView fairInfoAddToCalendarTextView = (TextView) getView().findViewById(R.id.fairInfoAddToCalendarTextView);
        fairInfoAddToCalendarTextView.setText(titleOverrides.getTitle(R.string.fair_info_add_to_calendar));

        TextView fairInfoGetDirectionsTextView = (TextView) getView().findViewById(R.id.fairInfoGetDirectionsTextView);
        fairInfoGetDirectionsTextView.setText(titleOverrides.getTitle(R.string.fair_info_get_directions));

        TextView fairInfoContactEventOrganizerTextView = (TextView) getView().findViewById(R.id.fairInfoContactEventOrganizerTextView);
        fairInfoContactEventOrganizerTextView.setText(titleOverrides.getTitle(R.string.fair_info_contact_organizer));

        TextView fairInfoTakeSurveyTextView = (TextView) getView().findViewById(R.id.fairInfoTakeSurveyTextView);
        fairInfoTakeSurveyTextView.setText(titleOverrides.getTitle(R.string.fair_info_take_survey));

        TextView fairInfoChangeFairTextView = (TextView) getView().findViewById(R.id.fairInfoChangeFairTextView);
        fairInfoChangeFairTextView.setText(titleOverrides.getTitle(R.string.event_info_change_events));

    }

    /**
     * Sets the background from an override color and tints every action icon with the same
     * dashboard color. MULTIPLY mode multiplies the icon pixels by the color, so a white icon
     * takes the override color exactly.
     */
    @Override
    public void updateDrawablesColors() {
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int fairInfoBackgroundColor = colorOverrides.getColor(R.color.fair_info_background_color);
        int dashboardIconColor = colorOverrides.getColor(R.color.dashboard_icon_color);

        ScrollView fairInfoBackgroundScrollView = (ScrollView) getView().findViewById(R.id.fairInfoBackgroundScrollView);
        fairInfoBackgroundScrollView.setBackgroundColor(fairInfoBackgroundColor);

        ImageView fairInfoEventImageView = (ImageView) getView().findViewById(R.id.fairInfoEventImageView);
        fairInfoEventImageView.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);

        ImageView fairInfoDirectionsImageView = (ImageView) getView().findViewById(R.id.fairInfoDirectionsImageView);
        fairInfoDirectionsImageView.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);

        ImageView fairInfoEmailImageView = (ImageView) getView().findViewById(R.id.fairInfoEmailImageView);
        fairInfoEmailImageView.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);

        ImageView fairInfoSurveyImageView = (ImageView) getView().findViewById(R.id.fairInfoSurveyImageView);
        fairInfoSurveyImageView.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);

        ImageView fairInfoChangeFairImageView = (ImageView) getView().findViewById(R.id.fairInfoChangeFairImageView);
        fairInfoChangeFairImageView.setColorFilter(dashboardIconColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void handleSelection() {

    }

    @Override
    public Drawable getIcon() {
        // Before Lollipop the platform cannot inflate a vector drawable, so the support library's
        // VectorDrawableCompat builds it instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.ic_home_white_24dp)
                : VectorDrawableCompat.create(getResources(), R.drawable.ic_home_white_24dp, null);
    }

    @Override
    public String getTabName() {
        return TitleOverrides.getInstance().getTitle(R.string.event_info_tab_title);
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.EVENT_INFO, true);
    }

    //
    // Sponsor Company Code
    //

    public Uri findValidCompanyLogoUri(Cursor companyCursor) {
        // Returns the logo URI of the first row, in cursor order, whose logo is already in
        // Fresco's disk cache, or null when none is cached or the cursor is empty. Because the
        // loader sorts by RANDOM(), that order is different on each load. Example: with three
        // sponsors where only the second row's logo is cached, the loop checks row 0 (miss), moves
        // on, matches at row 1 and breaks with the cursor left there.
        Uri companyLogoUri = null;
        if (companyCursor != null && companyCursor.moveToFirst()) {
            int companyCursorCount = companyCursor.getCount();

            for (int i = 0; i < companyCursorCount; i++) {
                int logoPathColumnIndex = companyCursor.getColumnIndex("logo_path");
                String logoPath = companyCursor.getString(logoPathColumnIndex);
                Uri uri = Uri.parse(logoPath);

                // Only logos that are already cached are chosen; a sponsor whose logo has never
                // been downloaded is skipped.
                if (isUriInFrescoCache(uri)) {
                    companyLogoUri = uri;
                    break;
                }
                companyCursor.moveToNext();
            }
            // The cursor stays on the row whose logo matched, so callers read that sponsor's name;
            // without a cached logo it is rewound to the first row.
            if (companyLogoUri == null) {
                companyCursor.moveToFirst();
            }
            return companyLogoUri;

        } else {
            return companyLogoUri;
        }
    }

    /**
     * Builds the encoded cache key the way Fresco's pipeline does for the same request and asks
     * the main disk cache whether it holds that key. Memory-only entries are not consulted, and a
     * null URI counts as not cached.
     */
    private boolean isUriInFrescoCache(Uri searchUri) {
        if (searchUri == null) {
            return false;
        }
        ImageRequest imageRequest = ImageRequest.fromUri(searchUri);
        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, getContext());
        return ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        // Returns null for any id other than the sponsor id.
        CursorLoader sponsorLoader = null;
        switch (loaderID) {
            case SPONSOR_COMPANY_LOADER_ID:
                sponsorLoader = getSponsorLoader();
                break;
        }
        return sponsorLoader;
    }

    public CursorLoader getSponsorLoader() {
        // Only the two columns that loadSponsorCursor and findValidCompanyLogoUri read are
        // fetched.
        String[] companiesProjection = new String[]{
                "logo_path", "name"
        };

        // The flags are compared as the text "true", since the selection arguments below are all
        // passed as strings.
        final String companiesSelectionClause = "fair_id = ? AND is_active = ? AND is_sponsor = ?";
        // A random order makes the featured sponsor vary between loads whenever more than one
        // sponsor's logo is cached.
        final String companiesSortOrder = "RANDOM()";
        String[] companiesSelectionArgs = new String[]{mCurrentFairID.toString(), "true", "true"};

        return new CursorLoader(getActivity(), Server.Companies.CONTENT_URI, companiesProjection, companiesSelectionClause, companiesSelectionArgs, companiesSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A result may arrive after the view is destroyed; skipping it avoids null view lookups in
        // loadSponsorCursor.
        if (getView() != null) {
            switch (loader.getId()) {
                case SPONSOR_COMPANY_LOADER_ID:
                    loadSponsorCursor(cursor);
                    break;
            }
        }
    }

    /**
     * An empty or null date shows the placeholder resource instead of blank text; the title and
     * description setters below follow the same rule.
     */
    private void setFairInfoDateText(String fairDate) {
        TextView fairInfoDateTextView = (TextView) getView().findViewById(R.id.fairInfoDateTextView);

        if (fairDate != null && !fairDate.isEmpty()) {
            fairInfoDateTextView.setText(fairDate);
        } else {
            fairInfoDateTextView.setText(R.string.empty_fair_date);
        }
    }

    private void setFairInfoDescriptionText(String fairDescription) {
        ExpandableTextView fairInfoDescriptionTextView = (ExpandableTextView) getView().findViewById(R.id.fairInfoDescriptionExpandableTextView);
        if (fairDescription != null && !fairDescription.isEmpty()) {
            fairInfoDescriptionTextView.setText(fairDescription);
        } else {
            fairInfoDescriptionTextView.setText(getResources().getString(R.string.empty_fair_description));
        }
        // The description view is forced visible after every update, whatever text it received.
        fairInfoDescriptionTextView.setVisibility(View.VISIBLE);
        fairInfoDescriptionTextView.requestLayout();
    }

    private void setFairInfoTitleText(String fairName) {
        TextView fairInfoTitleTextView = (TextView) getView().findViewById(R.id.fairInfoTitleTextView);
        if (fairName != null && !fairName.isEmpty()) {
            fairInfoTitleTextView.setText(fairName);
        } else {
            fairInfoTitleTextView.setText(R.string.empty_fair_name);
        }
    }

    /**
     * Does nothing for a null or empty cursor, which leaves any sponsor already shown in place.
     */
    public void loadSponsorCursor(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            SimpleDraweeView sponsorLogoDrawee = (SimpleDraweeView) getView().findViewById(R.id.companyLogo);

            // Must run before the name is read, because it moves the cursor to the matching row,
            // or back to the first row when no logo is cached.
            Uri companyLogoUri = findValidCompanyLogoUri(cursor);

            TextView sponsorHeaderTextView = (TextView) getView().findViewById(R.id.list_header_title);
            sponsorHeaderTextView.setText("Featured Employer");

            int companyNameColumnIndex = cursor.getColumnIndex("name");
            String companyName = cursor.getString(companyNameColumnIndex);

            TextView sponsorNameTextView = (TextView) getView().findViewById(R.id.companyListCompanyNameData);
            sponsorNameTextView.setText(companyName);

            // When no logo is cached, the URI passed here is null, and the name shown comes from
            // the first row.
            sponsorLogoDrawee.setImageURI(companyLogoUri);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Shows the directions row when an address or a location exists. The visible text prefers the
     * location, while the maps query prefers the address. Example: address "12 Main St" with
     * location "Hall B" shows "Hall B" but searches "12 Main St"; location alone is both shown and
     * searched; with neither, the row is hidden and mAddressString is cleared.
     */
    private void handleDirectionsButtonVisibility(String fairAddress, String fairLocation) {

        RelativeLayout fairInfoDirectionsRelativeLayout = (RelativeLayout) getView().findViewById(R.id.fairInfoDirectionsRelativeLayout);
        TextView fairInfoAddressTextView = (TextView) getView().findViewById(R.id.fairInfoAddressTextView);

        if (fairAddress != null && !fairAddress.isEmpty()) {
            fairInfoDirectionsRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
            if (fairLocation != null && !fairLocation.isEmpty()) {
                fairInfoAddressTextView.setText(fairLocation);
            } else {
                fairInfoAddressTextView.setText(fairAddress);
            }
            mAddressString = fairAddress;
        } else {
            if (fairLocation != null && !fairLocation.isEmpty()) {
                fairInfoDirectionsRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
                fairInfoAddressTextView.setText(fairLocation);
                mAddressString = fairLocation;
            } else {
                fairInfoDirectionsRelativeLayout.setVisibility(RelativeLayout.GONE);
                fairInfoAddressTextView.setText(R.string.empty_fair_address);
                mAddressString = null;
            }
        }
    }

    /**
     * An empty contact is normalized to null, so didSelectContactOrganizer needs only a null
     * check.
     */
    private void handleContactButtonVisibility(String fairContact) {
        RelativeLayout fairInfoContactRelativeLayout = (RelativeLayout) getView().findViewById(R.id.fairInfoContactRelativeLayout);
        mContactEmailString = fairContact;

        if (mContactEmailString != null && !mContactEmailString.isEmpty()) {
            fairInfoContactRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            fairInfoContactRelativeLayout.setVisibility(RelativeLayout.GONE);
            mContactEmailString = null;
        }
    }

    /**
     * Same normalization as the contact: an empty link becomes null and hides the survey row.
     */
    private void handleSurveyButtonVisibility(String fairSurveyLink) {
        RelativeLayout fairInfoSurveyRelativeLayout = (RelativeLayout) getView().findViewById(R.id.fairInfoSurveyRelativeLayout);
        mSurveyURLString = fairSurveyLink;

        if (mSurveyURLString != null && !mSurveyURLString.isEmpty()) {
            fairInfoSurveyRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            fairInfoSurveyRelativeLayout.setVisibility(RelativeLayout.GONE);
            mSurveyURLString = null;
        }
    }

    /**
     * Builds a calendar insert intent from the current fair's row. The address takes priority over
     * the location here as well, and the event location is the empty string when both are missing.
     */
    private void didSelectAddToCalendar() {

        Uri uri = Server.Fairs.CONTENT_URI;
        String[] projection = new String[]{
                "name", "start_date", "end_date",
                "address", "location", "contact",
                "description"};
        String selectionClause = "_id = ?";
        String[] selectionArgs = new String[]{mCurrentFairID.toString()};

        // The calendar entry reads the fair row fresh from the provider instead of using the
        // accessor's cached values.
        Cursor fairCursor = getActivity().getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);
        if (fairCursor != null && fairCursor.moveToFirst()) {

            // ACTION_INSERT with the calendar event item type asks a calendar app to open a
            // prefilled new event rather than save one directly.
            Intent eventIntent = new Intent(Intent.ACTION_INSERT);

            eventIntent.setType("vnd.android.cursor.item/event");

            int fairNameColumnIndex = fairCursor.getColumnIndex("name");
            String fairName = fairCursor.getString(fairNameColumnIndex);

            int fairDescriptionColumnIndex = fairCursor.getColumnIndex("description");
            String fairDescription = fairCursor.getString(fairDescriptionColumnIndex);

            int fairStartDateColumnIndex = fairCursor.getColumnIndex("start_date");
            // The start and end values are passed unchanged as the beginTime and endTime extras.
            long fairStartDate = fairCursor.getLong(fairStartDateColumnIndex);

            int fairEndDateColumnIndex = fairCursor.getColumnIndex("end_date");
            long fairEndDate = fairCursor.getLong(fairEndDateColumnIndex);

            int fairAddressColumnIndex = fairCursor.getColumnIndex("address");
            String fairAddress = fairCursor.getString(fairAddressColumnIndex);

            int fairLocationColumnIndex = fairCursor.getColumnIndex("location");
            String fairLocation = fairCursor.getString(fairLocationColumnIndex);

            String fairEventAddress = "";
            if (fairAddress != null && !fairAddress.isEmpty()) {
                fairEventAddress = fairAddress;
            } else if (fairLocation != null && !fairLocation.isEmpty()) {
                fairEventAddress = fairLocation;
            }

            int fairContactColumnIndex = fairCursor.getColumnIndex("contact");
            String fairContact = fairCursor.getString(fairContactColumnIndex);

            eventIntent.putExtra("title", fairName);
            eventIntent.putExtra("description", fairDescription);
            eventIntent.putExtra("hasAlarm", true);
            eventIntent.putExtra("organizer", fairContact);
            eventIntent.putExtra("beginTime", fairStartDate);
            eventIntent.putExtra("endTime", fairEndDate);
            eventIntent.putExtra("eventLocation", fairEventAddress);

            // Without this check, startActivityForResult would throw ActivityNotFoundException on
            // a device with no calendar app.
            if (eventIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // The request code is defined in CFPLocalytics; onActivityResult only delegates to
                // super, so the result is not otherwise handled here.
                startActivityForResult(eventIntent, CFPLocalytics.ADD_EVENT_REQUEST_CODE);
            }
            // Logged whenever the fair row was found, even if no calendar app could take the
            // intent.
            CFPLocalytics.logLocalyticsAddToCalendar();
        }
        // The cursor is closed on every path, including when moveToFirst found no row.
        if (fairCursor != null) {
            fairCursor.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void didSelectGetDirections() {
        if (mAddressString != null) {
            // A geo:0,0 URI with a q parameter makes the maps app search for the text instead of a
            // fixed point. Uri.encode escapes the address, so "12 Main St" becomes
            // "12%20Main%20St".
            Uri mapIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(mAddressString));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapIntentUri);
            // Restricting the package means nothing opens when that maps app is absent, because
            // resolveActivity then returns null. The event is still logged.
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(mapIntent);
            }
            CFPLocalytics.logLocalyticsGetDirections();
        }
    }

    private void didSelectContactOrganizer() {
        if (mContactEmailString != null) {
            // The subject uses the fair name stored in preferences under "selectedFairName", not
            // the accessor's name, and falls back to "Not Available".
            String currentFairName = getActivity().getSharedPreferences(DraraVan.getSP(), MODE_PRIVATE).getString("selectedFairName", "Not Available");
            String emailSubject = "Question about " + currentFairName;

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to mail clients; if none can handle it,
            // the catch shows a toast instead of crashing.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mContactEmailString});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            try {
                getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
            CFPLocalytics.logLocalyticsContactOrganizer();
        }
    }

    private void didSelectSurvey() {
        // The chooser is shown only when some app can view the link, and the click is logged
        // either way.
        if (mSurveyURLString != null) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(mSurveyURLString));
            if (webIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivity(Intent.createChooser(webIntent, "Take Survey..."));
            }
            CFPLocalytics.logLocalyticsSurveyClicked();
        }
    }

    /**
     * Opens the fair picker as a full-screen dialog. Its tag comes from its class name, so the
     * lookup below finds an already-showing picker and a repeated tap does not stack a second
     * copy.
     */
    private void didSelectChangeFairs() {
        FairListParentDialog fairListParentDialog = new FairListParentDialog();
        final String fairListParentDialogTag = fairListParentDialog.getClass().getName();
        fairListParentDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        if (getActivity().getSupportFragmentManager().findFragmentByTag(fairListParentDialogTag) == null) {
            fairListParentDialog.show(getActivity().getSupportFragmentManager(), fairListParentDialogTag);
        }
    }
}
