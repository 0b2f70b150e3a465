/*
 * Shows a fair's floor-plan image in a pan-and-zoom view, with a star over each favorite company's
 * booth, a pin at the selected company's booth and a card naming that company with its day and
 * booth. A static background task reads the map's file name from the maps provider and decodes
 * that file, or a bundled placeholder if it cannot. On the main thread it sets the image and calls
 * initialLoad, which applies any starting intent or the pager's saved day and favorites toggle,
 * then runs the refresh sequence. Taps, day changes, favorite toggles and favorite clicks repeat
 * that sequence: clear overlays, re-read the selected company, rebuild the stars and the company
 * table, then redraw the pin and card. handleFavorites fills mCompanyTable and handleTap searches
 * it, so the table holds data only after a favorites pass has found rows.
 */
package com.draravan.cfpapp.activities.maps;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.activities.company.CompanyDetailsFragment;
import com.draravan.cfpapp.custom.ImageOverlay;
import com.draravan.cfpapp.custom.PanZoomImageView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.Server;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The view calls handleTap with points in the same units as the booth x1/y1 values it is compared
 * against; this fragment registers itself as the handler in onViewCreated.
 */
public class MapFragment extends Fragment implements PanZoomImageView.TapEventHandler
{
    private static final String TAG = "MAP_FRAGMENT";
    private static final String PAN_ZOOM_IMAGEVIEW_BUNDLE = "PAN_ZOOM_IMAGEVIEW_BUNDLE";
    private static final String STARTING_DAY = "STARTING_DAY";
    /**
     * These four factors divide the screen density in calculateMarkerScalingFactor: at 480 dpi a
     * phone pin is 480/8 = 60 px and a phone star is 480/9 = 53 px.
     */
    private static final int PHONE_MAP_MARKER_SCALE_FACTOR = 8;
    private static final int TABLET_MAP_MARKER_SCALE_FACTOR = 6;
    private static final int PHONE_STAR_SCALE_FACTOR = 9;
    private static final int TABLET_STAR_SCALE_FACTOR = 7;
    private static final String MAP_MARKER_OVERLAY = "MAP_MARKER_OVERLAY";
    private static final String MAP_STAR_OVERLAY = "MAP_STAR_OVERLAY";
    private static final String MULTI_MAP_FAIR = "MULTI_MAP_FAIR";
    /**
     * Threshold in whole inches for screen width, computed as widthPixels / densityDpi with
     * integer division.
     */
    private static final int DEVICE_THREE_INCH = 3;
    /**
     * Holds the text "true" or "false" and is compared with equals, not parsed; any other value
     * takes the final branch in intentCompanyHasValidDay.
     */
    private String mIsMultiDay = "false";
    /**
     * Day label matched with LIKE against day_attending in handleFavorites. It can be replaced by
     * the STARTING_DAY argument, saved state, changeDay or an accepted intent.
     */
    private String mDay = "Day 1";
    /**
     * Prefix shown before the company's day on the card; onCreate replaces it with the field's
     * display name when the day_attending field is active.
     */
    private String mDayDisplayName = "Day";

    private PanZoomImageView mPzImageView = null;
    private Tracker mTracker;
    /**
     * Zoom state restored from a saved instance; applied in initialLoad only after the map bitmap
     * has been set.
     */
    private Bundle panZoomBundle = null;
    private ImageOverlay mLastAnchorIcon;
    /**
     * Starts as an empty entry, so getCurrentCompanyData skips its query until a name is set;
     * changeDay sets it to null.
     */
    private CompanyEntry mCurrentCompany = new CompanyEntry();
    /**
     * Keyed by the provider's _id. Each row returned by the favorites query gets an entry,
     * favorite or not, and handleTap searches these entries.
     */
    private SparseArray<CompanyEntry> mCompanyTable = new SparseArray<>();
    /**
     * The most recent load task: onPause and onDestroy cancel it, and onResume starts a new one if
     * it was cancelled before an image was set.
     */
    private BitmapWorkerTask mMapLoadTask;
    /**
     * Read from shared preferences with a default of 0 and appended directly into provider
     * selection strings.
     */
    private Integer mCurrentFairID;
    private int mCurrentMapID;
    private boolean mIsMultiMap = false;
    private boolean mShowFavorites = true;
    /**
     * Set true only by a successful getCurrentCompanyData and set false by changeDay; it decides
     * whether handleCurrentCompany shows the card or hides it.
     */
    private boolean mCurrentCompanyExists = false;
    private View mCompanyHolder;
    private View mCompanyShadowView;
    /**
     * Cleared by the load task when it falls back to the placeholder image. While false,
     * handleFavorites does nothing, so no stars are drawn and mCompanyTable keeps whatever it
     * already held.
     */
    private boolean mIsMapValid = true;

    /**
     * Packs the arguments that onCreate reads back; the keys used here must match the ones read
     * there. The multi-day flag travels as the string "true" or "false".
     */
    public static MapFragment newInstance(int mapAppID, boolean multiMapFair, String startingDay, String isMultiDay)
    {
        MapFragment f = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("map_app_id",mapAppID);
        args.putBoolean(MULTI_MAP_FAIR,multiMapFair);
        args.putString(STARTING_DAY, startingDay);
        args.putString("selectedFairIsMultiDay", isMultiDay);
        f.setArguments(args);
        return f;
    }

    /**
     * Mutable record for one company. Its string fields start as "" so the equals checks in
     * handleCurrentCompany work before any query. Entries built in handleFavorites fill only the
     * name, booth, coordinates and flags; getCurrentCompanyData fills the rest by name.
     */
    private class CompanyEntry
    {
        long companyID = 0;
        String companyName = "";
        int boothX1 = 0;
        int boothY1 = 0;
        boolean isFavorite = false;
        boolean isVisited = false;
        String boothLocation = "";
        String dayAttending = "";
        String companyLogoPath = "";
        String isSponsor = "";
    }

