/*
 * Defines the names an app and its content provider share. Each nested class describes one table:
 * its content URI under a single authority, the directory and single-row MIME types, a default
 * ORDER BY fragment, its column name strings and the zero-based cursor position of each column.
 * Callers put the URI and name strings into ContentResolver queries and then read values back with
 * the *_COLUMN positions. Those positions match a cursor only when its columns come back in the
 * order listed here, for example with a full projection. The outer class also holds
 * SharedPreferences keys for last-update dates and an enum of data kinds, and has no methods or
 * instance state.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only static constants and nested classes. Its public no-argument constructor creates an
 * object with no fields.
 */
public class Server {
	
	/**
	 * Strings used to write and read dates of last updates for different tables from SharedPreferences
	 */
	protected static final String SP_COMPANY_STRING = "dateOfLastCompanyUpdate";
	/**
	 * Each key is the exact name of a SharedPreferences entry. If a string is renamed, the value
	 * already saved under the old name can no longer be read through the new key.
	 */
	protected static final String SP_ANNOUNCEMENT_STRING = "dateOfLastAnnouncementUpdate";
	protected static final String SP_EVENT_STRING = "dateOfLastEventUpdate";
	protected static final String SP_MAP_STRING = "dateOfLastMapUpdate";
	protected static final String SP_FILTER_STRING = "dateOfLastFilterUpdate";
	protected static final String SP_FIELD_STRING = "dateOfLastFieldUpdate";
	protected static final String SP_FAIR_STRING = "dateOfLastFairUpdate";
	protected static final String SP_TIP_STRING = "dateOfLastTipUpdate";
	protected static final String SP_MOBILE_APP_STRING = "dateOfLastMobileAppUpdate";
	/**
	 * The underscore and mixed case in this key and the next are part of the stored key name. They
	 * must stay character for character the same for stored dates to be found.
	 */
	protected static final String SP_TITLE_OVERRIDE_STRING = "dateOfLastTitle_OverrideUpdate";
	protected static final String SP_COLOR_OVERRIDE_STRING = "dateOfLastColor_OverrideUpdate";
	
	
	/**
	 * Enumeration of the different data types
	 */
	protected enum DataType
	{
		/**
		 * There are thirteen constants. The order in which they are declared sets each ordinal(),
		 * so inserting or reordering constants changes ordinal() and compareTo() results for code
		 * that depends on them.
		 */
		COMPANIES,
		ANNOUNCEMENTS,
		MAPS,
		EVENTS,
		FIELDS,
		FILTERS,
		FAIRS,
		TIPS,
		/**
		 * API_LEVEL has no table class or SharedPreferences key in this file. It only lines up
		 * with the field names in ApiLevelFields.
		 */
		API_LEVEL,
		COLOR_OVERRIDES,
		TITLE_OVERRIDES,
		/**
		 * MOBILE_APP and MOBILE_APPS are two separate constants. A switch over DataType treats
		 * them as different cases.
		 */
		MOBILE_APP,
		MOBILE_APPS
	}
	
    public static final String AUTHORITY = "com.draravan.taa_nc.provider";

    /**
     * Unlike the nested table classes, whose constructors are private, the outer class can be
     * instantiated, although an instance carries nothing.
     */
    public Server() {}    

    /**
     * Field names of the API level data
     */
    public static final class ApiLevelFields {
        /**
         * Key names for API-level data. Unlike the table classes, this has no URI, MIME type or
         * column positions, so it describes names only and not a cursor layout.
         */
        public static final String API_LEVEL = "api_level";
        public static final String FAIR_ID = "fair_id";
        public static final String FAIR_REV = "fair_rev";
        public static final String FAIR_REVS = "fair_revs";
        public static final String MIN_API_LEVEL = "min_api_level";
        public static final String MOBILE_APP_REV = "mobile_app_rev";
    }

    /**
     * The mobile apps database table
     */
    public static final class Mobile_Apps implements BaseColumns {
    	public static final String MOBILE_APPS = "mobile_apps";
		/**
		 * Parsed once when the class loads. CONTENT_URI on the next line is the same object, so
		 * either constant can be passed to a resolver.
		 */
		public static final Uri MOBILE_APPS_URI = Uri.parse("content://" + AUTHORITY + "/" + MOBILE_APPS);
		public static final Uri CONTENT_URI = MOBILE_APPS_URI;
		/**
		 * CURSOR_DIR_BASE_TYPE is the platform's "vnd.android.cursor.dir" prefix, which marks a
		 * MIME type for a set of rows. The item constant on the next line uses the
		 * "vnd.android.cursor.item" prefix for one row.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.mobile_apps";
		public static final String CONTENT_MOBILE_APPS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.mobile_apps";
		
        /**
         * Raw SQL ORDER BY text. The column name inside it is written out separately from NAME, so
         * renaming the column means changing both strings.
         */
        public static final String DEFAULT_SORT_ORDER = "name ASC";
        
