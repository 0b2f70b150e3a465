/*
 * Shows the detail screen for one company of the selected fair and lets the user favorite it, add
 * a note, open its website or jump to its booth on the map. onActivityCreated reads the fair ID
 * and company ID, then starts two cursor loaders: loader 1 for the fair's active display fields
 * and loader 2 for the company row. onLoadFinished stores each cursor; once both are present it
 * copies the booth, map, name and URL values into mCompanyDetails and builds the whole view in
 * createDetailsLayout. Click listeners later read those cached values, and booth taps go to the
 * hosting activity through OnMapBoothSelectedListener. Screen views and user actions are reported
 * to both Google Analytics and Localytics.
 */
package com.draravan.cfpapp.activities.company;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.CompanyPresenter;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.OverrideListenerInterface;
import com.draravan.cfpapp.custom.CompanyNotesField;
import com.draravan.cfpapp.custom.FadedEdgeDraweeView;
import com.draravan.cfpapp.custom.NavigationBarHelper;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.Server;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

/**
 * Implements the loader callbacks for its two cursors, the color-override hooks that repaint the
 * header, and the hook that logs its Localytics screen events.
 */
public class CompanyDetailsFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, OverrideListenerInterface, LocalyticsSelectionInterface {

    private static final String TAG = "CompanyDetailsFragment";

    /**
     * Set true by onCreateView and cleared by onLoadFinished once the layout is built, so a later
     * cursor delivery to the same view does not rebuild it and add the dynamic field rows a second
     * time.
     */
    boolean firstLoad = true;
    /**
     * Both cursors must be non-null before the layout is built; each is filled only by
     * onLoadFinished for its loader id.
     */
    private Cursor mCompanyCursor;
    private Cursor mFieldsCursor;
    /**
     * Tracks whether the company already had a note, so the note-added Localytics event fires at
     * most once per view build rather than on every focus loss.
     */
    private boolean mCompanyHasNote = false;
    private Tracker mTracker;
    /**
     * Read from the "selectedFairID" preference, default 0, and used as the first fields selection
     * argument.
     */
    private Integer mCurrentFairID = 0;
    /**
     * Kept as the string preference value ("false" by default) and handed unchanged to
     * CompanyPresenter when the day label is built.
     */
    private String isMultiDay;
    /**
     * Held so onPause can close the logo fetch; it stays null when logos are not shown.
     */
    private DataSource<CloseableReference<CloseableImage>> mLogoDataSource;
    /**
     * Read from the SHOW_BOOTH_MARKER argument in onCreate; false hides the booth row entirely.
     */
    private boolean showBoothMarker = true;
    /**
     * Read from the "COMPANY_ID" argument and appended to the companies content URI by loader 2.
     */
    private Long companyID;
    /**
     * Set to true only in createDetailsLayout, when a cached banner image is shown. The first
     * logLocalyticsEvents call from onActivityCreated runs before the loaders deliver, so it sees
     * whatever value the fragment already holds.
     */
    private boolean mIsBannerCompany = false;

    /**
     * Snapshot of company-row values taken in onLoadFinished, so click listeners can read them
     * later without touching the cursor.
     */
    private class CompanyDetails {
        public String name;
        public String url;
        public String boothX1;
        public String boothY1;
        /**
         * Read with getInt from "map_app_id" and passed to the map as an int extra.
         */
        public int mapID;
        public String dayAttending;
    }

    private CompanyDetails mCompanyDetails;

    /**
     * Only the name and display name are read back; is_active is also constrained by the
     * selection.
     */
    private String[] mFieldsProjection =
            {
                    "field_name",
                    "display_name",
                    "is_active"
            };

    /**
     * The two placeholders are filled in onCreateLoader with the fair ID and "true". Name, booth
     * number and day attending are excluded because the header and booth row already show them.
     */
    private String mFieldsSelectionClause =
            "fair_id = ? AND " +
                    "is_active = ? AND " +
                    "field_name != \"name\" AND " +
                    "field_name != \"booth_number\" AND " +
                    "field_name != \"day_attending\"";