    /**
     * Reads the fair id from preferences and the map settings from the arguments. The starting day
     * is taken only for multi-day fairs; otherwise mDay stays "Day 1" and is never used as a query
     * filter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        mCurrentFairID = settings.getInt("selectedFairID", 0);
        mIsMultiDay = getArguments().getString("selectedFairIsMultiDay", "false");
        mCurrentMapID = getArguments().getInt("map_app_id");
        mIsMultiMap = getArguments().getBoolean(MULTI_MAP_FAIR);
        if(mIsMultiDay.equals("true")){ mDay = getArguments().getString(STARTING_DAY); }

        FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();
        if (fieldsAccessor.fieldIsActive("day_attending"))
        {
            mDayDisplayName = fieldsAccessor.getFieldDisplayName("day_attending");
        }

        // Retrieve the shared Tracker instance.
        mTracker = ((DraraVan) DraraVan.getAppContext()).getDefaultTracker();
    }

    /**
     * Because of the short-circuit &&, handleStartingIntent runs here only once a drawable exists.
     * Before that, the intent stays untouched and initialLoad uses it when the bitmap arrives.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Set screen name.
        mTracker.setScreenName("Fair Map");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // If the map is displayed and the starting intent has extras passed to the activity,
        //  handle the starting intent.  If there is no starting intent, handle the
        //  tab persistence elsewhere (so as to not create the favorites/current company
        //  data twice)
        if(mPzImageView.getDrawable() != null && handleStartingIntent())
        {
            mPzImageView.clearOverlays();
            getCurrentCompanyData();
            handleFavorites();
            handleCurrentCompany();
        }
        // A load that onPause stopped before the map was set starts again
        if (mPzImageView.getDrawable() == null && mMapLoadTask != null && mMapLoadTask.isCancelled()) { loadBitmap(mCurrentMapID, mPzImageView); }
    }

    /**
     * Cancelling first means a cancelled AsyncTask skips onPostExecute, so initialLoad never runs
     * against this destroyed fragment.
     */
    @Override
    public void onDestroy()
    {
        if(mMapLoadTask != null) { mMapLoadTask.cancel(true); }
        if (mPzImageView != null) { mPzImageView.unloadImages(); mPzImageView = null;}

        super.onDestroy();
    }

    /**
     * A task cancelled here skips onPostExecute and initialLoad; onResume checks for this case and
     * starts the load again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(mMapLoadTask != null) { mMapLoadTask.cancel(true); }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_floor_plan, container, false);
    }

    /**
     * Picks the card layout with or without a logo from the fair setting. Only the logo layout
     * provides companyLogo, which is why handleCurrentCompany null-checks it. The card and its
     * shadow stay hidden until a company is found.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        RelativeLayout companyHolderBaseView = (RelativeLayout) view.findViewById(R.id.floorPlanCompanyHolderBaseLayout);
        mCompanyShadowView = view.findViewById(R.id.companyHolderShadow);
        if(ActiveFairAccessor.getInstance().showLogosInList()){
            // With a null root, the root layout parameters in the XML are not applied; the view is
            // then added to the base layout directly.
            mCompanyHolder = layoutInflater.inflate(R.layout.company_list_item_w_logo, null);
        }
        else
        {
            mCompanyHolder = layoutInflater.inflate(R.layout.company_list_item_w_out_logo, null);
        }
        companyHolderBaseView.addView(mCompanyHolder);
        mCompanyHolder.setVisibility(View.GONE);
        mCompanyShadowView.setVisibility(View.GONE);
        mPzImageView = (PanZoomImageView) view.findViewById(R.id.fairPlanPzImageView);
        mPzImageView.setTapHandler(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The saved company and zoom bundle are restored before loadBitmap is called, so the
        // initialLoad that runs after decoding already sees them.
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null)
        {
            loadSavedInstance(savedInstanceState);
        }
        loadBitmap(mCurrentMapID, mPzImageView);

    }
    /**
     * Called from the load task's onPostExecute after the image is set. The intent or persisted
     * tab state must be applied first, because it decides which company, day and favorites setting
     * the refresh steps use. Zoom is restored last so it applies to the loaded drawable.
     */
    public void initialLoad(){
        // No starting intent was modifying the view contents.  Restore the
        //  tab persistence settings if they are present and needed.
        if(!handleStartingIntent())
        {
            // toggleFavorites and changeDay may refresh the overlays themselves; the steps below
            // then refresh them again with the final state.
            handlePersistence();
        }
        getCurrentCompanyData();
        handleFavorites();
        handleCurrentCompany();
        if (panZoomBundle != null) { mPzImageView.setZoomState(panZoomBundle); }
    }

    /**
     * Keys must match onSaveInstanceState. Only the name and coordinates come back here;
     * getCurrentCompanyData re-reads the other fields by name.
     */
    private void loadSavedInstance(Bundle savedInstanceState)
    {
        // Activity was destroyed due to configuration change or low memory relaunch:
        mCurrentCompany.companyName = savedInstanceState.getString("name");
        mCurrentCompany.boothX1 = savedInstanceState.getInt("x1");
        mCurrentCompany.boothY1 = savedInstanceState.getInt("y1");
        mDay = savedInstanceState.getString("day_attending");
        panZoomBundle = savedInstanceState.getBundle(PAN_ZOOM_IMAGEVIEW_BUNDLE);
    }
    /**
     * Reads the pager's static day and favorites toggle. They are applied only while the bottom
     * bar is visible, and the day only when a child view is tagged with that day string.
     */
    private void handlePersistence()
    {
        String day = MapViewPager.getCurrentDay();
        boolean showFavorites = MapViewPager.isShowFavorites();
        LinearLayout bottomBarLinearLayout = (LinearLayout) getActivity().findViewById(R.id.floorPlanBottomBar);
        if(bottomBarLinearLayout.getVisibility() == View.VISIBLE)
        {
            toggleFavorites(showFavorites);
            if (bottomBarLinearLayout.findViewWithTag(day) != null) { changeDay(day); }
        }
    }