        public static final String APP_ID = "app_id";
        /**
         * The positions are independent literals, not taken from the names. Each must equal the
         * index at which that column appears in the returned cursor, or getString/getInt reads the
         * wrong column.
         */
        public static final int APP_ID_COLUMN = 1;
        public static final String NAME = "name";
        public static final int NAME_COLUMN = 2;
        public static final String SHORT_NAME = "short_name";
        public static final int SHORT_NAME_COLUMN = 3;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 4;
        public static final String HAS_ACTIVE_FAIRS = "has_active_fairs";
        public static final int HAS_ACTIVE_FAIRS_COLUMN = 5;
        public static final String EMPLOYER_VISIBLE = "employer_visible";
        public static final int EMPLOYER_VISIBLE_COLUMN = 6;
        public static final String MOBILE_APP_REV = "mobile_app_rev";
        public static final int MOBILE_APP_REV_COLUMN = 7;
        public static final String FAIR_LIST_SCREEN_TITLE = "fair_list_screen_title";
        /**
         * This position is 9, and no constant in this class uses 8. Only the declared numbers tell
         * a reader where each column sits.
         */
        public static final int FAIR_LIST_SCREEN_TITLE_COLUMN = 9;

        /**
         * The private constructor stops instantiation. The class acts only as a namespace for
         * constants, and the same pattern is used in every table class below.
         */
        private Mobile_Apps() {}
	}
    
    
    /**
     * The title overrides database table
     */
    public static final class Title_Overrides implements BaseColumns {
    	public static final String TITLE_OVERRIDES = "title_overrides";
		public static final Uri TITLE_OVERRIDES_URI = Uri.parse("content://" + AUTHORITY + "/" + TITLE_OVERRIDES);
		public static final Uri CONTENT_URI = TITLE_OVERRIDES_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.title_overrides";
		public static final String CONTENT_TITLE_OVERRIDES_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.title_overrides";
		
        /**
         * Rows come back ordered by the element column ascending unless the caller passes its own
         * sort order.
         */
        public static final String DEFAULT_SORT_ORDER = "element ASC";
        
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 1;
        public static final String ELEMENT = "element";
        public static final int ELEMENT_COLUMN = 2;
        public static final String VALUE = "value";
        public static final int VALUE_COLUMN = 3;
        /**
         * The android and ios columns sit at positions 4 and 5. The same pair appears in
         * Color_Overrides at the same positions.
         */
        public static final String ANDROID = "android";
        public static final int ANDROID_COLUMN = 4;
        public static final String IOS = "ios";
        public static final int IOS_COLUMN = 5;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 6;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 7;
        public static final String EMPLOYER_VISIBLE = "employer_visible";
        public static final int EMPLOYER_VISIBLE_COLUMN = 8;
        public static final String STUDENT_VISIBLE = "student_visible";
        public static final int STUDENT_VISIBLE_COLUMN = 9;
        /**
         * ID_COLUMN is declared last but has the lowest position. Declaration order here has no
         * bearing on cursor order.
         */
        public static final int ID_COLUMN = 0;

        private Title_Overrides() {}
	}
    
    
    /**
     * The color overrides database table
     */
    public static final class Color_Overrides implements BaseColumns {
    	public static final String COLOR_OVERRIDES = "color_overrides";
		public static final Uri COLOR_OVERRIDES_URI = Uri.parse("content://" + AUTHORITY + "/" + COLOR_OVERRIDES);
		public static final Uri CONTENT_URI = COLOR_OVERRIDES_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.color_overrides";
		public static final String CONTENT_COLOR_OVERRIDES_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.color_overrides";
		
        public static final String DEFAULT_SORT_ORDER = "element ASC";
        