    /**
     * Reused array, filled each time loader 1 is created.
     */
    private String[] mFieldsSelectionArgs = new String[2];

    private String mFieldsSortOrder = "sort_order ASC";

    /**
     * Besides the fixed fields, a dynamic field row can appear only when its field_name matches
     * one of these column names, because createDetailsLayout looks up each field name in this
     * cursor.
     */
    String[] mCompanyProjection =
            {
                    "_id",
                    "name",
                    "description",
                    "booth_number",
                    "website",
                    "industries",
                    "majors",
                    "jobs",
                    "is_favorite",
                    "is_visited",
                    "logo_path",
                    "x1",
                    "y1",
                    "degree_levels",
                    "work_authorizations",
                    "position_types",
                    "day_attending",
                    "map_app_id",
                    "notes",
                    "field_1",
                    "field_2",
                    "field_3",
                    "field_4",
                    "field_5",
                    "banner_ad_background_color",
                    "banner_ad_image_url",
                    "show_banner_ad",
                    "is_sponsor"
            };

    /**
     * The hosting activity must implement this interface; onAttach enforces it. It receives an
     * Intent carrying the booth coordinates, name, map ID and day for the map tab.
     */
    public interface OnMapBoothSelectedListener {
        void onMapBoothSelected(Intent intent);
    }

    //Bundle Argument For Showing Booth Markers
    public final static String SHOW_BOOTH_MARKER = "SHOW_BOOTH_MARKER";

