package com.draravan.cfpapp.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

/**
 * Splash screen that waits a configured delay and then opens the dashboard, the app list or the
 * fair list. When a fair is selected outside the employer app, the layout is only set once the
 * companies loader finishes, so the screen stays blank until then.
 */
public class SplashScreenActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{ 
    
	/********************************************
     * 			Class Variable Block 			*
     *******************************************/
    // Handler that calls runnable that kicks off the app 
    private Handler mAppStartHandler;
    private Runnable mAppStartRunnable;
    /**
     * Guards against posting the start runnable twice. It is true from the post until the runnable
     * runs or is cancelled.
     */
    private boolean mAppStartHandlerActive = false;
    /**
     * The first onResume uses the delay set in onCreate. After any onPause it becomes 0, so
     * returning to the screen launches at once.
     */
    private long mAppStartDelayMs = 0; // delay in ms
    
	// Tag for LogCat debugging
	private static final String TAG = "SPLASH_SCREEN_ACTIVITY-";
	
	// Name of the company sponsoring this fair, used for google analytics
	private String companyName;
	
	private final int TIME_1S_IN_MS = 1000;
	
    private final int FAIRS_LOADER_ID = 0;
    private final int COMPANIES_LOADER_ID = 1;

    // The height of the view
    private int mHeight;
    
    // Flag to determine whether or not to presume that the splash screens will be different form what they're defaulted to.
    private boolean overrideSplashScreens = false; 
    
	// File Paths of Local Splash Screens (if they exist and have been downloaded)
    private String mLocalSplashScreenBackgroundPath = "";
    private String mLocalSplashScreenTextPath = "";
    private String mLocalSplashScreenSponsorBackgroundPath = ""; // only used if shown on sponsor page
    private String mLocalSplashScreenSponsorTextPath = ""; // only used if shown on sponsor page
    
    /*********************************************
     * 			    Private Methods 			 *
     *********************************************/
    /** Attempts to load an image from a file path 
     * 
     * @param imageView - the view into which the image should be loaded
     * @param localImagePath - the location on the device of the image
     */
    private boolean setImage(ImageView imageView, String localImagePath){
    	boolean imageExists = false;
    	
    	if (localImagePath != null && localImagePath.length() > 0){
    		// The path is resolved as a file name in the app's private files directory.
    		File file = getBaseContext().getFileStreamPath(localImagePath);
    		String path = file.getPath();
    		Uri uri = Uri.parse(path);
    		imageView.setImageURI(uri);
			imageExists = true;
    	}
    	return imageExists;
    }
    
    // The tracker that google analytics will use
    private Tracker mTracker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
       // Find out if there's an active fair; we'll check again before instantiating the intent
        // to take us to the app list / fair list
    	
    	// Attempt to retrieve application-level tracker to use for google analytics
    	mTracker = ((DraraVan) getApplication()).getDefaultTracker();
    		
    	// Read the app's shared preferences
        SharedPreferences appSharedPrefs = getSharedPreferences(
                DraraVan.getSP(), Activity.MODE_PRIVATE);
        // Only a selected fair in the non-employer build triggers the override lookups. Every
        // other case shows the default layout at once.
        boolean fairSelected = appSharedPrefs.getBoolean("fairSelected", false);
    	
        // These can run on different threads -> they might not always finish in the specified order
    	if (fairSelected && !BuildConfig.EMPLOYER_APP){
    		
    	// Use the loader to fire a cursor query to check for splash screen overrides
    		getSupportLoaderManager().initLoader(FAIRS_LOADER_ID, null, this);
    		
    	// Fire off an additional cursor to grab the company information for use in forming
    	// the splash screen should the sponsors be listed
    		getSupportLoaderManager().initLoader(COMPANIES_LOADER_ID, null, this);
    		
    	}
    	else {
    		
    		// If for some reason the default splash screen is to be used, initialize here!
    		// Additionally, if this is employer set up the sponsor splash screen will not appear either
        	setContentView(R.layout.activity_splash_screen);
    	}
    	displayToastWithText(getString(R.string.checking_for_updates));
  