    /**
     * Saves the selected company and day only when a company is selected. Zoom state is saved only
     * when an image is loaded, since it describes that image.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the user's current company:
        if(mCurrentCompany != null)
        {
            savedInstanceState.putString("name", mCurrentCompany.companyName);
            savedInstanceState.putInt("x1", mCurrentCompany.boothX1);
            savedInstanceState.putInt("y1", mCurrentCompany.boothY1);
            savedInstanceState.putString("day_attending", mDay);
        }
        if (mPzImageView != null && mPzImageView.getDrawable()!=null) savedInstanceState.putBundle(PAN_ZOOM_IMAGEVIEW_BUNDLE, mPzImageView.getZoomState());
    }

    /**
     * Selects the company whose booth point is nearest the tap, within 200 map units.
     */
    public void handleTap(int x, int y)
    {
        // Search radius: with a tap at (100,100), a booth at (130,140) is 50 away and qualifies,
        // while one at (400,400) is about 424 away and is ignored.
        double minDistance = 200.0;
        double localMinDistance;
        int globalMinCompanyID = 0;
        double globalMinDistance = 0.0;
        boolean globalMinDistanceSet = false;

        // Linear scan in ascending key order; the strict < below keeps the earlier, lower id when
        // two booths are equally close.
        for (int i = 0; i < mCompanyTable.size(); i++)
        {
            int currentCompanyID = mCompanyTable.keyAt(i);
            CompanyEntry currentCompany = mCompanyTable.get(currentCompanyID);
            localMinDistance = findDistance(x, y, currentCompany.boothX1, currentCompany.boothY1);
            if (localMinDistance <= minDistance)
            {
                if (globalMinDistanceSet)
                {
                    if (localMinDistance < globalMinDistance)
                    {
                        globalMinDistance = localMinDistance;
                        globalMinCompanyID = currentCompanyID;
                    }
                }
                else
                { globalMinDistance = localMinDistance; globalMinCompanyID = currentCompanyID; globalMinDistanceSet = true; }
            }
        }

        if (globalMinDistanceSet)
        {
            // This is the same object stored in the table, so the name lookup in
            // getCurrentCompanyData also fills that table entry.
            mCurrentCompany = mCompanyTable.get(globalMinCompanyID);

            // Build the booth marker icon.
            Bitmap mapMarkerBitmap = buildMapMarker();

            ImageOverlay anchorIcon;
            anchorIcon = new ImageOverlay(mapMarkerBitmap, mCurrentCompany.boothX1, mCurrentCompany.boothY1, false, ImageOverlay.OverlayAnchor.ANCHOR_BOTTOM_CENTER);

            // Remove the previous pin.
            mPzImageView.removeOverlay(mLastAnchorIcon);

            // Add the new pin.
            mPzImageView.addOverlay(anchorIcon);

            // Setup for the next removal.
            mLastAnchorIcon = anchorIcon;

            // The refresh sequence ends with handleCurrentCompany, which adds the pin at the
            // company's coordinates as read from the provider.
            mPzImageView.clearOverlays();
            getCurrentCompanyData();
            handleFavorites();
            handleCurrentCompany();
        }
    }

    /**
     * Does nothing when the setting is unchanged, which avoids an extra query and redraw.
     */
    public void toggleFavorites(boolean showFavorites)
    {
        if (mShowFavorites != showFavorites)
        {
            mShowFavorites = showFavorites;
            mPzImageView.clearOverlays();
            getCurrentCompanyData();
            handleFavorites();
            handleCurrentCompany();
        }
    }

    /**
     * Dropping the selection and the table before refreshing means handleCurrentCompany hides the
     * card, and handleFavorites then refills the table for the new day only. The null check covers
     * calls made after onDestroy has released the view.
     */
    public void changeDay(String day)
    {
        if (!day.equals(mDay))
        {
            mDay = day;

            if(mPzImageView!=null) mPzImageView.clearOverlays();
            mCurrentCompanyExists = false;
            mCurrentCompany = null;
            mCompanyTable.clear();
            handleCurrentCompany();
            handleFavorites();
        }
    }

    /**
     * On a multi-map fair, only the page whose map id matches the pager's map-from-intent takes
     * the intent; other pages leave it alone. The page that takes it resets that id to 0 and
     * clears the intent, so the same intent is applied once. The day check runs last because of &&
     * short-circuiting, so mCurrentCompany is replaced only after the name, booth and map checks
     * pass.
     */
    private boolean handleStartingIntent(){
        boolean transferIntent = false;

        // If it is a multimap fair then look to see if the company intent came from
        //  the current map.
        // Check the starting intent.  If its a company selection, then the state of the
        // map needs to be changed to the current company.

        Intent intent = getActivity().getIntent();
        if(!mIsMultiMap || MapViewPager.getMapFromIntent() == mCurrentMapID)
        {
            // The intent isn't valid, unless all conditions are true:
            transferIntent = false;

            // If the name field is present, then intent has information regarding
            // a specific company:
            if ( (intent.hasExtra("name") && intentCompanyHasValidBooth(intent) && intentCompanyHasValidMap(intent))
                    && intentCompanyHasValidDay(intent))
                transferIntent = true;

            MapViewPager.setMapFromIntent(0);

            Utils.clearIntent(intent);
            getActivity().setIntent(intent);
        }
        return transferIntent;
    }