        /**
         * APP_ID has no position constant in this class. Position 1, which most other tables give
         * to app_id, belongs to mobile_app_id here.
         */
        public static final String APP_ID = "app_id";
        public static final String MOBILE_APP_ID = "mobile_app_id";
        public static final int MOBILE_APP_ID_COLUMN = 1;
        public static final String ELEMENT = "element";
        public static final int ELEMENT_COLUMN = 2;
        /**
         * The color value is read from position 3. This file does not fix its format.
         */
        public static final String COLOR = "color";
        public static final int COLOR_COLUMN = 3;
        public static final String ANDROID = "android";
        public static final int ANDROID_COLUMN = 4;
        public static final String IOS = "ios";
        public static final int IOS_COLUMN = 5;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 6;
        public static final int ID_COLUMN = 0;

        private Color_Overrides() {}
	}
    
    
    /**
     * The tips database table
     */
    public static final class Tips implements BaseColumns {
    	public static final String TIPS = "tips";
		public static final Uri TIPS_URI = Uri.parse("content://" + AUTHORITY + "/" + TIPS);
		public static final Uri CONTENT_URI = TIPS_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.tips";
		public static final String CONTENT_TIPS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.tips";
		
        /**
         * Sorts on the sort_order column, whose name is also defined separately as SORT_ORDER
         * below. The two strings have to stay equal.
         */
        public static final String DEFAULT_SORT_ORDER = "sort_order ASC";
        
        public static final String APP_ID = "app_id"; 
        public static final int APP_ID_COLUMN = 1; 
        public static final String SORT_ORDER = "sort_order";
        public static final int SORT_ORDER_COLUMN = 2;
        public static final String TITLE = "title";
        public static final int TITLE_COLUMN = 3;
        /**
         * CONTENT_URL names a column called content_url. It is not related to the provider
         * CONTENT_URI above.
         */
        public static final String CONTENT_URL = "content_url";
        public static final int CONTENT_URL_COLUMN = 4;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 5;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 6;
        public static final String EMPLOYER_VISIBLE = "employer_visible";
        public static final int EMPLOYER_VISIBLE_COLUMN = 7;
        public static final String STUDENT_VISIBLE = "student_visible";
        public static final int STUDENT_VISIBLE_COLUMN = 8;
        public static final int ID_COLUMN = 0;

        private Tips() {}
	}
    
    
    /**
     * The filters database table
     */
    public static final class Filters implements BaseColumns {
    	public static final String FILTERS = "filters";
		public static final Uri FILTERS_URI = Uri.parse("content://" + AUTHORITY + "/" + FILTERS);
		public static final Uri CONTENT_URI = FILTERS_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.filters";
		public static final String CONTENT_FILTERS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.filters";
		
        /**
         * Filters are listed alphabetically by their value column when no sort is given.
         */
        public static final String DEFAULT_SORT_ORDER = "value ASC";
        
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 1;
        public static final String FIELD_NAME = "field_name";
        public static final int FIELD_NAME_COLUMN = 2;
        public static final String VALUE = "value";
        public static final int VALUE_COLUMN = 3;
        /**
         * A filter row carries both parent and is_selected columns, at positions 4 and 6.
         */
        public static final String PARENT = "parent";
        public static final int PARENT_COLUMN = 4;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 5;
        public static final String IS_SELECTED = "is_selected";
        public static final int IS_SELECTED_COLUMN = 6;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 7;

        private Filters() {}
	}
    
    
    /**
     * The fields database table
     */
    public static final class Fields implements BaseColumns {
    	public static final String FIELDS = "fields";
		public static final Uri FIELDS_URI = Uri.parse("content://" + AUTHORITY + "/" + FIELDS);
		public static final Uri CONTENT_URI = FIELDS_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.fields";
		public static final String CONTENT_FIELDS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.fields";
		
        /**
         * Fields are ordered by their sort_order column ascending.
         */
        public static final String DEFAULT_SORT_ORDER = "sort_order ASC"; 
        
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 0;
        public static final String SORT_ORDER = "sort_order";
        public static final int SORT_ORDER_COLUMN = 1;
        public static final String FIELD_NAME = "field_name";
        public static final int FIELD_NAME_COLUMN = 2;
        public static final String DISPLAY_NAME = "display_name";
        public static final int DISPLAY_NAME_COLUMN = 3;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 4;
        /**
         * is_filterable (5) and filters_segment_title (6) are stored on each field row.
         */
        public static final String IS_FILTERABLE = "is_filterable";
        public static final int IS_FILTERABLE_COLUMN = 5;
        public static final String FILTERS_SEGMENT_TITLE = "filters_segment_title";
        public static final int FILTERS_SEGMENT_TITLE_COLUMN = 6;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 7;