    /**
     * Logs the company-details screen view, a banner impression when this company's banner is
     * shown and the name is known, and then the Google Analytics screen view.
     */
    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.COMPANY_DETAILS, true);

        //Banner Ad Event
        if(mIsBannerCompany && mCompanyDetails != null)
            CFPLocalytics.logLocalyticsBannerAdImpression(CFPLocalytics.COMPANY_DETAILS, mCompanyDetails.name);

        sendGoogleAnalytics();
    }

    /**
     * Assigned in onAttach and cleared in onDetach, so booth taps can reach the activity only
     * while the fragment is attached.
     */
    private OnMapBoothSelectedListener mOnMapBoothSelectedCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast throws ClassCastException when the activity does not implement the
            // listener; it is rethrown with a message naming the activity.
            mOnMapBoothSelectedCallback = (OnMapBoothSelectedListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnCompanySelectedListener");
        }

    }

    @Override
    public void onDetach(){
        super.onDetach();

        mOnMapBoothSelectedCallback = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so the toolbar's home button is routed to onOptionsItemSelected.
        setHasOptionsMenu(true);
        // A new view is filled again when the loaders hand in their data
        firstLoad = true;
        return inflater.inflate(R.layout.fragment_company_details, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The booth row is shown unless the caller passes
        // false.
        showBoothMarker = getArguments().getBoolean(SHOW_BOOTH_MARKER, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.companyDetailsToolbar);
        // Sets up the fragment toolbar with an empty title; the company name is shown in the
        // header instead.
        NavigationBarHelper.setupToolBarForFragment(this, toolBar, "");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Obtain the shared Tracker instance.
        DraraVan application = (DraraVan) DraraVan.getAppContext();
        // mTracker must be set before the loaders deliver, because createDetailsLayout sends a hit
        // through it.
        mTracker = application.getDefaultTracker();

        //Get the selected fair ID
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // The fair ID and company ID must be read before initLoader, because onCreateLoader reads
        // both when it builds the queries.
        mCurrentFairID = sp.getInt("selectedFairID", 0);
        isMultiDay = sp.getString("selectedFairIsMultiDay", "false");

        // getLong returns 0 when "COMPANY_ID" is absent, which would query company row 0.
        companyID = getArguments().getLong("COMPANY_ID");

        //Initiates the company details holder
        mCompanyDetails = new CompanyDetails();

        // Prepare the Loaders (1 = fields, 2 = company)
        getLoaderManager().initLoader(1, null, this);
        getLoaderManager().initLoader(2, null, this);

        // Log localytics events
        logLocalyticsEvents();
    }

    @Override
    public void updateDrawablesColors() {

        // Get a reference to the color overrides singleton instance.
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        // Get the defined color values from the singleton.
        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        Toolbar toolBar = (Toolbar) getView().findViewById(R.id.companyDetailsToolbar);
        toolBar.setBackgroundColor(actionBarBackgroundColor);

        //Update navigation icon color
        toolBar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);

        LinearLayout companyDetailsHeader = (LinearLayout) getView().findViewById(R.id.companyDetailsHeader);
        companyDetailsHeader.setBackgroundColor(actionBarBackgroundColor);

        TextView companyNameTextView = (TextView) getView().findViewById(R.id.companyDetailsCompanyNameData);
        companyNameTextView.setTextColor(actionbarTextColor);

        TextView companyDayTextView = (TextView) getView().findViewById(R.id.companyDetailsDayAttendingData);
        companyDayTextView.setTextColor(actionbarTextColor);

    }

    @Override
    public void updateTitleTextViews() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Only the logo fetch is cancelled; the banner view loads through its own drawee.
        super.onPause();
        // Closing the data source stops a pending logo fetch from delivering into a paused
        // fragment.
        if(mLogoDataSource != null) {
            mLogoDataSource.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        // Only the home item is handled here; other items fall through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home button acts like the back button
                getActivity().onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    /**
     * Fills every part of the detail view from the two cursors. It is called only from
     * onLoadFinished, after both cursors are present and mCompanyDetails is filled, because the
     * website checks read mCompanyDetails.url.
     */
    private void createDetailsLayout() {

        // Get a reference to the color overrides and fields singleton instances.
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();

        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);
        LinearLayout header = (LinearLayout) getView().findViewById(R.id.companyDetailsHeader);
        header.setBackgroundColor(actionBarBackgroundColor);

        // Assumes the query returned the company's row; on an empty cursor the getString calls
        // below throw.
        mCompanyCursor.moveToFirst();

        final TextView companyNameTextView = (TextView) getView().findViewById(R.id.companyDetailsCompanyNameData);
        int actionBarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        companyNameTextView.setTextColor(actionBarTextColor);


        int nameColumn = mCompanyCursor.getColumnIndex("name");
        final String name = mCompanyCursor.getString(nameColumn);
        companyNameTextView.setText(name);
        // Set the company name as a custom dimension.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(3, name).build());

        //Get the ImageView to display logo image
        final ImageView logoImageView = (ImageView) getView().findViewById(R.id.companyDetailsCompanyLogo);

        int logoPathColumn = mCompanyCursor.getColumnIndex("logo_path");
        final String logo_path = mCompanyCursor.getString(logoPathColumn);

        // The logo is fetched only when the active fair shows logos and the row has a path;
        // otherwise the ImageView is removed from the layout.
        if(ActiveFairAccessor.getInstance().showLogosInList() && logo_path != null) {

            Uri imageUri = Uri.parse(logo_path);
            final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setProgressiveRenderingEnabled(true)
                    .build();
            final ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // Starts the decoded-image fetch; the returned source is kept so onPause can close it.
            mLogoDataSource = imagePipeline.fetchDecodedImage(imageRequest, this);

            // The placeholder stays tinted with the header text color until a bitmap arrives, and
            // the filter is then cleared so the real logo shows in its own colors.
            logoImageView.setColorFilter(actionBarTextColor, PorterDuff.Mode.MULTIPLY);

            // Deliver the decoded bitmap on the UI thread.
            mLogoDataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                    if (bitmap != null) {
                        logoImageView.setImageBitmap(bitmap);
                        logoImageView.setColorFilter(null);//clear filter
                        logoImageView.requestLayout();
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    // No cleanup required here.
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }else {
            logoImageView.setVisibility(View.GONE);
        }

        final TextView companyDayTextView = (TextView) getView().findViewById(R.id.companyDetailsDayAttendingData);
        // An empty or null combined label hides the day text entirely instead of leaving a blank
        // line.
        final String combinedDayField = CompanyPresenter.getCombinedDayAttendingDisplayName(mCompanyCursor, isMultiDay);
        if(!TextUtils.isEmpty(combinedDayField)) {
            companyDayTextView.setText(combinedDayField);
            companyDayTextView.setTextColor(actionBarTextColor);
            companyDayTextView.setVisibility(View.VISIBLE);
        } else {

            companyDayTextView.setVisibility(View.GONE);
        }

        //Find container for banner ad
        final FrameLayout companyBannerFrameLayout = (FrameLayout) getView().findViewById(R.id.companyBannerContainer);
        final FadedEdgeDraweeView companyBannerDraweeView = (FadedEdgeDraweeView) getView().findViewById(R.id.companyBannerDraweeView);

        //Banner Ad columns
        int bannerAdBackgroundColorColumn = mCompanyCursor.getColumnIndex("banner_ad_background_color");
        int bannerAdImagePathColumn = mCompanyCursor.getColumnIndex("banner_ad_image_url");
        int showBannerColumn = mCompanyCursor.getColumnIndex("show_banner_ad");


        // The flag is stored as text and must equal "true" exactly, so "TRUE" or a null value
        // keeps the banner hidden.
        String shouldShowBannerAd = mCompanyCursor.getString(showBannerColumn);
        if(ActiveFairAccessor.getInstance().showBannerAdsInList() && shouldShowBannerAd != null && shouldShowBannerAd.equals("true")) {
            //Banner Ad background color
            String bannerAdBackgroundColor = mCompanyCursor.getString(bannerAdBackgroundColorColumn);
            // A non-empty color must be a string Color.parseColor accepts, such as "#RRGGBB".
            if(!TextUtils.isEmpty(bannerAdBackgroundColor))
                companyBannerFrameLayout.setBackgroundColor(Color.parseColor(bannerAdBackgroundColor));

            final String bannerAdImagePath = mCompanyCursor.getString(bannerAdImagePathColumn);

            // The banner is shown only when its image is already in the Fresco cache.
            if(bannerAdImagePath != null && Utils.isUriInFrescoCache(Uri.parse(bannerAdImagePath))) {
                mIsBannerCompany = true;
                companyBannerFrameLayout.setVisibility(View.VISIBLE);

                // A banner tap opens the same website as the website row, under the same checks:
                // the website field is active and the URL is valid.
                companyBannerFrameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(fieldsAccessor.fieldIsActive("website") && URLUtil.isValidUrl(mCompanyDetails.url)) {
                            CFPLocalytics.logLocalyticsBannerAdTap(CFPLocalytics.COMPANY_DETAILS, name);
                            didSelectWebsite(name, false); //didSelectWebsite logs the LocalyticsCompanyWebsiteViewed event, we don't want that to happen in a Banner tap situation
                        }
                    }
                });

                companyBannerDraweeView.setImageURI(Uri.parse(bannerAdImagePath));
            } else {
                companyBannerFrameLayout.setVisibility(View.GONE);
            }

            // The fade-in is attached to the banner drawee whenever banner ads are enabled for
            // this company, whether or not its image was cached.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_animation);
            companyBannerDraweeView.setAnimation(fadeInAnimation);

        } else {
            companyBannerFrameLayout.setVisibility(View.GONE);
        }

        //Get the webpage link for the company
        RelativeLayout websiteMenuItemLayout = (RelativeLayout) getView().findViewById(R.id.companyDetailsWebsiteLayout);
        TextView websiteTextView = (TextView) getView().findViewById(R.id.companyDetailsWebsiteText);

        // URLUtil.isValidUrl returns false for null or empty text, so a company with no website
        // never shows the row.
        if (fieldsAccessor.fieldIsActive("website") &&
                URLUtil.isValidUrl(mCompanyDetails.url)) {
            //The user can view the website for the company
            websiteMenuItemLayout.setVisibility(View.VISIBLE);

            websiteMenuItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes true so the Localytics website-viewed event is logged, unlike a
                    // banner tap.
                    didSelectWebsite(name, true); //true because the viewed event should be logged
                }
            }); // end onClick setOnClickListener
            // The row label comes from the fair's configured display name for "website".
            String websiteDisplayName = fieldsAccessor.getFieldDisplayName("website");
            websiteTextView.setText(websiteDisplayName);
        } else {
            websiteMenuItemLayout.setVisibility(View.GONE);
        }

        //Get the Button for viewing booth number on the map
        RelativeLayout boothLayout = (RelativeLayout) getView().findViewById(R.id.companyDetailsBoothLayout);

        if(showBoothMarker){
            // The booth label comes from CompanyPresenter using the company cursor; tapping the
            // row opens the booth on the map.
            String combinedBoothField = CompanyPresenter.getCombinedBoothDisplayName(mCompanyCursor);

            TextView boothTextView = (TextView) getView().findViewById(R.id.companyDetailsBoothData);
            boothTextView.setText(combinedBoothField);

            boothLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CFPLocalytics.logLocalyticsCompanyDetailsBoothTapped(name);

                    // The extras come from mCompanyDetails rather than the cursor, so they stay
                    // available after the layout is built.
                    Intent intent = new Intent(getActivity(), MainNavigationActivity.class);
                    //Create bundle to send to the map
                    intent.putExtra("x1", mCompanyDetails.boothX1);
                    intent.putExtra("y1", mCompanyDetails.boothY1);
                    intent.putExtra("name", mCompanyDetails.name);
                    intent.putExtra("map_app_id", mCompanyDetails.mapID);
                    intent.putExtra("day_attending", mCompanyDetails.dayAttending);

                    //Change the current tab in the main activity
                    mOnMapBoothSelectedCallback.onMapBoothSelected(intent);
                }
            }); // end onClick setOnClickListener
        } else{
            boothLayout.setVisibility(View.GONE);
        }

        //Get the Button for favoriting the company
        TextView favoriteText = (TextView) getView().findViewById(R.id.companyDetailsFavoriteText);
        ImageView favoriteIcon = (ImageView) getView().findViewById(R.id.companyDetailsFavoriteIcon);

        // Boolean.parseBoolean is true only for "true" in any case; a null or other value counts
        // as false.
        boolean favorite = Boolean.parseBoolean(mCompanyCursor.getString(mCompanyCursor.getColumnIndex("is_favorite")));
        boolean visited = Boolean.parseBoolean(mCompanyCursor.getString(mCompanyCursor.getColumnIndex("is_visited")));

        if (favorite) {
            //Set up drawables
            favoriteIcon.setImageDrawable(
                    getActivity().getResources().getDrawable(R.drawable.ic_star_filled));

            favoriteText.setText(R.string.favorited_text);
        } else {
            //Set up drawables
            favoriteIcon.setImageDrawable(
                    getActivity().getResources().getDrawable(R.drawable.ic_star_outline_24dp));

            favoriteText.setText(R.string.comany_details_menu_favorite);
        }

        RelativeLayout favoriteLayout = (RelativeLayout) getView().findViewById(R.id.companyDetailsFavoriteLayout);
        // The row's tags carry the ID, current state and name into the shared favorite listener,
        // which flips them on each tap instead of reading the cursor again.
        favoriteLayout.setTag(R.id.ID_TAG, mCompanyCursor.getLong(mCompanyCursor.getColumnIndex("_id")));
        favoriteLayout.setTag(R.id.FAVORITE_TAG, favorite);
        favoriteLayout.setTag(R.id.VISITED_TAG, visited);
        favoriteLayout.setTag(R.id.NAME_TAG, name);
        favoriteLayout.setOnClickListener(mOnFavoriteClickListener);

        // The row ID is stored on the notes EditText as well, tying it to this company row.
        EditText notesEditText = ((CompanyNotesField)getView().findViewById(R.id.companyDetailsNotesData)).getEdit_text();
        notesEditText.setTag(R.id.ID_TAG, mCompanyCursor.getLong(mCompanyCursor.getColumnIndex("_id")));

        String companyNoteText = mCompanyCursor.getString(mCompanyCursor.getColumnIndex("notes"));
        // Only a non-empty stored note is copied into the field; mCompanyHasNote records whether
        // one existed.
        if(companyNoteText != null && companyNoteText.length() > 0) {

            notesEditText.setText(mCompanyCursor.getString(mCompanyCursor.getColumnIndex("notes")));

            mCompanyHasNote = true;
        } else {
            mCompanyHasNote = false;
        }

        notesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(view instanceof EditText) {
                    // The event fires when focus leaves a non-empty field, and only if no note
                    // existed before; mCompanyHasNote then turns true so it does not fire again.
                    if(!hasFocus && ((EditText) view).getText() != null && ((EditText) view).getText().length() > 0) {

                        if(!mCompanyHasNote) {
                            CFPLocalytics.logLocalyticsNoteAddedToCompany(name);
                            mCompanyHasNote = true;
                        }

                    }
                }

            }
        });

        LinearLayout fieldHolder = (LinearLayout)getView().findViewById(R.id.companyDetailsFieldsHolder);

        // The fields cursor is already sorted by sort_order, so rows are appended in the fair's
        // configured order.
        mFieldsCursor.moveToFirst();
        int displayCol = mFieldsCursor.getColumnIndex("display_name");
        int fieldCol = mFieldsCursor.getColumnIndex("field_name");

        // Walks each field row by index count, advancing the cursor at the end of each pass.
        for (int i = 0; i < mFieldsCursor.getCount(); ++i) {
            final String displayName = mFieldsCursor.getString(displayCol);
            final String fieldName = mFieldsCursor.getString(fieldCol);

            // A field name is shown only if it is also in mCompanyProjection.
            int companyCursorFieldCol = mCompanyCursor.getColumnIndex(fieldName);
            if (companyCursorFieldCol >= 0) {
                final String fieldValue = mCompanyCursor.getString(companyCursorFieldCol);

                // The rows are inflated with a null parent and added to fieldHolder once they are
                // filled.
                LayoutInflater inflater = (LayoutInflater)getView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView tvDisplayName = (TextView) inflater.inflate(R.layout.textview_details_display_name,null);
                TextView tvFieldValue = (TextView) inflater.inflate(R.layout.textview_details_value,null);

                // A null or whitespace-only value skips both the label and the value, so empty
                // fields leave no gap.
                if (fieldValue != null && !fieldValue.trim().equals("")) {
                    // An empty display name adds the value without a label.
                    if (!displayName.equals("")) {
                        tvDisplayName.setText(displayName);
                        fieldHolder.addView(tvDisplayName);
                    }
                    tvFieldValue.setText(fieldValue);
                    // A generic "website" field opens its own value directly, when an app can.
                    if (fieldName.equals("website")){
                        // With link handling and focus turned off, the tap reaches the click
                        // listener below instead of being handled by the TextView itself.
                        tvFieldValue.setLinksClickable(false);
                        tvFieldValue.setFocusable(false);

                        tvFieldValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Send Google Analytics
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("ui_action")
                                        .setAction("Website Click")
                                        .setLabel(name)
                                        .setValue(1)
                                        .build());
                                // Send Localytics Events
                                CFPLocalytics.logLocalyticsCompanyWebsiteViewed(name);
                                // Proceed to the website
                                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                webIntent.setData(Uri.parse(fieldValue));
                                // If no app can handle the URI, nothing opens, but the analytics
                                // events above were still sent.
                                if (webIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    getActivity().startActivity(webIntent);
                                }

                                Log.d(TAG, name + " website clicked");
                            }
                        });

                    }
                    fieldHolder.addView(tvFieldValue);
                }
            } else {
                // The field name is not a column of the company projection, so the field is
                // skipped.
                Log.w(TAG, "-createDetailsLayout: Field not present in company details");
            }

            mFieldsCursor.moveToNext();
        }
    }

    /**
     * Opens mCompanyDetails.url in an external app. The Google Analytics event is always sent. The
     * Localytics website-viewed event is logged only when an app was found and the flag is true;
     * banner taps pass false.
     */
    private void didSelectWebsite(String companyName, boolean logLocalyticsCompanyWebsiteViewed) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(mCompanyDetails.url));
        // Send Google Analytics
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("Website Click")
                .setLabel(companyName)
                .setValue(1)
                .build());
        // Proceed to the website
        if (webIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(webIntent);
            if(logLocalyticsCompanyWebsiteViewed) { //Should be false when tapped from a banner ad
                // Send Localytics Events
                CFPLocalytics.logLocalyticsCompanyWebsiteViewed(companyName);
            }
        }
    }

    /**
     * Shared by the favorite row. It reads the state from the row's tags, flips the icon, text and
     * tags, logs the change, and writes the new flags for that company ID to the companies
     * provider.
     */
    private View.OnClickListener mOnFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            long id = (long) v.getTag(R.id.ID_TAG);
            boolean favorite = (boolean) v.getTag(R.id.FAVORITE_TAG);
            boolean visited = (boolean) v.getTag(R.id.VISITED_TAG);
            TextView favoriteText = (TextView) v.findViewById(R.id.companyDetailsFavoriteText);
            ImageView favoriteIcon = (ImageView) v.findViewById(R.id.companyDetailsFavoriteIcon);
            String name = (String) v.getTag(R.id.NAME_TAG);

            Log.v(TAG, "Title clicked, row %d" + Long.toString(id));
            ContentValues values = new ContentValues();

            // Send Google Analytics
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(3, name).build());
            if (favorite) {
                // Send Localytics Event
                CFPLocalytics.logLocalyticsCompanyUnfavorited(name);

                // Unfavoriting also clears the visited flag in the database row.
                values.put("is_favorite", "false");
                values.put("is_visited", "false");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("Unfavorite")
                        .setLabel(name)
                        .setValue(1)
                        .build());
                // The tags are flipped so the next tap takes the opposite branch without reloading
                // the cursor.
                v.setTag(R.id.FAVORITE_TAG, !favorite);
                v.setTag(R.id.VISITED_TAG, !visited);
                favoriteIcon.setImageDrawable(
                        getActivity().getResources().getDrawable(R.drawable.ic_star_outline_24dp));

                favoriteText.setText(R.string.comany_details_menu_favorite);

            } else {
                // Send Localytics Event
                CFPLocalytics.logLocalyticsCompanyFavorited(name);

                values.put("is_favorite", "true");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("Favorite")
                        .setLabel(name)
                        .setValue(1)
                        .build());
                v.setTag(R.id.FAVORITE_TAG, !favorite);
                favoriteIcon.setImageDrawable(
                        getActivity().getResources().getDrawable(R.drawable.ic_star_filled));

                favoriteText.setText(R.string.favorited_text);

            }
            // For id 42 this builds _id = "42", with no separate selection arguments.
            String selectionClause = "_id = \"" + Long.toString(id) + "\"";

            v.getContext().getContentResolver().update(
                    Server.Companies.CONTENT_URI,
                    values,
                    selectionClause,
                    null
            );
        }
    };

    /**
     * Resolves localPath against the app's private files directory.
     */
    private boolean setImage(ImageView imageView, String localPath) {
        boolean success = false;

        if (localPath != null && localPath.length() > 0) {

            File file = getActivity().getBaseContext().getFileStreamPath(localPath);
            String uriString = file.getPath();
            Uri uri = Uri.parse(uriString);

            imageView.setImageURI(uri);
            success = true;
        }

        return success;

    }

    /**
     * Recursively attaches a touch listener to every view that is not an EditText, so tapping
     * outside the notes field hides the keyboard. The listener returns false, so the touch still
     * reaches the view's own handlers.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager)  getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Needs both the activity and the view; the window token is taken from the fragment's root
        // view.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        /*
         * Takes action based on the ID of the Loader that's being created
         */
        switch (loaderID) {
            case 2:
                // companyID is unboxed here, so it must already be set by onActivityCreated.
                return new CursorLoader(
                        getActivity(),   // Parent activity context
                        ContentUris.withAppendedId(Server.Companies.CONTENT_URI, companyID),
                        mCompanyProjection,        // Projection to return
                        null,            // No selection clause
                        null,            // No selection arguments
                        null             // Default sort order
                );
            case 1:
                /*
                 * We want to get the data for the current fair
                 */
                mFieldsSelectionArgs[0] = mCurrentFairID.toString();
                mFieldsSelectionArgs[1] = "true";

                return new CursorLoader(
                        getActivity(),   // Parent activity context
                        Server.Fields.CONTENT_URI,   // Table to query
                        mFieldsProjection,        // Projection to return
                        mFieldsSelectionClause,            // Selection clause
                        mFieldsSelectionArgs,            // Selection arguments
                        mFieldsSortOrder             // Sort by sort order
                );
            default:
                // Only ids 1 and 2 are ever requested, from onActivityCreated.
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Whichever loader finishes first only stores its cursor. For example, fields arriving
        // first leave mCompanyCursor null, so nothing is built until the company cursor arrives.
        int id = loader.getId();

        if (id == 1) {
            mFieldsCursor = cursor;
        } else if (id == 2) {
            mCompanyCursor = cursor;
        }

        /*
         * Build the layout once for each view, after both cursors have loaded.
         */
        if(mCompanyCursor != null && mFieldsCursor != null && firstLoad) {

            // Cleared before building, so any later delivery to this view only replaces the stored
            // cursor reference.
            firstLoad = false;

            int boothX1Column = mCompanyCursor.getColumnIndex("x1");
            int boothY1Column = mCompanyCursor.getColumnIndex("y1");
            int mapColumn = mCompanyCursor.getColumnIndex("map_app_id");
            int dayColumn = mCompanyCursor.getColumnIndex("day_attending");

            // The snapshot is taken before createDetailsLayout, whose website and booth checks
            // read mCompanyDetails.
            mCompanyCursor.moveToFirst();
            mCompanyDetails.boothX1 = mCompanyCursor.getString(boothX1Column);
            mCompanyDetails.boothY1 = mCompanyCursor.getString(boothY1Column);
            mCompanyDetails.name = mCompanyCursor.getString(
                    mCompanyCursor.getColumnIndex("name"));
            mCompanyDetails.url = mCompanyCursor.getString(
                    mCompanyCursor.getColumnIndex("website"));
            mCompanyDetails.mapID = mCompanyCursor.getInt(mapColumn);
            mCompanyDetails.dayAttending = mCompanyCursor.getString(dayColumn);

            createDetailsLayout();

            // A layout pass is requested because views were shown, hidden and added dynamically
            // above.
            getView().requestLayout();

            //Set up touch handler to hide keyboard if done entering notes
            setupUI(getView().findViewById(R.id.companyDetailsBaseLayout));
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do nothing for now.
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Sets the screen name on the shared application tracker, so this and later hits from that
     * tracker carry it, then sends one screen-view hit.
     */
    private void sendGoogleAnalytics(){
        // Obtain the shared Tracker instance.
        DraraVan application = (DraraVan) DraraVan.getAppContext();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Company Details");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