    /**
     * Coordinates arrive as string extras, and the literal text "null" marks a missing value.
     * intentCompanyHasValidDay later parses these strings with Integer.parseInt.
     */
    private boolean intentCompanyHasValidBooth(Intent intent)
    {
        // Intent has place data if x1 and y1 are present and not "null".
        boolean validBooth = false;
        if (intent.hasExtra("name") && intent.hasExtra("x1") && intent.hasExtra("y1")
                && !intent.getStringExtra("x1").equals("null") && !intent.getStringExtra("y1").equals("null"))
        {
            validBooth = true;
        }
        return validBooth;
    }

    private boolean intentCompanyHasValidMap(Intent intent)
    {
        // Return false if the intent's company cannot be found on the currently active map:
        boolean validMap = false;

        // A missing extra yields -1. On a single-map fair with current id 5, a company with id 0
        // is accepted; on a multi-map fair the same company is rejected.
        int companyMapAppID = intent.getIntExtra("map_app_id", -1);
        // A company with map_app_id 0 counts as on the map only for single-map fairs.
        if (companyMapAppID == mCurrentMapID || (!mIsMultiMap && companyMapAppID == 0) )
            validMap = true;

        return validMap;
    }

    /**
     * Has side effects: when it accepts the intent it replaces mCurrentCompany with the intent's
     * name and coordinates. When it returns true without doing so (a flag other than "true" or
     * "false"), the previous selection stays.
     */
    private boolean intentCompanyHasValidDay(Intent intent)
    {
        boolean validDay;
        if (mIsMultiDay.equals("true") && intent.hasExtra("day_attending") && !intent.getStringExtra("day_attending").equals(""))
        {
            // This is a multi-day conference with an intent that has the company day
            //  present.  If the intent day is not this current day, then its invalid
            //  unless its one of an intents multiple days.
            String transferDay = checkIfCompanyIntentDayIsSaved(intent.getStringExtra("day_attending").split(","));
            // With company days "Day 1,Day 2" and current tab "Day 2", transferDay is "Day 2" and
            // the intent is accepted. With only "Day 1", the first day is returned and rejected.
            if(!transferDay.equals(MapViewPager.getCurrentDay()))
            {
                validDay = false;
            }
            else
            {
                mCurrentCompany = new CompanyEntry();
                mCurrentCompany.companyName = intent.getStringExtra("name");
                mCurrentCompany.boothX1 = Integer.parseInt(intent.getStringExtra("x1"));
                mCurrentCompany.boothY1 = Integer.parseInt(intent.getStringExtra("y1"));
                // Adopts the company's own spelling of the day for the favorites LIKE filter.
                mDay = transferDay;
                validDay = true;
            }
        }
        else if (mIsMultiDay.equals("true"))
        {
            // No day on the intent, so the company is accepted on whatever day tab is showing and
            // mDay is left as it is.
            mCurrentCompany = new CompanyEntry();
            mCurrentCompany.companyName = intent.getStringExtra("name");
            mCurrentCompany.boothX1 = Integer.parseInt(intent.getStringExtra("x1"));
            mCurrentCompany.boothY1 = Integer.parseInt(intent.getStringExtra("y1"));
            validDay = true;
        }
        else if (mIsMultiDay.equals("false"))
        {
            mCurrentCompany = new CompanyEntry();
            mCurrentCompany.companyName = intent.getStringExtra("name");
            mCurrentCompany.boothX1 = Integer.parseInt(intent.getStringExtra("x1"));
            mCurrentCompany.boothY1 = Integer.parseInt(intent.getStringExtra("y1"));
            validDay = true;
        }
        else
        {
            validDay = true;
        }
        return validDay;
    }

