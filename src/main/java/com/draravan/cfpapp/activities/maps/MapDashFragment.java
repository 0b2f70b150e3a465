package com.draravan.cfpapp.activities.maps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.activities.FirstTimeScreenTipDialogFragment;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class MapDashFragment extends NavTabFragment{

    private static final String TAG = "MAP_DASH_FRAGMENT";
    private static final String SINGLE_MAP_FRAGMENT_TAG = "SINGLE_MAP_FRAGMENT_TAG";
    private static final String DEFAULT_TAB_NAME = "MAPS";
    public static final String BACKSTACK_NAME = MapDashFragment.class.getName();
    private static final int INVALID_MAP_ID = -1;
    private static final int INVALID_TAB_POSITION_KEY = -1;


    //Class Variables
    private boolean mShowFavorites = true;
    private Integer mCurrentFairID; 	 //Current fair id from SP
    private String mIsMultiDay;		 //Determines if a fair is multi-day or not
    private String mDay = "Day 1";				 /** Current day for this fair [This is set from the SharedPrefs] */
    private String mDayDisplayName = "Day";	 //Display name for bottom bar; Example: "Day 1"
    private String[] days;					 //All of the days in this fair
    private SparseArray<Integer> mMapIDSToTabPositions; // Maps each map id to its tab position
	private boolean mIsMultiMap; //True if this fair has multiple maps, false otherwise.

    private Bundle mapBundle = null; // The map state(x,y position,etc...)


    private OnClickListener mOnFavoriteToggleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mShowFavorites = !mShowFavorites;

			//Get a reference to the tablayout
	        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.mapTabs);
			//Reference to the viewpager that has the other floor fragments
	        MapViewPager viewPager = (MapViewPager) getActivity().findViewById(R.id.mapViewPager);
	        //Toggle the favorite stars
	        if(mIsMultiMap){
	        	((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(tabLayout.getSelectedTabPosition()).toggleFavorites(mShowFavorites);
	        } else {
	        	((MapFragment)getChildFragmentManager().findFragmentByTag(SINGLE_MAP_FRAGMENT_TAG)).toggleFavorites(mShowFavorites);
	        }
	        
	        MapViewPager.setShowFavorites(mShowFavorites);
			TextView favoritesToggle = (TextView) v;
			// Based on the favorites toggle state(on or off) the text should be change accordingly.
			if (mShowFavorites) {
				// The label describes the action that the next tap will perform, so it reads "off"
				// while favorites are shown.
				favoritesToggle.setText(R.string.toggle_favorites_off);
			} else {
				favoritesToggle.setText(R.string.toggle_favorites_on);
			}
		}
	};

	/**
	 * OnClickListener for handling day switching in multiday fair screen
	 */
	private OnClickListener mOnDayToggleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//Get a reference to the tablayout
	        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.mapTabs);
	        
			//Reference to the viewpager that has the other floor fragments
	        MapViewPager viewPager = (MapViewPager) getActivity().findViewById(R.id.mapViewPager);
	        // The tag holds the raw day value from the filters table, not the displayed label.
	        mDay = (String) v.getTag(); // Get the name of the day i.e. " day 1 "
	        if(mIsMultiMap){
	            //Switch to the new day
	            if(((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(tabLayout.getSelectedTabPosition()) != null){
	            	((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(tabLayout.getSelectedTabPosition()).changeDay(mDay);
	            }
	        } else {
	        	MapFragment mapFragment = (MapFragment) getChildFragmentManager().findFragmentByTag(SINGLE_MAP_FRAGMENT_TAG);
	        	if(mapFragment != null){
	        		mapFragment.changeDay(mDay);
	        	}
	        }
			
			MapViewPager.setCurrentDay(mDay);
			// The parent is the bottom bar, so tab colours are refreshed with the new mDay.
			LinearLayout parent = (LinearLayout) v.getParent();
			setDayTabTextColor(parent);
		}
	};

    /**
     * Inflate the fair plan layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fair_plan, container, false);
    }

  

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Here the current fair id is read and it is determined if it is a multi-day fair **/
    /** It then obtains the fair's map info from the DB and passes that info through several methods to use it **/
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        mCurrentFairID = sp.getInt("selectedFairID", 0);
        mIsMultiDay = sp.getString("selectedFairIsMultiDay", "false");

        // The starting day is read from the DB only for multi-day fairs. Single-day fairs keep the
        // default "Day 1".
        if (mIsMultiDay.equals("true")) {
            mDay = handleStartingDay();
        }

        // The map list must be loaded first, because the id-to-tab map it fills is read later in
        // onResume and onPause.
        ArrayList<MapInfo> mapInfos = getMapInfo();
        int numberOfMaps = mapInfos.size();
        handleMapCases(numberOfMaps, mapInfos);

        setupBottomDayBar();
    }

    /**
     * Helper method to update drawable colors on changes, ONLY IF view is visible
     */

    @Override
	public void updateDrawablesColors() {
    	// Nothing is recoloured before the view exists or after it is destroyed.
    	if (getView() != null) {
    		ColorOverrides colorOverrides = ColorOverrides.getInstance();
    		
    		int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);
    		int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
    		
    		updateTabLayoutColors();
    		
            LinearLayout bottomLinearLayout = (LinearLayout) getView().findViewById(R.id.floorPlanBottomBar);
            
            if (bottomLinearLayout != null) {
	    		
            	setDayTabTextColor(bottomLinearLayout);
	    		bottomLinearLayout.setBackgroundColor(actionBarBackgroundColor);
	    		
            }
            
	        TextView favoritesToggle = (TextView) getActivity().findViewById(R.id.fairPlanFavoriteToggle);
	        
	        if (favoritesToggle != null) {
	        	favoritesToggle.setTextColor(actionbarTextColor);
	        }
            
    	}
	}

    /** Here the fair's bottom bar is set up **/
    /** Also, the fair's day name is called so that it displays correctly in the bottom bar **/
    private void setupBottomDayBar() {
        // Setup Bottom Bar
        FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();

        if(fieldsAccessor.fieldIsActive("day_attending")) {
            mDayDisplayName = fieldsAccessor.getFieldDisplayName("day_attending");
        }

        // Color Overrides
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);

        LinearLayout floorPlanBottomBar = (LinearLayout) getActivity().findViewById(R.id.floorPlanBottomBar);
        floorPlanBottomBar.setBackgroundColor(actionBarBackgroundColor);

        createDayFavMenu();
    }


    /** helper method to handle editing the screen based on how many maps the fair has **/
    private void handleMapCases(int numberOfMaps, ArrayList<MapInfo> mapInfos) {
        //Case when 0 maps are present in fair
        //Case when 1 map is present in fair
        //Case when 2+ maps are present in fair
        ImageView defaultImage = (ImageView) getActivity().findViewById(R.id.fairPlanDefaultImageView);
        LinearLayout floorPlanBottomBar = (LinearLayout) getActivity().findViewById(R.id.floorPlanBottomBar);

        if (numberOfMaps > 1) {
            //Handle multiple maps file
            handleMultiMaps(mapInfos, mDay);
        } else if (numberOfMaps == 1) {
            //Handle single map file, only need to display this one map
            handleFragmentTransaction(mapInfos);
        } else if (numberOfMaps == 0) {
            //Handle no maps
            //Show the default image and hide the bottom bar
            defaultImage.setVisibility(View.VISIBLE);
            floorPlanBottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Handle fragment transaction
     * This will operate on a frame layout
     * @param mapInfos
     */
    private void handleFragmentTransaction(ArrayList<MapInfo> mapInfos) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // An existing fragment found by tag is reused, so restoring the view does not stack a
        // second copy of the single map.
        MapFragment singleMap = (MapFragment) fragmentManager.findFragmentByTag(SINGLE_MAP_FRAGMENT_TAG);
        if(singleMap == null) {
            singleMap = MapFragment.newInstance(mapInfos.get(0).getMapID(), false, mDay, mIsMultiDay);
            fragmentTransaction.add(R.id.fairPlanFrameLayout, singleMap, SINGLE_MAP_FRAGMENT_TAG);
        } else {
            fragmentTransaction.replace(R.id.fairPlanFrameLayout, singleMap, SINGLE_MAP_FRAGMENT_TAG);
        }
        fragmentTransaction.commit();
        // The transaction runs right away so that findFragmentByTag can find the fragment in later
        // callbacks such as the click listeners.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Handle multiple maps in the current fair
     * @param mapInfos
     * @param day
     */
    private void handleMultiMaps(ArrayList<MapInfo> mapInfos, String day) {
        final MapViewPager viewPager; //A special viewpager
        MapFragmentPagerAdapter mapFragmentPagerAdapter;

        // The adapter receives the starting day and multi-day flag so that newly created pages
        // open on the current day.
        mapFragmentPagerAdapter = new MapFragmentPagerAdapter(getChildFragmentManager(), mapInfos, day, mIsMultiDay);

        //Set Adapter to ViewPager
        viewPager = (MapViewPager) getActivity().findViewById(R.id.mapViewPager);
        viewPager.setAdapter(mapFragmentPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Swiping is re-enabled on each page change through a static flag shared by
                // MapViewPager.
                MapViewPager.setIsSwipeEnabled(true);

                // A page that has not been created yet has no registered fragment and is skipped.
                // It picks up the static state from MapViewPager when it is created.
                if(((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(position) != null) {
                    ((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(position).toggleFavorites(mShowFavorites);

                    if(mIsMultiDay.equals("true")) {
                        ((MapFragmentPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(position).changeDay(mDay);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //Set up the tab layout
        ColorOverrides colorOverrides = ColorOverrides.getInstance();

        int actionBarColor = colorOverrides.getColor(R.color.actionbar_background_color);
        int actionBarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        //Get a reference to the tablayout
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.mapTabs);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setSelectedTabIndicatorColor(actionBarTextColor);
        tabLayout.setTabTextColors(actionBarTextColor, actionBarTextColor);

        // Scrollable tabs so that many maps still fit in the tab bar
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(actionBarColor);

        mIsMultiMap = true;
    }

    /**
     * Update the colors of the tab layout in the case of button primary color changes.
     */
    public void updateTabLayoutColors(){
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionbarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);
        int actionBarBackgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);

        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.mapTabs);
        if(tabLayout != null){
            tabLayout.setBackgroundColor(actionBarBackgroundColor);
            tabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
            tabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
        }
    }

    /** The fair's map info is obtained and put into MapInfo objects and stored in the return arraylist  **/
    /** Also, stores the map App ID in an int as well as in a sparse array to associate their positions **/
    protected ArrayList<MapInfo> getMapInfo() {
        //Get fair floor plan info from database
        String mapName;
        int mapID;
        ArrayList<MapInfo> mapInfosArrayList = new ArrayList<MapInfo>();
        // The map is recreated on each load. A tab's position is the row order returned by the
        // query, which matches the adapter's order of mapInfos.
        mMapIDSToTabPositions = new SparseArray<Integer>();

        String [] projection = {
        		"name",
                "app_id"
        };

        String selectionClause = "is_active = ? AND fair_id = ?";
        String[] selectionArgs = {"true", mCurrentFairID.toString()};

        Cursor mapCursor = getActivity().getContentResolver().query(Server.Maps.CONTENT_URI, projection, selectionClause, selectionArgs, null);

        if (mapCursor != null) {
        	mapCursor.moveToFirst();

	        for(int i = 0; i < mapCursor.getCount(); i++) {
				int mapNameIndex = mapCursor.getColumnIndex("name");
				int mapIDIndex = mapCursor.getColumnIndex("app_id");

				mapName = mapCursor.getString(mapNameIndex);
				mapID = mapCursor.getInt(mapIDIndex);

				MapInfo mapInfo = new MapInfo(mapName, mapID);
				mapInfosArrayList.add(mapInfo);
				// The value is the tab index and the key is the map id.
				mMapIDSToTabPositions.put(mapID, i);

				mapCursor.moveToNext();
	        }

	        mapCursor.close();
        }


        return mapInfosArrayList;
    }


    /**
     * Returns the key (map id) stored for the given tab position, or INVALID_TAB_POSITION_KEY if none
     * @param sparseArray .... customized key, value sparse array with tab position
     * @param tabPosition
     */
    private int getSparseKeyForTabPosition(SparseArray<Integer> sparseArray, int tabPosition) {
        int key = INVALID_TAB_POSITION_KEY;

    	int matchingIndex = sparseArray.indexOfValue(tabPosition);

        if(matchingIndex != -1) {
            key = sparseArray.keyAt(matchingIndex);
        }

        return key;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Persistence runs before the starting intent, so a company passed in the intent overrides
        // the saved map and day selection.
        handlePersistence();
        handleStartingIntent();
    }

    protected void displayTips() {
        //Display tips if we've never been here before
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        boolean firstTimeInScreen = sharedPrefs.getBoolean("firstTimeFloorPlan", true);
        if (firstTimeInScreen == true) { // Determines if the TIPS message should apear
        	
        	// Sets the firstTimeFloorPlan shared preference to false.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("firstTimeFloorPlan", false);
            editor.commit();
            
            FirstTimeScreenTipDialogFragment firstTimeScreenTipDialog = new FirstTimeScreenTipDialogFragment();
            String messageText;
            
            if(BuildConfig.EMPLOYER_APP) {
            	messageText = getString(R.string.first_time_floor_plan_recon);
            }
            else {
            	messageText = getString(R.string.first_time_floor_plan);
            }

            TitleOverrides titleOverrides = TitleOverrides.getInstance();
            String replacementTextEmployer = titleOverrides.getTitle(R.string.ScreenTipEmployerName).toLowerCase();
            String replacementTextFloorPlan = titleOverrides.getTitle(R.string.ScreenTipFloorPlanName).toLowerCase();
            
            // Placeholders in the message are replaced with the lowercased overridden screen
            // titles.
            messageText = messageText.replace("{REPLACE_EMPLOYER}", replacementTextEmployer).replace("{REPLACE_FLOOR_PLAN}", replacementTextFloorPlan);

            Bundle args = new Bundle();
            args.putString("messageText", messageText);
            args.putString("buttonText", "That's useful");

            firstTimeScreenTipDialog.setArguments(args);

            firstTimeScreenTipDialog.show(getActivity().getSupportFragmentManager(), "SCREEN_TIP_COMP_DETAILS");
        }

    }



    @Override
    public void onDetach() {
        super.onDetach();
    }


    
    /**
     * Create the day bar for the fair if it is a multi day fair
     */
    private void createDayFavMenu() {
        final int DAY_BUTTON_PADDING = (int ) getResources().getDimension(R.dimen.standard_padding );

        LinearLayout bottomBar = (LinearLayout) getActivity().findViewById(R.id.floorPlanBottomBar);

        //Display favorites button for that day
        ColorOverrides colorOverrides = ColorOverrides.getInstance();
        int actionBarTextColor = colorOverrides.getColor(R.color.actionbar_text_color);

        TextView favoritesToggle = (TextView) getActivity().findViewById(R.id.fairPlanFavoriteToggle);
        favoritesToggle.setOnClickListener(mOnFavoriteToggleClickListener);
        favoritesToggle.setTextColor(actionBarTextColor);

        // Sets the favorite bar weight so that it is longer and has its text displayed.
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 0.75f);
        favoritesToggle.setLayoutParams(layoutParams);
        
        if(mIsMultiDay.equals("true")) {
        	String [] projection = {
        			"_id",
                    "field_name",
                    "value"
            };
            String selectionClause = "fair_id = ? AND field_name = ? AND is_active = ?";
            String[] selectionArgs = {mCurrentFairID.toString(), "day_attending", "true"};

            Cursor daysCursor = getActivity().getContentResolver().query(Server.Filters.CONTENT_URI, projection, selectionClause, selectionArgs, null);

            int dayIndex = daysCursor.getColumnIndex("value");
            days = new String[daysCursor.getCount()];

            if(daysCursor.moveToFirst() == true) {
                for (int i = 0; i < daysCursor.getCount(); i++) {
                    // Inflate a textview object to present the day name
                    TextView dayButton = (TextView) getActivity().getLayoutInflater().inflate(R.layout.fair_plan_bottom_bar_day_textview, null);
                    
                    // Sets the day bar weight so that it is not larger than necessary.
                    TableLayout.LayoutParams dayLayoutParams = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    dayButton.setLayoutParams(dayLayoutParams);
                    
                    // Sets the day name longer and prevents it from being cut off on the bottom bar.
                    dayButton.setPadding(DAY_BUTTON_PADDING, DAY_BUTTON_PADDING, DAY_BUTTON_PADDING, DAY_BUTTON_PADDING);
                    dayButton.setGravity(Gravity.CENTER);

                    String dayButtonText;

                    // Without a display name, the button shows only the raw day value. The tag
                    // always holds the raw value, and the click handler uses it as mDay.
                    if (!mDayDisplayName.isEmpty()) {
                        dayButtonText = mDayDisplayName + " " + daysCursor.getString(dayIndex);
                    } else {
                        dayButtonText = daysCursor.getString(dayIndex);
                    }

                    dayButton.setText(dayButtonText);
                    days[i] = daysCursor.getString(dayIndex);

                    //Set the day initially to the resumed day
                    dayButton.setTag(daysCursor.getString(dayIndex));

                    if (dayButtonText.contains(mDay)) {
                        dayButton.setTextColor(actionBarTextColor);
                    } else {
                        dayButton.setTextColor(colorOverrides.getColor(R.color.action_bar_inactive));
                    }

                    dayButton.setOnClickListener(mOnDayToggleClickListener);
                    bottomBar.addView(dayButton);

                    daysCursor.moveToNext();
                }
            }

            daysCursor.close();

        }
    }



    private void handlePersistence() {
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);

        //Get a reference to the viewpager that has the floor fragments
        MapViewPager viewPager = (MapViewPager) getActivity().findViewById(R.id.mapViewPager);

        //Default to zero because we always want tab 1 to be the default
        int selectedMap = sp.getInt("SP_MAP_SELECTED_MAP", 0);
        String selectedDay = sp.getString("SP_MAP_SELECTED_DAY", "");
        boolean showFavorites = sp.getBoolean("SP_MAP_FAVORITE_STATUS", true);

        MapViewPager.setCurrentDay(selectedDay);
        MapViewPager.setShowFavorites(showFavorites);

        //Make sure the favorites button has the proper text for the saved state
        if(showFavorites != mShowFavorites) {
            mShowFavorites = showFavorites;
            TextView favoritesToggle = (TextView) getActivity().findViewById(R.id.fairPlanFavoriteToggle);
            favoritesToggle.setText(R.string.toggle_favorites_on);
        }

        LinearLayout bottomBar = (LinearLayout) getActivity().findViewById(R.id.floorPlanBottomBar);

        // The saved day is applied only when it differs from the current one, neither is empty,
        // and it is one of the days loaded into the bottom bar. This keeps a day saved for another
        // fair from being selected.
        if (mDay.equals(selectedDay) == false && mDay.equals("") == false && selectedDay.equals("") == false && isDayValid(selectedDay) == true) {

            mDay = selectedDay;

            setDayTabTextColor(bottomBar);
        }
        
        // The saved key is a map id, not a tab index. The id is translated to its tab position,
        // and ids that are unknown for this fair are ignored.
        if(mMapIDSToTabPositions.get(selectedMap, INVALID_MAP_ID) != INVALID_MAP_ID){
           
            int selectedTabIndex = mMapIDSToTabPositions.get(selectedMap);

            if (viewPager != null) //viewPager == null for single floor map type
                viewPager.setCurrentItem(selectedTabIndex);
        }
    }

    /**
     * Handle the event of a user selected a specific company
     * Calls to methods for handling map change and day change
     */
    private void handleStartingIntent() {
                  
        Intent startingIntent = getActivity().getIntent();
        
       // Checks if the intent has an intent extra of "name" and handles it.
        if(startingIntent.hasExtra("name")) {
            //Check that the company has a valid booth, map and day
            if (intentCompanyHasValidBooth(startingIntent) == false || intentCompanyHasValidMap(startingIntent) == false || intentCompanyHasValidDay(startingIntent) == false) {
                //Display a toast saying, "[Employers title] location not found."
                displayEmployerTitleNotFoundToast();
                MapViewPager.setMapFromIntent(0);
                Utils.clearIntent(startingIntent);
            } else {
                int map_id = startingIntent.getIntExtra("map_app_id", INVALID_MAP_ID);
                // With a single map there is no pager to move, so the map id from the intent is
                // used only when the fair has several maps.
                if(mIsMultiMap) {
                    handleMapSelection(startingIntent, map_id);
                    MapViewPager.setMapFromIntent(map_id);
                }
            }
        }
    }

    /**
     * If a company that we're intending to visit is on the current day that's saved in SP, return the current day
     * If a company we're intending to visit is NOT on the current day saved in SP, return their first day available
     * This guarantees that we won't switch to a nonexistent day
     *
     * Example: In a 2 day fair, company X is listed as day 2. If we're currently on day 1 (saved in SP as Day 1),
     * return day 2
     * Example: In a 2 day fair, company X is listed as day 1. If we're currently on day 1, we're on the right
     * day, return day 1
     */
    private String checkIfCompanyIntentDayIsSaved(String[] companyDays) {
        // The current day is matched ignoring case. When it does not match any of the company's
        // days, the company's first listed day is used.
        String currentDay = MapViewPager.getCurrentDay();

        for (String day: companyDays) {
            if (currentDay.equalsIgnoreCase(day)) {
                return day;
            }
        }

        return companyDays[0];
    }
    

    
    // Returns true if the booth is valid (if it exists in the data)
    private boolean intentCompanyHasValidBooth(Intent startingIntent) {
    	
    	boolean isBoothValid = false;

        //Check for company booth
        //Only want to create extras in the intent that have an associated value, so look for nulls here
        if (startingIntent.hasExtra("name") == true &&
                startingIntent.hasExtra("x1") == true &&
                startingIntent.hasExtra("y1") == true &&
                startingIntent.getStringExtra("x1").equals("null") == false &&
                startingIntent.getStringExtra("y1").equals("null") == false) {
            isBoothValid = true;
        }
        
        return isBoothValid;
    }
    

    
    // Returns true if a valid map location was reached
    private boolean intentCompanyHasValidMap(Intent startingIntent) {
    	
    	boolean isMapValid = false;

        //Check for company map ID
        //This will be valid if there is a valid map ID attached to the intent
    	
    	if((startingIntent.hasExtra("map_app_id") == true &&
                        startingIntent.getIntExtra("map_app_id", INVALID_MAP_ID) != INVALID_MAP_ID) || (mIsMultiMap == false && mMapIDSToTabPositions.size() != 0)) {
            isMapValid = true;
        }

    	return isMapValid;
    }
    

    
    // Returns true if the day was found or if this is a single day fair.
    private boolean intentCompanyHasValidDay(Intent startingIntent) {
    	
    	boolean isDayValid = false;

        //If this is a multiday fair, make sure to set the day correctly
        if (mIsMultiDay.equals("true")) {
            if (startingIntent.hasExtra("day_attending") == true &&
                    startingIntent.getStringExtra("day_attending").equals("") == false &&
                    mDay.equals("") == false) {

                LinearLayout bottomBar = (LinearLayout) getActivity().findViewById(R.id.floorPlanBottomBar);

                // The intent gives the company's days as a comma separated list.
                String transferDay = checkIfCompanyIntentDayIsSaved(startingIntent.getStringExtra("day_attending").split(","));

                // The change is accepted only when the bottom bar has a button tagged with that
                // day. The button's click handler then switches the visible map fragment to that
                // day.
                if (bottomBar.findViewWithTag(transferDay) != null) {
                    mDay = transferDay;
                    MapViewPager.setCurrentDay(mDay);
                    bottomBar.findViewWithTag(transferDay).callOnClick();
                    isDayValid = true;
                }
            }
        } 
        else if (mIsMultiDay.equals("false")) { //treat as if single day fair
            startingIntent.putExtra("selectedFairIsMultiDay", "false");
            isDayValid = true;
        }

    	return isDayValid;
    }
    

    
    private void displayEmployerTitleNotFoundToast()
    {
    	String employersTitle = TitleOverrides.getInstance().getTitle(R.string.company_list_activity_name);
        String employersTitleNotFoundText = employersTitle + " location not found.";
    	
        Toast newToast = Toast.makeText(getActivity(), employersTitleNotFoundText, Toast.LENGTH_SHORT);
        newToast.setGravity(Gravity.CENTER, 0, 0);
        newToast.show();
    }
    
    private void handleMapSelection(Intent startingIntent, int map_id) {
        MapViewPager viewPager = (MapViewPager) getActivity().findViewById(R.id.mapViewPager);
        if(mMapIDSToTabPositions.get(map_id, INVALID_MAP_ID) != INVALID_MAP_ID){

            // A single-day fair needs no day (the extra may be missing).
            if(mIsMultiDay.equals("false") || startingIntent.getStringExtra("day_attending").equals("") == false){
                viewPager.setCurrentItem(mMapIDSToTabPositions.get(map_id));

                MapViewPager.setMapFromIntent(map_id);
            }
        }
    }


    /**
     * Sets the text color of each day tab in the parent based on the current day
     * @param parent : Layout containing the tabs for the current fair
     */
    private void setDayTabTextColor(ViewGroup parent) {
    	ColorOverrides colorOverrides = ColorOverrides.getInstance();
    	
        // Index 0 is skipped because the first child of the bottom bar is the favorites toggle;
        // the day views that createDayFavMenu appends start at index 1. Children without a tag are
        // left alone.
        for(int x = 1; x < parent.getChildCount(); x++){
            TextView nextChild = (TextView) parent.getChildAt(x);
            String tag = (String) nextChild.getTag();

            if (tag != null) {
                // Only the tab of the current day is active.
                if (tag.equals(mDay)) {
                    nextChild.setTextColor(colorOverrides.getColor(R.color.actionbar_text_color));
                } else {
                    nextChild.setTextColor(colorOverrides.getColor(R.color.action_bar_inactive));
                }
            }
        }
    }

    
    private String handleStartingDay(){
        String startingDay = "";
        String [] projection = {
                "_id",
                "field_name",
                "value"
        };

        String selectionClause = "fair_id = ? AND field_name = ? AND is_active = \"true\" ";
        String [] selectionArgs = {mCurrentFairID.toString(), "day_attending"};
        Cursor daysCursor = getActivity().getContentResolver().query(Server.Filters.CONTENT_URI, projection, selectionClause, selectionArgs, null);

        if(daysCursor != null){
        	int dayIndex = daysCursor.getColumnIndex("value");
            // When the fair has no active days it is marked single day.
            if(daysCursor.getCount() == 0){
            	mIsMultiDay = "false";
            }
            if(daysCursor.moveToFirst() == true){
            	 startingDay = daysCursor.getString(dayIndex);
            	
            	daysCursor.close();
            }else{
            	daysCursor.close();
            }
        }
        
        return startingDay; //mDay initialize
    }

    private boolean isDayValid(String selectedDay){
        boolean isValid = false;

        if(days != null){
            for(int i = 0; i < days.length; i++){
                if(days[i].equals(selectedDay)){
                    isValid = true;
                    break;
                }
            }
        }

        return isValid;
    }

    @Override
    public void onStart() {
        super.onStart();

        View actionBarShadow = getActivity().findViewById(R.id.fairPlanActionBarShadow);
        // The shadow view is brought to the front so the map container drawn under it does not
        // cover it.
        actionBarShadow.bringToFront();

        //Invalidate the map container so it is redrawn
        FrameLayout fairPlanFrameLayout = (FrameLayout) getActivity().findViewById(R.id.fairPlanFrameLayout);
        fairPlanFrameLayout.invalidate();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onPause() {
    	super.onPause();
        
    	MapViewPager viewPager = (MapViewPager) getActivity().findViewById(R.id.mapViewPager);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        LinearLayout bottomBarLinearLayout = (LinearLayout) getActivity().findViewById(R.id.floorPlanBottomBar);

        //If the layout is multi-floor, store the current tab selection
        if (mIsMultiMap) {
            // The map id shown on the current tab is stored, not the tab index, so the restore
            // still works if the tab order changes.
            editor.putInt("SP_MAP_SELECTED_MAP", getSparseKeyForTabPosition(mMapIDSToTabPositions, viewPager.getCurrentItem()));
        }

        //If the bottom bar is visible, store the current day text and favorites status
        if (bottomBarLinearLayout.getVisibility() == View.VISIBLE) {
            editor.putString("SP_MAP_SELECTED_DAY", mDay);
            editor.putBoolean("SP_MAP_FAVORITE_STATUS", mShowFavorites);
        }

        editor.commit();
    }



    @Override
	public void handleSelection() {


	}
    
	@Override
	public Drawable getIcon() {

		// Before Lollipop, vector resources are loaded through VectorDrawableCompat, since the
		// platform cannot inflate them.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return VectorDrawableCompat.create(getResources(), R.drawable.ic_map_white_24dp, null);

		} else {
			return getResources().getDrawable(R.drawable.ic_map_white_24dp);
		}
	}

	@Override
	public String getTabName() {
		return DEFAULT_TAB_NAME;
	}

	@Override
	public String getBackstackName() {
		return BACKSTACK_NAME;
	}

	@Override
	public void updateTitleTextViews() {
		
	}

    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.FAIR_MAP, true);
        sendGoogleAnalytics();
        displayTips();
    }

    /**
     * Sends Google Analytics screen view pings for the Fair Map
     */
    private void sendGoogleAnalytics() {
        // Obtain the shared Tracker instance.
        DraraVan application = (DraraVan) DraraVan.getAppContext();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Fair Map");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