    	// The resource is in seconds. This runs before
    	// onResume, which posts the start with this delay.
    	mAppStartDelayMs = getResources().getInteger(R.integer.splash_delay_s) * TIME_1S_IN_MS;
    	
    }
    
    @Override
    protected void onPause(){
    	// Need to stop the pending app start when app is put in background
    	super.onPause();
    	cancelAppStart();
    	// Zero makes the next onResume launch immediately instead of waiting the full delay again.
    	mAppStartDelayMs = 0;
    }
    
    @Override
    protected void onResume(){
    	// Need to resume the app start if you walk away then come back
    	super.onResume();
		
		// Google Analytics: screen view
		mTracker.setScreenName("Dashboard");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			
		// Does nothing if a start is already pending, so repeated resumes do not queue a second
		// launch.
		kickoffAppStart(mAppStartDelayMs);    	
    }

	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Custom dimension 1 holds the selected app's name in the employer build and the school
	    // name otherwise. An empty string is sent if no app name is stored.
	    if(BuildConfig.EMPLOYER_APP) {
	    	// Get the name of the selected app, for Google Analytics
		    SharedPreferences appSharedPrefs = getSharedPreferences(
		                DraraVan.getSP(), Activity.MODE_PRIVATE);
		    String appName = appSharedPrefs.getString("selectedAppFullName", ""); 
		    
		    // Set the dimension to the selected app's name
		    mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, appName).build());        
	    }
	    else {
	    	// Set the dimension to the school's name
	    	mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, getString(R.string.school_name)).build());	
	    }      
	    
	    // Google Analytics: Screen View Event
    	mTracker.send(new HitBuilders.EventBuilder()
    		.setCategory("Screen_View")
    		.setAction("Splash Screen")
    		.setLabel(companyName)
    		.setValue(1)
    		.build());
    	
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
	
    // Launches the App, either main nav or fair selection
	private void kickoffAppStart(long delayInMs){
		// Only re-kickoff if not already running
		if (!mAppStartHandlerActive){
			// The runnable is created once and reused, so removeCallbacks in cancelAppStart
			// matches the posted instance.
			if (mAppStartRunnable == null){
				mAppStartRunnable = new Runnable(){
					@Override
			        public void run() {
						SharedPreferences appSharedPrefs = getSharedPreferences(
				                DraraVan.getSP(), Activity.MODE_PRIVATE);
				        boolean fairSelected = appSharedPrefs.getBoolean("fairSelected", false);
				        boolean appSelected = appSharedPrefs.getBoolean("appSelected", false);
				        // Yields "<short name> : No Fair" in the fall-back branches below.
				        String loadedFairDimension = ServerPathGen.getShortName() + " : "; // Only used for opening fair list/app list
				        
				        Intent mainIntent;
				        
				        // The dashboard needs both a stored fair selection and an end date inside
				        // the display window. Otherwise the fall-back depends on the build and on
				        // whether an app was chosen.
				        if (fairSelected && shouldShowDashboardForActiveFair()) {
				        	mainIntent = new Intent(SplashScreenActivity.this,MainNavigationActivity.class);
				            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   
				        	
				        } 
				        else if (BuildConfig.EMPLOYER_APP && !appSelected){
				        	// If we got here, the fair is not valid or it's siloed and we don't have an app
				        	mainIntent = new Intent(SplashScreenActivity.this, AppListActivity.class);
				        	loadedFairDimension += "No Fair";
				        	CFPLocalytics.setLocalyticsCustomDimension(loadedFairDimension, 
			        				getApplicationContext(), 
			        				TAG,
			        				false);
				        }
				        else {
				        	// If we got here, the fair is not valid and we are not in the employer app or already have an app
				   
				        	mainIntent = new Intent(SplashScreenActivity.this,FairListActivity.class);
				        	loadedFairDimension += "No Fair";
				        	CFPLocalytics.setLocalyticsCustomDimension(loadedFairDimension, 
				        			getApplicationContext(), 
				        			TAG,
				        			false);
				        }
				        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.SPLASH_SCREEN, true);
				        
						// Cleared before leaving so the state matches that nothing is pending any
						// more.
						mAppStartHandlerActive = false;
						startActivity(mainIntent);
				        // Finishing removes the splash screen from the back stack.
				        finish();   	
					}
				};
			}
			if (mAppStartHandler == null){
				mAppStartHandler = new Handler();
			}
			mAppStartHandler.postDelayed(mAppStartRunnable, delayInMs);
			mAppStartHandlerActive = true;
		}
	}
	
	/*
	 * Returns true if the dashboard should be shown for the loaded fair.
	 * This is the case if 
	 * 		a) The fair hasn't ended yet
	 * 			OR
	 * 		b) The fair ended less than 6 hrs ago
	 * 			OR
	 * 		c) The fair ended less than 48 hrs ago and there are no other active fairs
	 * 			in the range from now until 48 hrs after the fair's end
	 */
	private boolean shouldShowDashboardForActiveFair(){
		boolean showDashboard;
		
		try {
			long current_time = System.currentTimeMillis();
			long fair_end_date = ActiveFairAccessor.getInstance().getEndDateAsLong();
			// Negative means the fair has not ended.
			long timeDifference = current_time - fair_end_date;
			
			// If the fair hasn't ended yet, show the dashboard
			if (timeDifference < 0){
				showDashboard = true;
			}
					
			// If we are within 6 hrs of the fair end date, show the dashboard
			else if (timeDifference < (6*60*60*1000)){ // 6 hr * 60 min * 60 s * 1000 ms = 21,600,000 ms
				showDashboard = true;
			}
			
			// If we are within 48 hrs, then continue, otherwise reject this dashboard
			else if (timeDifference < (48*60*60*1000)){ // 48 hr * 60 min * 60 s * 1000 ms = 172,800,000 ms
				// Look for other active fairs overlapping the range from now until
				// 48 hrs after the end of this fair
				if(!hasActiveFairsInRange(current_time, fair_end_date + 172800000)){
					// There are not other fairs active within next 48 hrs, so show this fair on this device
					showDashboard = true;
				}
				else {
					showDashboard = false;
				}
			}
			else {
				// Fair ended more than 48 hrs ago, don't show dashboard
				showDashboard = false;
			}
			
		} catch (NumberFormatException e) {
	  		// Any NumberFormatException from the date lookup falls back to not showing the
	  		// dashboard.
	  		Log.e(TAG, "Number Format Exception Thrown:", e);
	  		showDashboard = false;
	  	}
		return showDashboard;
		
	}
	
	/*
	 * Checks the database to see whether there's any active fairs between the two times
	 * passed in.  Returns true if there are any fairs that are between these times, false otherwise.
	 * 
	 * @rangeStartDate, rangeEndDate - times in ms since 1970
	 * 
	 */
	private boolean hasActiveFairsInRange(long rangeStartDate, long rangeEndDate){
		boolean result = false;
		String range_start_string = String.valueOf(rangeStartDate);
		String range_end_string = String.valueOf(rangeEndDate);

		// Query the fairs table for active fairs that overlap the range
		Uri fairsUri = Server.Fairs.CONTENT_URI;
		
		String[] fairsProjection = {
			    "_id",        
			};
		
		// Two intervals overlap when a fair starts before the range ends and ends at or after the
		// range starts. The arguments below are ordered to match these two placeholders.
		String fairsSelectionClause = "is_active = \"true\" AND start_date < ? AND end_date >= ?";
		 
		// End comes first because the first placeholder compares against start_date.
		String[] fairsSelectionArgs = {
				range_end_string,
				range_start_string
				};
		
		// If we're in employer set up, then only want to consider fairs for this Mobile App!
		if(BuildConfig.EMPLOYER_APP) { 
	    	SharedPreferences appSharedPrefs = getSharedPreferences(
	                DraraVan.getSP(), Activity.MODE_PRIVATE);
	        int mobile_app_id = appSharedPrefs.getInt("selectedAppID", 0);
	        fairsSelectionClause += " AND mobile_app_id = " + mobile_app_id;
	        fairsSelectionClause += " AND employer_visible = \"true\"";
		}  
			
		Cursor cursor = getContentResolver().query(fairsUri, fairsProjection, 
					fairsSelectionClause, fairsSelectionArgs, null);
	  	if (cursor != null){
	  		// Only the presence of a matching row matters, so only _id is projected.
	  		if (cursor.getCount() > 0){
	  			// There is at least one fair in the time-frame found
	  			result = true;
	  		}
	  		cursor.close();
	  	}
		return result;
	}
	
	// Cancels the Runnable that will launch the app
	private void cancelAppStart(){
		if ((mAppStartRunnable != null) && (mAppStartHandler != null)){
			if (mAppStartHandlerActive){
				mAppStartHandler.removeCallbacks(mAppStartRunnable);
				mAppStartHandlerActive = false;
			}
		}
	}
	
	 /*
     * Helper function to display text on a toast
     */
    private void displayToastWithText(String textToDisplay) {
    	int duration = Toast.LENGTH_SHORT;
    	Toast toast = Toast.makeText(this, textToDisplay, duration);
    	toast.show();
    }
    
    
    /**
    * Look for overriding splash screens for the active fair;
    * if they're present and downloaded, use them... otherwise use default splash screens
    * 
    * Can only be run after the cursor is initialized, for obvious reasons
    */
    protected void loadFairData(Cursor fairsCursor)
    {
    	// Reads only the first row. The fair query targets a single id.
    	fairsCursor.moveToFirst();
    	int cursorCount = fairsCursor.getCount();

    	// Make sure we've retrieved a valid fair
    	if (cursorCount > 0) 
    	{
    		Log.d(TAG + "onCreate", "Fairs cursor contains value");
    		int col = fairsCursor.getColumnIndex("splash_screen_override");
    		String splashScreenOverride = fairsCursor.getString(col);
    		col = fairsCursor.getColumnIndex("local_splash_screens_downloaded");
    		String localSplashScreensDownloaded = fairsCursor.getString(col);
    	 	
    		// Overrides apply only when both flags are the string "true". Other values keep the
    		// default images.
    		if (splashScreenOverride.equals("true") && localSplashScreensDownloaded.equals("true")){
    			Log.d(TAG + "onCreate", "Splash screen override is true and downloaded");
    			overrideSplashScreens = true;
    			// Want to load in the paths for the overriding splash screens
    			col = fairsCursor.getColumnIndex("local_splash_screen_background_path");
    			mLocalSplashScreenBackgroundPath = fairsCursor.getString(col);
    			col = fairsCursor.getColumnIndex("local_splash_screen_text_path");
    			mLocalSplashScreenTextPath = fairsCursor.getString(col); 
    			col = fairsCursor.getColumnIndex("local_sponsor_splash_screen_background_path");
    			mLocalSplashScreenSponsorBackgroundPath = fairsCursor.getString(col);
    			col = fairsCursor.getColumnIndex("local_sponsor_splash_screen_text_path");
    			mLocalSplashScreenSponsorTextPath = fairsCursor.getString(col);    			
    		}
    	}	
    }
    
    /**
     * Called by onLoadFinished() to populate the splash screen
     * 
     * @param sponsorCursor - the cursor of sponsor companies
     */
    public void displaySplashScreenOverrides(Cursor sponsorCursor)
    {
		sponsorCursor.moveToFirst();

    	// On success this leaves the cursor on the row holding the found logo, so the name read
    	// below belongs to the same sponsor.
    	Uri inFrescoCacheUri = findValidCompanyLogoUri(sponsorCursor);
    	
    	// Use the sponsor splash screen if we're supposed to show sponsor logos and one is cached
    	if(ActiveFairAccessor.getInstance().showLogosOnSplashScreen() && inFrescoCacheUri != null)
    	{
        		String sponsorCompanyName = sponsorCursor.getString(sponsorCursor.getColumnIndex("name"));
      
        	// Load up the sponsor splash screen
        		setContentView(R.layout.activity_sponsor_splash_screen);
        		final ImageView splashScreenBackgroundImageView = (ImageView) findViewById(R.id.sponsorSplashScreenBackground);
        		ImageView splashScreenTextImageView = (ImageView) findViewById(R.id.SponsorSplashScreenText);
        		final SimpleDraweeView sponsorLogoDrawee = (SimpleDraweeView) findViewById(R.id.splashScreenSponsorLogo);
        		
        		// Sponsor layouts use their own override images, separate from the normal splash
        		// paths.
        		if(overrideSplashScreens){
        			Log.d(TAG+"onCreate","Overriding sponsor splash screens");
        			setImage(splashScreenBackgroundImageView, mLocalSplashScreenSponsorBackgroundPath);
        			setImage(splashScreenTextImageView, mLocalSplashScreenSponsorTextPath);  			
        		}
        		
        		// Load the sponsor logo
    			sponsorLogoDrawee.setImageURI(inFrescoCacheUri);
        		CFPLocalytics.logLocalyticsSplashScreenSponsorShown(sponsorCompanyName);
        		
        		// Want to keep the company name for use with google analytics
        		int col = sponsorCursor.getColumnIndex("name");
    			companyName = sponsorCursor.getString(col);
    			
               		
        	// Wait to get the exact height of the sponsorSplashScreenBackground field!
            splashScreenBackgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                	// Only want this call back to be executed once; must be set here 
                    // otherwise will not have the height of the RL when we can create margins
                    mHeight = splashScreenBackgroundImageView.getHeight();

					// Place the logo between 65% of the height from the top and 14% from the bottom
					int marginTop = (int) (mHeight * .65);
					int marginBottom = (int) (mHeight * .14);
					
					// Deprecated, but still used here
					splashScreenBackgroundImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					
					 //Editing PNG picture of just the logo in the RelativeLayout xml doesn't work
                    // since the image layering messes up the span
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sponsorLogoDrawee.getLayoutParams();
					params.setMargins(20, marginTop, 20, marginBottom);
					sponsorLogoDrawee.setLayoutParams(params);
					} 
                });
        } 
        else 
        {
        	// Sponsors gave us no logos, or we're not supposed to use the logos, so use the regular splash screens
        	setContentView(R.layout.activity_splash_screen);
        	
        	final ImageView splashScreenBackgroundImageView = (ImageView) findViewById(R.id.splashScreenBackground);
        	ImageView splashScreenTextImageView = (ImageView) findViewById(R.id.splashScreenText);
        	
        	if(overrideSplashScreens){
    			Log.d(TAG+"onCreate","Overriding normal splash screens");
    			setImage(splashScreenBackgroundImageView, mLocalSplashScreenBackgroundPath);
    			setImage(splashScreenTextImageView, mLocalSplashScreenTextPath);  			
    		}
        }
    }
    
    // Returns the first sponsor logo in the cursor that is already in the Fresco cache,
    // or null if none is found
    public Uri findValidCompanyLogoUri(Cursor sponsorCursor)
    {
    	Uri sponsorLogoUri; 
		sponsorCursor.moveToFirst(); // must start from head to properly search cursor
    	int cursorCount = sponsorCursor.getCount();
    	
    	// See whether we have any valid logos; if so, display, otherwise use regular splash screen as backup
    	for (int i = 0; i < cursorCount; i++)
    	{
    		// Sponsor order is random per query, so which cached logo wins varies between
    		// launches.
    		int col = sponsorCursor.getColumnIndex("logo_path");
            String logoPath = sponsorCursor.getString(col);
            sponsorLogoUri = Uri.parse(logoPath);
            // Check that URI is in Fresco cache; if it is, then we will use it
            // otherwise just continue through cursor
            if (Utils.isUriInFrescoCache(sponsorLogoUri)){
            	// Returns without advancing, so the caller can read the same row.
            	return sponsorLogoUri;
            }
		
    		sponsorCursor.moveToNext();    		
    	}
    	
    	// If run through whole cursor and couldn't find valid logo
        return null;
    }
    

    /****************************************
     *    Loader Callback Implementations	*
     *                                      *
     ***************************************/
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
   
        SharedPreferences appSharedPrefs = getSharedPreferences(
                DraraVan.getSP(), Activity.MODE_PRIVATE);
        // Defaults to 0 when no fair id is stored. Both queries then use that id.
        int currentFairID = appSharedPrefs.getInt("selectedFairID", 0);
    	CursorLoader loader = null;
    	
    	switch(id){
    	
    		case FAIRS_LOADER_ID:
                // Query for the active fair; this should return no more than 1
                String[] fairsProjection = {"splash_screen_override", "local_splash_screens_downloaded",
                		"local_splash_screen_background_path", "local_splash_screen_text_path",
                		"local_sponsor_splash_screen_background_path", "local_sponsor_splash_screen_text_path"};
                String fairsSelectionClause = "";
                Log.d(TAG+"onCreate", "Querying fairs for active fair=" + Integer.toString(currentFairID));

                // Selects the fair by appending its id to the uri, so the selection clause stays
                // empty.
                Uri fairsReturnUri = ContentUris.withAppendedId(Server.Fairs.CONTENT_URI, currentFairID);
                loader = new CursorLoader(this, fairsReturnUri, 
                        fairsProjection, fairsSelectionClause, null, null);
                break;
    			
    		case COMPANIES_LOADER_ID:
    	        String[] companiesProjection = {"logo_path", "name"};
    	        String companiesSelectionClause = "fair_id = ? AND is_active = ? AND is_sponsor = ?";
    	        // Sponsors are returned in random order
    	        String companiesSortOrder = "RANDOM()";
    	        String[] companiesSelectionArgs = {Integer.toString(currentFairID), "true", "true"}; // get co's of active fair only
    	        loader = new CursorLoader(this, Server.Companies.CONTENT_URI, companiesProjection, companiesSelectionClause,
    	        								companiesSelectionArgs, companiesSortOrder);
    	        
    	        break;
    	}
    	return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	
    	switch (loader.getId()){
    	
    		case FAIRS_LOADER_ID:
    			
    			loadFairData(cursor);
    			// Sponsors that loaded before this fair row are handed in again, now with its overrides.
    			getSupportLoaderManager().initLoader(COMPANIES_LOADER_ID, null, this);
    			
    			break;
    		case COMPANIES_LOADER_ID:
    			
    			displaySplashScreenOverrides(cursor);
    			
    			break;
    	
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
}