    /**
     * Compares ignoring case but returns the company's own spelling.
     */
    private String checkIfCompanyIntentDayIsSaved(String companyDays[])
    {
        // Returns the current day if its one of the company days,
        //  or returns the first day of the company day array
        String currentTabDay = MapViewPager.getCurrentDay();
        for(String day : companyDays)
        {
            if(currentTabDay.equalsIgnoreCase(day))
                return day;
        }
        // With no match, the first listed day is returned, and intentCompanyHasValidDay then
        // rejects it because it differs from the current tab.
        return companyDays[0];
    }
    private void displayCompanyNotFoundToast()
    {
        // Display a message that the selected company is not on the map.
        Toast toast = Toast.makeText(getContext(), "Location not found.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Builds the card text from the day display name, the company's day and the booth. For
     * example, "Day", "Day 2" and "12" give "Day Day 2 | Booth 12"; on a single-day fair it is
     * just "Booth 12". An empty or "null" booth gives "Booth Not Yet Assigned".
     */
    private void handleCurrentCompany()
    {
        if (mCurrentCompanyExists)
        {
            // Initialize Booth and Day
            String companyDay = "";
            String companyBooth = "";

            // Determine Booth Display Name: if null, then set to default
            String boothDisplayName = "Booth";

            if(mIsMultiDay.equals("true"))
            {
                // Determine Day Display Name: if null, then set to default
                if(!mDayDisplayName.equals("") && !mDayDisplayName.equals("null"))
                {
                    companyDay += mDayDisplayName + " ";
                }

                // Determine Company's Specific Day: if null, set to default, then add bar
                if(!mCurrentCompany.dayAttending.equals("null") && !mCurrentCompany.dayAttending.equals(""))
                {
                    companyDay += mCurrentCompany.dayAttending + " | ";
                }
                else
                {
                    companyDay += "N/A | ";
                }
            }

            // Add Booth Display Name
            companyBooth += boothDisplayName + " " ;

            // Set Booth Value: if null then set to "Not Yet Assigned"
            if(!mCurrentCompany.boothLocation.equals("null") && mCurrentCompany.boothLocation.length() != 0)
                companyBooth += mCurrentCompany.boothLocation;
            else
                companyBooth += "Not Yet Assigned";

            TextView companyNameTextView = (TextView)getView().findViewById(R.id.companyListCompanyNameData);
            TextView companyBoothAndDayTextView = (TextView)getView().findViewById(R.id.companyListDayAndBooth);
            TextView favoriteText = (TextView) getView().findViewById(R.id.companyListFavoriteText);
            ImageView favoriteIcon = (ImageView)getView().findViewById(R.id.companyListFavoriteImage);
            ImageView companyLogo = (ImageView) getView().findViewById(R.id.companyLogo);

            // The card is filled only for a non-empty name; when the name is empty, the card keeps
            // its previous contents and visibility.
            if (mCurrentCompany.companyName != null && !mCurrentCompany.companyName.isEmpty())
            {
                companyNameTextView.setText(mCurrentCompany.companyName);
                companyBoothAndDayTextView.setText(companyDay + companyBooth);

                if (mCurrentCompany.isFavorite)
                {
                    favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_filled));
                    favoriteText.setText(R.string.favorited_text);
                }
                else
                {
                    favoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_star_outline_24dp));
                    favoriteText.setText("");
                }

                // Set the current company.
                LinearLayout favoriteLayout = (LinearLayout) getView().findViewById(R.id.companyListFavoriteLayout);
                // These tags are read back by the click listeners with casts: the id as long, both
                // flags as boolean, the name as String. Their types must match those casts.
                favoriteLayout.setTag(R.id.ID_TAG, mCurrentCompany.companyID);
                favoriteLayout.setTag(R.id.FAVORITE_TAG, mCurrentCompany.isFavorite);
                favoriteLayout.setTag(R.id.VISITED_TAG,mCurrentCompany.isVisited);
                favoriteLayout.setTag(R.id.NAME_TAG,mCurrentCompany.companyName);
                favoriteLayout.setOnClickListener(mOnFavoriteClickListener);

                mCompanyHolder.setTag(R.id.ID_TAG, mCurrentCompany.companyID);
                mCompanyHolder.setTag(R.id.NAME_TAG,mCurrentCompany.companyName);
                // Stored in upper case for the analytics call in mOnCurrentCompanyClickListener.
                mCompanyHolder.setTag(R.id.SPONSOR_TAG,mCurrentCompany.isSponsor.toUpperCase());
                mCompanyHolder.setOnClickListener(mOnCurrentCompanyClickListener);

                // companyLogo is null when the layout without a logo was inflated.
                if(companyLogo!=null)
                {
                    String logo_path = mCurrentCompany.companyLogoPath;
                    Uri logo_uri;
                    // A null path becomes an empty Uri rather than being passed to Uri.parse.
                    if (logo_path == null)
                        logo_uri = Uri.parse("");
                    else
                        logo_uri = Uri.parse(logo_path);
                    companyLogo.setImageURI(logo_uri);
                }
                mCompanyHolder.setVisibility(View.VISIBLE);
                mCompanyShadowView.setVisibility(View.VISIBLE);
            }

            // Build the booth marker icon.
            Bitmap mapMarkerBitmap = buildMapMarker();