        private Fields() {}
	}
    
    
    /**
     * The events database table
     */
    public static final class Events implements BaseColumns {
    	public static final String EVENTS = "events";
		public static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTS);
		public static final Uri CONTENT_URI = EVENTS_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.events";
		public static final String CONTENT_EVENTS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.events";
		
        /**
         * Events come back in start_date ascending order. Whether that order is chronological
         * depends on how start_date values are stored.
         */
        public static final String DEFAULT_SORT_ORDER = "start_date ASC";
        
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 1;
        public static final String NAME = "name";
        public static final int NAME_COLUMN = 2;
        public static final String START_DATE = "start_date";
        public static final int START_DATE_COLUMN = 3;
        public static final String END_DATE = "end_date";
        public static final int END_DATE_COLUMN = 4;
        /**
         * formatted_time is a separate stored column next to start_date and end_date.
         */
        public static final String FORMATTED_TIME = "formatted_time";
        public static final int FORMATTED_TIME_COLUMN = 5;
        public static final String LOCATION = "location";
        public static final int LOCATION_COLUMN = 6;
        public static final String DETAILS = "details";
        public static final int DETAILS_COLUMN = 7;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 8;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 9;
        public static final String EMPLOYER_VISIBLE = "employer_visible";
        public static final int EMPLOYER_VISIBLE_COLUMN = 10;
        public static final String STUDENT_VISIBLE = "student_visible";
        public static final int STUDENT_VISIBLE_COLUMN = 11;
        public static final int ID_COLUMN = 0;