            // Set up the anchor point for the company's position:
            if (mCurrentCompany.boothX1 != 0 && mCurrentCompany.boothY1 != 0)
            {
                try
                {
                    ImageOverlay anchorIcon;
                    anchorIcon = new ImageOverlay(mapMarkerBitmap, mCurrentCompany.boothX1, mCurrentCompany.boothY1, false, ImageOverlay.OverlayAnchor.ANCHOR_BOTTOM_CENTER);
                    mPzImageView.addOverlay(anchorIcon);
                    mLastAnchorIcon=anchorIcon;
                }
                catch (NumberFormatException e)
                {
                    Log.d(TAG,"No x/y company coords to parse.");
                }
            }
        }
        else
        {
            mCompanyHolder.setVisibility(View.GONE);
            mCompanyShadowView.setVisibility(View.GONE);
        }
    }

    private boolean setImage(ImageView logo_view, String filename){
        if (filename != null && filename.length() > 0){
            File file = getActivity().getApplicationContext().getFileStreamPath(filename);
            String path = file.getPath();
            Uri logo_uri = Uri.parse(path);
            logo_view.setImageURI(logo_uri);
            return true;
        }
        return false;
    }

    /**
     * Renders the red place icon into a square bitmap whose side comes from
     * calculateMarkerScalingFactor. The API branch picks the drawable class that matches each
     * cast.
     */
    private Bitmap buildMapMarker()
    {
        Bitmap mapMarkerBitmap;
        int width = calculateMarkerScalingFactor(MAP_MARKER_OVERLAY);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            VectorDrawable vectorDrawable = (VectorDrawable) getResources().getDrawable(R.drawable.ic_place_red_24dp);
            mapMarkerBitmap = getOverlayBitmap(vectorDrawable, width);

        }
        else
        {
            VectorDrawableCompat vectorDrawable = (VectorDrawableCompat) getResources().getDrawable(R.drawable.ic_place_red_24dp);
            mapMarkerBitmap = getOverlayBitmap(vectorDrawable, width);
        }
        return mapMarkerBitmap;
    }

    /**
     * setBounds before draw scales the vector to fill the width-by-width bitmap.
     */
    private Bitmap getOverlayBitmap(VectorDrawableCompat vectorDrawable, int width) {
        Bitmap bm = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        vectorDrawable.setBounds(0,0,width,width);
        vectorDrawable.draw(canvas);

        return bm;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bitmap getOverlayBitmap(VectorDrawable vectorDrawable, int width) {
        Bitmap bm = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        vectorDrawable.setBounds(0,0,width,width);
        vectorDrawable.draw(canvas);

        return bm;
    }

    /**
     * Reads the tags that handleCurrentCompany set on the card, logs the view and opens the
     * details screen.
     */
    private View.OnClickListener mOnCurrentCompanyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            long id = (long) v.getTag(R.id.ID_TAG);
            String companyName = (String) v.getTag(R.id.NAME_TAG);
            String companySponsor = v.getTag(R.id.SPONSOR_TAG).toString();
            CFPLocalytics.logLocalyticsCompanyDetailsViewed(companyName, companySponsor, "FALSE", "", "FALSE", CFPLocalytics.FAIR_MAP);
            onCompanySelected(id);
        }
    };
    /**
     * Toggles the favorite in the provider; unfavoriting also clears is_visited. After the update,
     * the refresh re-reads the row, so the card and stars follow the stored values.
     */
    private View.OnClickListener mOnFavoriteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            long id = (long) v.getTag(R.id.ID_TAG);
            boolean favorited = (boolean)v.getTag(R.id.FAVORITE_TAG);
            boolean visited = (boolean)v.getTag(R.id.VISITED_TAG);
            ImageView favoriteImage = (ImageView) v.findViewById(R.id.companyListFavoriteImage);
            TextView favoriteText = (TextView)v.findViewById(R.id.companyListFavoriteText);
            String companyName = (String) v.getTag(R.id.NAME_TAG);

            ContentValues values = new ContentValues();

            // Send view for custom company name:
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(3, companyName)
                    .build());
            if (favorited)
            {
                // Remove the favorites entry from the database.
                CFPLocalytics.logLocalyticsCompanyUnfavorited(companyName);
                values.put("is_favorite","false");
                values.put("is_visited","false");

                // Send unfavorite analytics event:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("Unfavorite")
                        .setLabel(companyName)
                        .setValue(1)
                        .build());

                // Update the favorites information for the referring tab view:
                v.setTag(R.id.FAVORITE_TAG, !favorited);
                v.setTag(R.id.VISITED_TAG,!visited);

                favoriteImage.setImageResource(R.drawable.ic_star_filled);
                favoriteText.setText("");
            }
            else
            {
                // Add this item to the database.
                CFPLocalytics.logLocalyticsCompanyFavorited(companyName);
                values.put("is_favorite","true");

                // Send favorite analytics event:
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("Favorite")
                        .setLabel(companyName)
                        .setValue(1)
                        .build());

                // Update the favorites information for the referring tab view:
                v.setTag(R.id.FAVORITE_TAG, !favorited);

                favoriteImage.setImageResource(R.drawable.ic_star_filled);
                favoriteText.setText(R.string.favorited_text);
            }

            // Update the database to reflect the user's new company preference:
            String selectionClause = "_id = \"" + Long.toString(id) + "\"";
            v.getContext().getContentResolver().update(Server.Companies.CONTENT_URI, values, selectionClause, null);

            // Refresh the UI:
            mPzImageView.clearOverlays();
            getCurrentCompanyData();
            handleFavorites();
            handleCurrentCompany();
        }
    };

    /**
     * Assumes this fragment's grandparent is a MapParentFragment, since that is the cast. Checking
     * the tag first keeps a second click from stacking another details screen.
     * executePendingTransactions makes the add take effect now, so that check sees it straight
     * away.
     */
    public void onCompanySelected(long id) {
        MapParentFragment mapParentFragment = (MapParentFragment) this.getParentFragment().getParentFragment();
        FragmentManager fm = mapParentFragment.getChildFragmentManager(); // Using getChildFragmentManager because the CompanyDetailsFragment resides inside the mapParentFragment
        CompanyDetailsFragment fragment = getCompanyDetailsFragment(id);

        if (fm.findFragmentByTag(CompanyDetailsFragment.class.getName()) == null) {
            // Create a fragment transaction to commit the changes.
            FragmentTransaction ft = fm.beginTransaction();

            // Do not remove the old fragment, because it is currently sitting in the backstack.
            ft.add(R.id.mapFragmentContainer, fragment, fragment.getClass().getName());
            // The back stack entry lets Back remove the details screen and show this fragment's
            // parent again.
            ft.addToBackStack(fragment.getClass().getName());
            ft.hide(this.getParentFragment());
            ft.show(fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();

            // Execute the transaction right away.
            fm.executePendingTransactions();
        }
    }

    @NonNull
    private CompanyDetailsFragment getCompanyDetailsFragment(long id) {
        CompanyDetailsFragment fragment = new CompanyDetailsFragment();
        Bundle args = new Bundle();
        args.putLong("COMPANY_ID", id);
        // The details screen is told not to draw its own booth marker.
        args.putBoolean(CompanyDetailsFragment.SHOW_BOOTH_MARKER, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up the current company by name on the active fair and fills every field; returns true
     * and sets mCurrentCompanyExists only when a row is found.
     */
    private boolean getCurrentCompanyData()
    {
        boolean goodRead = false;
        if( mCurrentCompany != null && mCurrentCompany.companyName != null && !mCurrentCompany.companyName.isEmpty() )
        {
            String[] projection = {
                    "_id",
                    "name",
                    "booth_number",
                    "x1",
                    "y1",
                    "day_attending",
                    "is_favorite",
                    "is_visited",
                    "logo_path",
                    "is_sponsor",
            };
            String selectionClause = "is_active = \"true\" "
                    + " AND fair_id = " + mCurrentFairID.toString()
                    + " AND name = ?";
            String[] selectionArgs = {mCurrentCompany.companyName};

            Cursor cursor = getActivity().getContentResolver().query(
                    Server.Companies.CONTENT_URI,
                    projection,
                    selectionClause,
                    selectionArgs,
                    null
            );

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // cursor.getString(1) below relies on "name" being second in the projection.
                    // Only the first matching row is read.
                    int logoPathColumn = cursor.getColumnIndex("logo_path");
                    String company_id = cursor.getString(cursor.getColumnIndex("_id"));
                    mCurrentCompany.companyID = Long.parseLong(company_id);
                    mCurrentCompany.companyName = cursor.getString(1);
                    mCurrentCompany.boothLocation = cursor.getString(cursor.getColumnIndex("booth_number"));
                    mCurrentCompany.boothX1 = cursor.getInt(cursor.getColumnIndex("x1"));
                    mCurrentCompany.boothY1 = cursor.getInt(cursor.getColumnIndex("y1"));
                    mCurrentCompany.dayAttending = cursor.getString(cursor.getColumnIndex("day_attending"));
                    String favoriteString = cursor.getString(cursor.getColumnIndex("is_favorite"));
                    // Only the exact text "true" counts as favorite or visited.
                    mCurrentCompany.isFavorite = favoriteString.equals("true");
                    String visitedString = cursor.getString(cursor.getColumnIndex("is_visited"));
                    mCurrentCompany.isVisited = visitedString.equals("true");
                    mCurrentCompany.companyLogoPath = cursor.getString(logoPathColumn);
                    mCurrentCompanyExists = true;
                    goodRead = true;
                    mCurrentCompany.isSponsor = cursor.getString(cursor.getColumnIndex("is_sponsor"));
                }
                cursor.close();
            }
        }
        return goodRead;
    }

    // Find the distance from touch coordinates to a booth marker from the db:
    private double findDistance(int tx1, int ty1, int mx1, int my1)
    {
        // Straight-line distance: (100,100) to (130,140) gives sqrt(900 + 1600) = 50.
        return Math.sqrt((tx1 - mx1)*(tx1 - mx1) + (ty1 - my1)*(ty1 - my1));
    }

    /**
     * Selects active companies of this fair that have coordinates. On multi-day fairs it keeps
     * those whose day_attending contains mDay, and it keeps only this map; single-map fairs also
     * take map id "0" or no map id. The table is cleared and rebuilt only when rows come back; an
     * empty result leaves it unchanged.
     */
    private void handleFavorites()
    {
        // Don't try to handle favorites if the map is invalid!
        if(mIsMapValid)
        {
            String[] projection =
                    {
                            "_id",
                            "name",
                            "day_attending",
                            "logo_path",
                            "is_active",
                            "is_favorite",
                            "is_visited",
                            "x1",
                            "y1",
                            "booth_number",
                    };

            // First display favorites:
            String selectionClause = "is_active = \"true\" "
                    + " AND x1 IS NOT NULL AND x1 != \"null\" "
                    + " AND y1 IS NOT NULL AND y1 != \"null\" "
                    + " AND fair_id = " + mCurrentFairID.toString();
            // For example, mDay "Day 2" matches a day_attending of "Day 1,Day 2".
            if (mIsMultiDay.equals("true")) selectionClause+= " AND day_attending LIKE \"%" + mDay + "%\"";
            // The map id is bound through selectionArgs; both forms contain exactly one
            // placeholder.
            if (mIsMultiMap) selectionClause+= " AND map_app_id = ?";
            else selectionClause += " AND (map_app_id = ? OR map_app_id = \"0\" OR map_app_id IS NULL )";

            String[] selectionArgs = {Integer.toString(mCurrentMapID)};
            Cursor cursor = getActivity().getContentResolver().query(
                    Server.Companies.CONTENT_URI,
                    projection,
                    selectionClause,
                    selectionArgs,
                    null
            );
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    mCompanyTable.clear();  // clear the array before updating...

                    Bitmap favoriteHolderBitmap;
                    VectorDrawableCompat favoriteVectorDrawable, visitedVectorDrawable;
                    VectorDrawable favVectorDrawable, visVectorDrawable;
                    // Each star bitmap is built once per pass and shared by every overlay added
                    // below.
                    int width = calculateMarkerScalingFactor(MAP_STAR_OVERLAY);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        favVectorDrawable = (VectorDrawable) getResources().getDrawable(R.drawable.ic_star_filled);
                        favoriteHolderBitmap = getOverlayBitmap(favVectorDrawable, width);
                        visVectorDrawable =  (VectorDrawable) getResources().getDrawable(R.drawable.ic_star_checked_black_24dp);
                        getOverlayBitmap(visVectorDrawable, width);
                    }
                    else
                    {
                        favoriteVectorDrawable = (VectorDrawableCompat) getResources().getDrawable(R.drawable.ic_star_filled);
                        favoriteHolderBitmap = getOverlayBitmap(favoriteVectorDrawable, width);
                        visitedVectorDrawable =  (VectorDrawableCompat) getResources().getDrawable(R.drawable.ic_star_checked_black_24dp);
                        getOverlayBitmap(visitedVectorDrawable, width);
                    }
                    int favoriteColumn = cursor.getColumnIndex("is_favorite");
                    int x1Column = cursor.getColumnIndex("x1");
                    int y1Column = cursor.getColumnIndex("y1");
                    int nameColumn = cursor.getColumnIndex("name");
                    int boothLocationColumn = cursor.getColumnIndex("booth_number");
                    int idColumn = cursor.getColumnIndex("_id");
                    while (!cursor.isAfterLast())
                    {
                        CompanyEntry companyEntry = new CompanyEntry();
                        ImageOverlay favoriteOverlay;
                        String x1String = cursor.getString(x1Column);
                        String y1String = cursor.getString(y1Column);
                        String favoriteString = cursor.getString(favoriteColumn);
                        int companyID = cursor.getInt(idColumn);
                        String visitedString = cursor.getString(cursor.getColumnIndex("is_visited"));
                        String name = cursor.getString(nameColumn);
                        String boothLocation = cursor.getString(boothLocationColumn);

                        companyEntry.companyName = name;
                        companyEntry.boothLocation = boothLocation;
                        companyEntry.isFavorite = favoriteString.equals("true");
                        if (visitedString != null)
                        {
                            companyEntry.isVisited = visitedString.equals("true");
                        }

                        if (x1String != null && y1String != null)
                        {
                            try
                            {
                                int x1 = Integer.parseInt(x1String);
                                int y1 = Integer.parseInt(y1String);

                                companyEntry.boothX1 = x1;
                                companyEntry.boothY1 = y1;

                                // Stars appear only when favorites are shown and the company is
                                // favorited but not marked visited.
                                if (mShowFavorites && favoriteString.equals("true") && !companyEntry.isVisited){ favoriteOverlay = new ImageOverlay(favoriteHolderBitmap, x1, y1, false, ImageOverlay.OverlayAnchor.ANCHOR_CENTER);
                                    mPzImageView.addOverlay(favoriteOverlay);
                                }
                            }
                            // Values aren't numbers...
                            catch (NumberFormatException e) {
                                Log.d(TAG, "Favorites location not defined.");
                            }
                        }
                        // put replaces any earlier entry with the same id.
                        mCompanyTable.put(companyID, companyEntry);
                        cursor.moveToNext();
                    }
                }
                else { Log.d(TAG, "No favorites to display."); }
                cursor.close();
            }
        }
    }

    /**
     * Marker size in pixels is derived from screen density, smaller on narrow screens.
     */
    private int calculateMarkerScalingFactor(String overlay)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.densityDpi;
        // For example, a 1080 px wide screen at 480 dpi gives 1080/480 = 2, below 3, so it is a
        // phone: the marker is 60 px and the star 53 px. At 1600 px and 320 dpi the width is 5, so
        // a tablet gets a 53 px marker and a 45 px star. Any other overlay name returns the raw
        // density.
        switch (overlay) {
            case MAP_MARKER_OVERLAY:
                if(metrics.widthPixels/metrics.densityDpi < DEVICE_THREE_INCH)
                    width /= PHONE_MAP_MARKER_SCALE_FACTOR;
                else
                    width /= TABLET_MAP_MARKER_SCALE_FACTOR;
                break;
            case MAP_STAR_OVERLAY:
                if(metrics.widthPixels/metrics.densityDpi < DEVICE_THREE_INCH)
                    width /= PHONE_STAR_SCALE_FACTOR;
                else
                    width /= TABLET_STAR_SCALE_FACTOR;
                break;
        }
        return width;
    }

    /**
     * Replaces the tracked task. The thread-pool executor lets several map pages decode at the
     * same time instead of queuing on the serial executor.
     */
    public void loadBitmap(int mapAppID, PanZoomImageView imageView) {
        mMapLoadTask = new BitmapWorkerTask(imageView,getActivity().getApplicationContext(),this);
        mMapLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(mapAppID));
    }

    /**
     * Static, and it holds the view, context and fragment only through weak references, so none of
     * them is kept alive by a pending decode.
     */
    private static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<PanZoomImageView> mPanZoomImageViewWeakReference;
        private final WeakReference<Context> mWeakContext;
        private final WeakReference<MapFragment> mMapFragmentWeakReference;


        public BitmapWorkerTask(PanZoomImageView imageView, Context context, MapFragment mapFragment) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            mPanZoomImageViewWeakReference = new WeakReference<PanZoomImageView>(imageView);
            mWeakContext = new WeakReference<Context>(context);
            mMapFragmentWeakReference = new WeakReference<MapFragment>(mapFragment);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {

            String mapAppID = params[0];
            Bitmap bitmap = null;
            if(mWeakContext.get()!=null)
            {
                String selectionClause = "is_active = ? "
                        + " AND app_id = ? "
                        + " AND fair_id = ?";

                SharedPreferences settings = mWeakContext.get().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
                int currentFairID = settings.getInt("selectedFairID", 0);

                String[] selectionArgs = {"true",mapAppID,String.valueOf(currentFairID)};

                Cursor cursor = mWeakContext.get().getContentResolver().query(
                        Server.Maps.CONTENT_URI,
                        null,
                        selectionClause,
                        selectionArgs,
                        null
                );
                // If there is a map in the database, retrieve the image from local storage:
                int filepathColumn = cursor.getColumnIndex("server_logo_path");
                if (cursor.moveToFirst())
                {
                    String filename = cursor.getString(filepathColumn);

                    if (filename != null && filename.length() > 0)
                    {
                        File file = mWeakContext.get().getFileStreamPath(filename);
                        if (file.exists())
                        {
                            Log.d(TAG, "File exists.  Getting map from " + filename);
                            try {
                                FileInputStream in = mWeakContext.get().openFileInput(filename);
                                bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                            }
                            catch (IOException e) { Log.e(TAG,"ERROR - Map file does not exist - FILE NOT FOUND"); }
                        }
                        else
                        { Log.e(TAG,"ERROR - Map file does not exist."); }
                    }
                }
                else{
                    Log.e(TAG, "Error loading bitmap");
                }
                // A missing row, file or decode leads to the bundled placeholder image.
                if(bitmap==null)
                {
                    Log.d(TAG, "Couldn't load Floorplan file...should use default here.");
                    bitmap = BitmapFactory.decodeResource(mWeakContext.get().getResources(),
                            R.drawable.floorplan_coming_soon);
                    if(mMapFragmentWeakReference!=null)
                    {
                        MapFragment mf = mMapFragmentWeakReference.get();
                        // Marking the map invalid stops handleFavorites, so no stars or tap
                        // targets are built over the placeholder.
                        if(mf!=null) mf.setIsMapValid(false);
                    }
                }
                cursor.close();
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mPanZoomImageViewWeakReference != null && bitmap != null) {
                PanZoomImageView imageView = mPanZoomImageViewWeakReference.get();
                if (imageView != null)
                { imageView.setImageBitmap(bitmap); }
            }

            if (mMapFragmentWeakReference != null) {
                MapFragment mf = mMapFragmentWeakReference.get();
                if (mf != null)
                { mf.initialLoad(); }
            }
        }
    }

    public boolean isMapValid() {
        return mIsMapValid;
    }
    /**
     * The load task calls this when it falls back to the placeholder image.
     */
    public void setIsMapValid(boolean isMapValid) {
        this.mIsMapValid = isMapValid;
    }
}