        private Events() {}
	}
    
    
    /**
     * The fairs database table
     */
    public static final class Fairs implements BaseColumns {
    	public static final String FAIRS = "fairs";
    	public static final Uri FAIRS_URI = Uri.parse("content://" + AUTHORITY + "/" + FAIRS);
		public static final Uri CONTENT_URI = FAIRS_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.fairs";
		public static final String CONTENT_FAIRS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.fairs";
		
        /**
         * Descending, so the fair with the latest start_date comes first in a default query.
         */
        public static final String DEFAULT_SORT_ORDER = "start_date DESC";
        
        /**
         * FAIR_ID has a column name but no position in this class. Position 1 is server_id, and
         * app_id is at 2, not 1 as in most other tables.
         */
        public static final String FAIR_ID = "fair_id";
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 2;
        public static final String SERVER_ID = "server_id";
        public static final int SERVER_ID_COLUMN = 1;
        public static final String NAME = "name";
        public static final int NAME_COLUMN = 3;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 4;
        /**
         * A position with no matching name constant. Index 8 is read by number only, between
         * formatted_time at 7 and is_multi_day at 9.
         */
        public static final int CURRENT_FAIR_COLUMN = 8;
        public static final String START_DATE = "start_date";
        public static final int START_DATE_COLUMN = 5;
        public static final String END_DATE = "end_date";
        public static final int END_DATE_COLUMN = 6;
        public static final String FORMATTED_TIME = "formatted_time";
        public static final int FORMATTED_TIME_COLUMN = 7;
        public static final String IS_MULTI_DAY = "is_multi_day";
        public static final int IS_MULTI_DAY_COLUMN = 9;
        public static final String NUM_DAYS = "num_days";
        public static final int NUM_DAYS_COLUMN = 10;
        public static final String IS_STALE = "is_stale";
        public static final int IS_STALE_COLUMN = 11;
        public static final String STALE_MESSAGE = "stale_message";
        public static final int STALE_MESSAGE_COLUMN = 12;
        public static final String SPLASH_SCREEN_OVERRIDE = "splash_screen_override";
        public static final int SPLASH_SCREEN_OVERRIDE_COLUMN = 13;
        public static final String SPLASH_SCREEN_PATH = "splash_screen_path";
        public static final int SPLASH_SCREEN_PATH_COLUMN = 14;
        /**
         * The splash image columns form a block: the server path and update flag at 14 and 15,
         * four local image paths at 16 to 19, and a downloaded flag at 20.
         */
        public static final String SPLASH_SCREEN_NEEDS_UPDATE = "splash_screen_needs_update";
        public static final int SPLASH_SCREEN_NEEDS_UPDATE_COLUMN = 15;
        public static final String LOCAL_SPLASH_SCREEN_BACKGROUND_PATH = "local_splash_screen_background_path";
        public static final int LOCAL_SPLASH_SCREEN_BACKGROUND_PATH_COLUMN = 16;
        public static final String LOCAL_SPLASH_SCREEN_TEXT_PATH = "local_splash_screen_text_path";
        public static final int LOCAL_SPLASH_SCREEN_TEXT_PATH_COLUMN = 17;
        public static final String LOCAL_SPONSOR_SPLASH_SCREEN_BACKGROUND_PATH = "local_sponsor_splash_screen_background_path";
        public static final int LOCAL_SPONSOR_SPLASH_SCREEN_BACKGROUND_PATH_COLUMN = 18;
        public static final String LOCAL_SPONSOR_SPLASH_SCREEN_TEXT_PATH = "local_sponsor_splash_screen_text_path";
        public static final int LOCAL_SPONSOR_SPLASH_SCREEN_TEXT_PATH_COLUMN = 19;
        public static final String LOCAL_SPLASH_SCREENS_DOWNLOADED = "local_splash_screens_downloaded";
        public static final int LOCAL_SPLASH_SCREENS_DOWNLOADED_COLUMN = 20;
        public static final String EMPLOYER_VISIBLE = "employer_visible";
        public static final int EMPLOYER_VISIBLE_COLUMN = 21;
        public static final String MOBILE_APP_ID = "mobile_app_id";
        public static final int MOBILE_APP_ID_COLUMN = 22;
        /**
         * employer_locked and employer_lockcode sit at positions 23 and 24.
         */
        public static final String EMPLOYER_LOCKED = "employer_locked";
        public static final int EMPLOYER_LOCKED_COLUMN = 23;
        public static final String EMPLOYER_LOCKCODE = "employer_lockcode";
        public static final int EMPLOYER_LOCKCODE_COLUMN = 24;
        public static final String TWITTER_ENABLED = "twitter_enabled";
        public static final int TWITTER_ENABLED_COLUMN = 25;
        public static final String TWITTER_GENERIC_SEARCH_STRING = "twitter_generic_search_string";
        public static final int TWITTER_GENERIC_SEARCH_STRING_COLUMN = 26;
        public static final String SHOW_LOGOS_IN_LIST = "show_logos_in_list";
        public static final int SHOW_LOGOS_IN_LIST_COLUMN = 27;
        public static final String SHOW_LOGOS_ON_SPLASH_SCREEN = "show_logos_on_splash_screen";
        public static final int SHOW_LOGOS_ON_SPLASH_SCREEN_COLUMN = 28;
        public static final String LOCATION = "location";
        public static final int LOCATION_COLUMN = 29;
        public static final String ORG_NAME = "org_name";
        public static final int ORG_NAME_COLUMN = 30;
        public static final String DESCRIPTION = "description";
        public static final int DESCRIPTION_COLUMN = 31;
        public static final String ADDRESS = "address";
        public static final int ADDRESS_COLUMN = 32;
        public static final String CONTACT = "contact";
        public static final int CONTACT_COLUMN = 33;
        public static final String SURVEY_LINK = "survey_link";
        public static final int SURVEY_LINK_COLUMN = 34;
        public static final String SHOW_BANNER_ADS_IN_LIST = "show_banner_ads_in_list";
        public static final int SHOW_BANNER_ADS_IN_LIST_COLUMN = 35;
        public static final int ID_COLUMN = 0;

        private Fairs() {}
	}
    
    
    /**
     * The maps database table
     */
    public static final class Maps implements BaseColumns {
    	public static final String MAPS = "maps";
		public static final Uri MAPS_URI = Uri.parse("content://" + AUTHORITY + "/" + MAPS);
		public static final Uri CONTENT_URI = MAPS_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.maps";
		public static final String CONTENT_MAPS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.maps";
		
        public static final String DEFAULT_SORT_ORDER = "sort_order ASC";
        
        public static final String NAME = "name";
        public static final int NAME_COLUMN = 1;
        public static final String MAP_PATH = "map_path";
        public static final int MAP_PATH_COLUMN = 2;
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 3;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 4;
        /**
         * The SQL column name is the string value, server_logo_path, not the constant's name.
         * Projections and selections built with LOCAL_MAP_PATH refer to that column.
         */
        public static final String LOCAL_MAP_PATH = "server_logo_path";
        public static final int LOCAL_MAP_PATH_COLUMN = 5;
        /**
         * Likewise, MAP_NEEDS_UPDATE stands for the column logo_needs_update, the same name that
         * Companies.LOGO_NEEDS_UPDATE uses in the companies table.
         */
        public static final String MAP_NEEDS_UPDATE = "logo_needs_update";
        public static final int MAP_NEEDS_UPDATE_COLUMN = 6;
        public static final String UPDATED_AT = "updated_at";
        public static final int UPDATED_AT_COLUMN = 7;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 8;
        /**
         * Four bound coordinates are stored in positions 9 to 12 in the order x1, y1, x2, y2.
         */
        public static final String BOUND_X1 = "bound_x1";
        public static final int BOUND_X1_COLUMN = 9;
        public static final String BOUND_Y1 = "bound_y1";
        public static final int BOUND_Y1_COLUMN = 10;
        public static final String BOUND_X2 = "bound_x2";
        public static final int BOUND_X2_COLUMN = 11;
        public static final String BOUND_Y2 = "bound_y2";
        public static final int BOUND_Y2_COLUMN = 12;
        public static final String SORT_ORDER = "sort_order";
        public static final int SORT_ORDER_COLUMN = 13;
        public static final int ID_COLUMN = 0;

        private Maps() {}
	}
    
    
    
    /**
     * The announcements database table
     */
    public static final class Announcements implements BaseColumns {
    	public static final String ANNOUNCEMENTS = "announcements";
		public static final Uri ANNOUNCEMENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + ANNOUNCEMENTS);
		public static final Uri CONTENT_URI = ANNOUNCEMENTS_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.announcements";
		public static final String CONTENT_ANNOUNCEMENTS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.announcements";
		
        /**
         * Newest first by updated_at. The readable text form is kept in the separate
         * updated_at_string column.
         */
        public static final String DEFAULT_SORT_ORDER = "updated_at DESC";
        
        public static final String MESSAGE = "message";
        public static final int MESSAGE_COLUMN = 1;
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 5;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 2;
        public static final String UPDATED_AT = "updated_at";
        public static final int UPDATED_AT_COLUMN = 3;
        public static final String UPDATED_AT_STRING = "updated_at_string";
        public static final int UPDATED_AT_STRING_COLUMN = 4;
        /**
         * has_been_viewed at position 6 is a per-row column in the announcements table.
         */
        public static final String HAS_BEEN_VIEWED = "has_been_viewed";
        public static final int HAS_BEEN_VIEWED_COLUMN = 6;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 7;
        public static final String EMPLOYER_VISIBLE = "employer_visible";
        public static final int EMPLOYER_VISIBLE_COLUMN = 8;
        public static final String STUDENT_VISIBLE = "student_visible";
        public static final int STUDENT_VISIBLE_COLUMN = 9;
        public static final int ID_COLUMN = 0;

        private Announcements() {}
	}

    
    /**
     * The companies database table
     */
    public static final class Companies implements BaseColumns {
    	public static final String COMPANIES = "companies";
		public static final Uri COMPANIES_URI = Uri.parse("content://" + AUTHORITY + "/" + COMPANIES);
		public static final Uri CONTENT_URI = COMPANIES_URI;
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.draravan.cfpapp.companies";
		/**
		 * The item MIME constant is named CONTENT_COMPANY_TYPE (singular), unlike the
		 * CONTENT_<TABLE>_TYPE naming of the other classes.
		 */
		public static final String CONTENT_COMPANY_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.draravan.cfpapp.companies";
		
        /**
         * COLLATE NOCASE makes SQLite compare ASCII letters without regard to case, so "acme" and
         * "Acme" sort together instead of all capitals coming before all lowercase.
         */
        public static final String DEFAULT_SORT_ORDER = "name COLLATE NOCASE ASC";
        
        /**
         * Declared apart from its position, which is DAY_ATTENDING_COLUMN = 28 further down.
         */
        public static final String DAY_ATTENDING = "day_attending";
        
        public static final String NAME = "name";
        public static final int NAME_COLUMN = 1;
        public static final String WEBSITE = "website";
        public static final int WEBSITE_COLUMN = 4;
        public static final String BOOTH_NUMBER = "booth_number";
        public static final int BOOTH_NUMBER_COLUMN = 3;
        /**
         * The column names are the short strings x1 and y1, read from positions 9 and 10.
         */
        public static final String BOOTH_X1 = "x1";
        public static final int BOOTH_X1_COLUMN = 9;
        public static final String BOOTH_Y1 = "y1";
        public static final int BOOTH_Y1_COLUMN = 10;
        /**
         * logo_path (5) is kept alongside local_logo_path (13) and the logo_needs_update flag
         * (14), so each row stores both a remote and a local path.
         */
        public static final String LOGO_PATH = "logo_path";
        public static final int LOGO_PATH_COLUMN = 5;
        public static final String MAJORS = "majors";
        public static final int MAJORS_COLUMN = 7;
        public static final String INDUSTRIES = "industries";
        public static final int INDUSTRIES_COLUMN = 6;
        public static final String JOBS = "jobs";
        public static final int JOBS_COLUMN = 8;
        public static final int ID_COLUMN = 0;
        public static final String DESCRIPTION = "description";
        public static final int DESCRIPTION_COLUMN = 2;
        public static final String IS_ACTIVE = "is_active";
        public static final int IS_ACTIVE_COLUMN = 11;
		public static final String DEGREE_LEVELS = "degree_levels";
		public static final int DEGREE_LEVELS_COLUMN = 15;
		/**
		 * is_favorite (12), is_visited (26) and notes (27) are columns stored on the company row
		 * itself.
		 */
		public static final String IS_FAVORITE = "is_favorite";
		public static final int IS_FAVORITE_COLUMN = 12;
		public static final String LOCAL_LOGO_PATH = "local_logo_path";
		public static final int LOCAL_LOGO_PATH_COLUMN = 13;
		public static final String LOGO_NEEDS_UPDATE = "logo_needs_update";
		public static final int LOGO_NEEDS_UPDATE_COLUMN = 14;
		public static final String POSITION_TYPES = "position_types";
		public static final int POSITION_TYPES_COLUMN = 16;
		public static final String WORK_AUTHORIZATIONS = "work_authorizations";
		public static final int WORK_AUTHORIZATIONS_COLUMN = 17;
		public static final String IS_VISITED = "is_visited";
		public static final int IS_VISITED_COLUMN = 26;
		public static final String NOTES = "notes";
		public static final int NOTES_COLUMN = 27;
		public static final int DAY_ATTENDING_COLUMN = 28;
		public static final String MAP_APP_ID = "map_app_id";
		public static final int MAP_APP_ID_COLUMN = 29;
		/**
		 * The banner ad columns occupy positions 30 to 33, the end of the cursor.
		 */
		public static final String BANNER_AD_NEEDS_UPDATE = "banner_ad_needs_update";
		public static final int BANNER_AD_NEEDS_UPDATE_COLUMN = 30;
		public static final String BANNER_AD_BACKGROUND_COLOR = "banner_ad_background_color";
		public static final int BANNER_AD_BACKGROUND_COLOR_COLUMN = 31;
		public static final String BANNER_AD_IMAGE_URL = "banner_ad_image_url";
		public static final int BANNER_AD_IMAGE_URL_COLUMN = 32;
		public static final String SHOW_BANNER_AD = "show_banner_ad";
		public static final int SHOW_BANNER_AD_COLUMN = 33;
		
		/**
		 * Five generic columns, field_1 to field_5, fill positions 18 to 22 with no gaps.
		 */
		public static final String FIELD_1 = "field_1";
		public static final int FIELD_1_COLUMN = 18;
		public static final String FIELD_2 = "field_2";
		public static final int FIELD_2_COLUMN = 19;
		public static final String FIELD_3 = "field_3";
		public static final int FIELD_3_COLUMN = 20;
		public static final String FIELD_4 = "field_4";
		public static final int FIELD_4_COLUMN = 21;
		public static final String FIELD_5 = "field_5";
		public static final int FIELD_5_COLUMN = 22;
        public static final String FAIR_ID = "fair_id";
        public static final int FAIR_ID_COLUMN = 24;
        /**
         * is_sponsor, fair_id and app_id follow at 23, 24 and 25, so app_id is near the end here,
         * unlike the tables that put it at 1.
         */
        public static final String IS_SPONSOR = "is_sponsor";
        public static final int IS_SPONSOR_COLUMN = 23;
        public static final String APP_ID = "app_id";
        public static final int APP_ID_COLUMN = 25;

        private Companies() {}
	}

}
