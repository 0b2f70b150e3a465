/*
 * Serves a local SQLite database of server data tables (companies, announcements, maps, fairs,
 * events, fields, tips, filters, color and title overrides, mobile apps) through a
 * ContentProvider. It also coordinates the ServerDataRetrieverTask instances that are handed that
 * database. Every provider call resolves its URI to a match code and then works on the single
 * table that code names: a collection URI covers many rows, and a '/#' URI is pinned to one _id.
 * The nested helper builds the schema for a new file and migrates older files by version, and the
 * static database handle opened in init is the one each task receives. getData snapshots the
 * selected app and fair settings from shared preferences, then either starts a task or pushes the
 * snapshot onto a stack that runNextUpdate drains one entry per call.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;

import java.util.Stack;

/**
 * Table access mostly goes through the static mDb, so provider calls and every retriever task in
 * the process share one database object; init opens it before its own getData call so the first
 * task receives an open handle.
 */
public class ServerContentProvider extends ContentProvider {

	/**
	 * File name handed to SQLiteOpenHelper. The table name constants below are used both inside
	 * SQL text and as URI path segments registered with the matcher, so renaming one changes both
	 * the schema and the public URIs.
	 */
	public static final String DATABASE_NAME = "server_data.db";
	public static final String COMPANY_TABLE_NAME = "companies";
    public static final String ANNOUNCEMENT_TABLE_NAME = "announcements";
    public static final String MAP_TABLE_NAME = "maps";
    public static final String FAIR_TABLE_NAME = "fairs";
    public static final String EVENT_TABLE_NAME = "events";
    public static final String FIELD_TABLE_NAME = "fields";
    public static final String TIP_TABLE_NAME = "tips";
    public static final String FILTER_TABLE_NAME = "filters";
    public static final String COLOR_OVERRIDE_TABLE_NAME = "color_overrides";
    public static final String TITLE_OVERRIDE_TABLE_NAME = "title_overrides";
    public static final String MOBILE_APP_TABLE_NAME = "mobile_apps";
    public static final String SERVER_DATA = "server_data";
    /**
     * Name of a preference file separate from DraraVan.getSP(); it holds the first-use flag
     * written in init and the per-table version strings that onUpgrade overwrites.
     */
    protected static final String MY_DB = "my_db";
	/**
	 * Passed to SQLiteOpenHelper; when a stored file has a lower version, onUpgrade runs on the
	 * next open with that stored value as oldVersion. Each raise needs a matching case in
	 * onUpgrade's switch, otherwise the stored version lands in the default branch, which only
	 * logs an error.
	 */
	static final int DATABASE_VERSION = 46;             // update this when adding or removing table columns
    /**
     * A stored version at or below this value skips the stepwise migration entirely: onUpgrade
     * drops and recreates every table and then treats the file as current.
     */
    static final int DATABASE_PURGE_VERSION = 36;
    static final int API_LEVEL = 7;

	/**
	 * Match codes returned by sUriMatcher: each table has an odd code for its collection URI and
	 * the next even code for its single-row '/#' URI, e.g. companies maps to 1 and companies/7
	 * maps to 2.
	 */
	private static final int COMPANIES = 1;
	private static final int COMPANY_ID = 2;
    private static final int ANNOUNCEMENTS = 3;
    private static final int ANNOUNCEMENT_ID = 4;
    private static final int MAPS = 5;
    private static final int MAP_ID = 6;
    private static final int FAIRS = 7;
    private static final int FAIR_ID = 8;
    private static final int EVENTS = 9;
    private static final int EVENT_ID = 10;
    private static final int FIELDS = 11;
    private static final int FIELD_ID = 12;
    private static final int TIPS = 13;
    private static final int TIP_ID = 14;
    private static final int FILTERS = 15;
    private static final int FILTER_ID = 16;
    private static final int COLOR_OVERRIDES = 17;
    private static final int COLOR_OVERRIDE_ID = 18;
    private static final int TITLE_OVERRIDES = 19;
    private static final int TITLE_OVERRIDE_ID = 20;
    private static final int MOBILE_APPS = 21;
    private static final int MOBILE_APP_ID = 22;

	/**
	 * Instance helper; insert and update call its getWritableDatabase, which SQLiteOpenHelper
	 * answers with the database it already holds open rather than opening a second one.
	 */
	private ServerDbHelper mOpenDbHelper;           // local handle to the database

    /**
     * Static so the static getData and runNextUpdate can hand it to tasks; it stays null until a
     * provider instance has run init.
     */
    private static SQLiteDatabase mDb;              // shared throughout the application
    /**
     * A Stack, so queued snapshots run newest first: if snapshots A then B are pushed while a task
     * runs, runNextUpdate pops B before A. Requests are not merged, so each queued call adds one
     * entry even when its settings match an earlier one.
     */
    private static Stack<SpDataStore> updateQueue;  // updates waiting while a task is running
    /**
     * getData starts a new task only when this is null or FINISHED; a PENDING or RUNNING task
     * makes the request go onto updateQueue instead.
     */
    private static ServerDataRetrieverTask mDataRetrieverTask;         // the current retriever task
	private static UriMatcher sUriMatcher;          // Tells which table the calling function is trying to call (based on the URI, which case to run)
    private static final String TAG = "ServerContentProvider-";

    // Map each table URI to its match code
    static {
		// NO_MATCH makes match return -1 for any URI not registered below, which reaches the
		// default branch of each switch and throws IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        String authority = Server.AUTHORITY;

		sUriMatcher.addURI(authority, COMPANY_TABLE_NAME, COMPANIES);
		// '#' matches only a numeric segment, so companies/abc is not COMPANY_ID; this guarantee
		// is what lets the id branches parse the last segment as a long.
		sUriMatcher.addURI(authority, COMPANY_TABLE_NAME + "/#", COMPANY_ID);
        sUriMatcher.addURI(authority, ANNOUNCEMENT_TABLE_NAME, ANNOUNCEMENTS);
        sUriMatcher.addURI(authority, ANNOUNCEMENT_TABLE_NAME + "/#", ANNOUNCEMENT_ID);
        sUriMatcher.addURI(authority, MAP_TABLE_NAME, MAPS);
        sUriMatcher.addURI(authority, MAP_TABLE_NAME + "/#", MAP_ID);
        sUriMatcher.addURI(authority, FAIR_TABLE_NAME, FAIRS);
        sUriMatcher.addURI(authority, FAIR_TABLE_NAME + "/#", FAIR_ID);
        sUriMatcher.addURI(authority, EVENT_TABLE_NAME, EVENTS);
        sUriMatcher.addURI(authority, EVENT_TABLE_NAME + "/#", EVENT_ID);
        sUriMatcher.addURI(authority, FIELD_TABLE_NAME, FIELDS);
        sUriMatcher.addURI(authority, FIELD_TABLE_NAME + "/#", FIELD_ID);
        sUriMatcher.addURI(authority, TIP_TABLE_NAME, TIPS);
        sUriMatcher.addURI(authority, TIP_TABLE_NAME + "/#", TIP_ID);
        sUriMatcher.addURI(authority, FILTER_TABLE_NAME, FILTERS);
        sUriMatcher.addURI(authority, FILTER_TABLE_NAME + "/#", FILTER_ID);
        sUriMatcher.addURI(authority, COLOR_OVERRIDE_TABLE_NAME, COLOR_OVERRIDES);
        sUriMatcher.addURI(authority, COLOR_OVERRIDE_TABLE_NAME + "/#", COLOR_OVERRIDE_ID);
        sUriMatcher.addURI(authority, TITLE_OVERRIDE_TABLE_NAME, TITLE_OVERRIDES);
        sUriMatcher.addURI(authority, TITLE_OVERRIDE_TABLE_NAME + "/#", TITLE_OVERRIDE_ID);
        sUriMatcher.addURI(authority, MOBILE_APP_TABLE_NAME, MOBILE_APPS);
        sUriMatcher.addURI(authority, MOBILE_APP_TABLE_NAME + "/#", MOBILE_APP_ID);

        // The queue is created once per process together with the matcher, so it outlives any
        // single provider instance and any single task.
        updateQueue = new Stack<SpDataStore>();
	}

	// Starts a retriever task, or queues the update if one is already running.
	// Pass null as the context to use the application context.
	public static boolean getData(boolean force_update, Context aContext) {
        // Stays false on the queueing path, so the return value is true only when a task was
        // started by this call.
        boolean taskStarting = false;
        Context context = (aContext != null) ? aContext : DraraVan.getAppContext();

		// Start a task if we don't have one
        SpDataStore asyncStructure = storeData(context);
        // The flag is stored on the snapshot as well as passed to the task, so a queued request
        // keeps its own force value when runNextUpdate starts it later.
        asyncStructure.forceUpdate = force_update;
		// An AsyncTask object can execute only once, so a finished task is replaced by a new
		// object rather than run again; a null field covers the first call in the process.
		if ((mDataRetrieverTask == null) || (mDataRetrieverTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // The task gets mDb as it is at this moment, together with the snapshot just built
            // from preferences.
            mDataRetrieverTask = new ServerDataRetrieverTask(context, mDb, asyncStructure, force_update);
            mDataRetrieverTask.execute();
            taskStarting = true;
        }
        // If a task is currently running, just add this call into the queue
        else {
            // Size plus one is the depth after the push below, so the first request queued behind
            // a running task logs 1.
            int queueSize = updateQueue.size() + 1;
            Log.d(TAG, "Queueing update: " + queueSize);
            updateQueue.push(asyncStructure);
        }
        return taskStarting;
	}

    // Snapshot of the selected app and fair settings and their server paths
    private static SpDataStore storeData(Context context) {
        // Each call builds a fresh object, so preference changes made after this call do not alter
        // snapshots already queued.
        SpDataStore asyncStructure = new SpDataStore();

        // Reads the main preference file, not MY_DB; absent keys fall back to false, 0 or an empty
        // string, so a device with nothing selected yields ids of 0 and empty names and paths.
        SharedPreferences sp = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        asyncStructure.appSelected = sp.getBoolean("appSelected", false);
        asyncStructure.selectedAppId = sp.getInt("selectedAppID", 0);
        asyncStructure.selectedAppShortName = sp.getString("selectedAppShortName", "");
        asyncStructure.fairSelected = sp.getBoolean("fairSelected", false);
        asyncStructure.selectedFairId = sp.getInt("selectedFairID", 0);
        asyncStructure.selectedFairPath = sp.getString("selectedFairPath", "");
        // The revision key is suffixed with the short name read just above, so the short name must
        // be read first; for short name 'abc' the key is 'selectedAppRevabc', and with no app
        // selected the plain key 'selectedAppRev' is read. onUpgrade resets these same keys to 0.
        asyncStructure.selectedAppRev = sp.getInt("selectedAppRev" + asyncStructure.selectedAppShortName, 0);
        // Built the same way from the fair path; an empty path reads the plain 'selectedFairRev'
        // key, and the same path also feeds the fair JSON path below.
        asyncStructure.selectedFairRev = sp.getInt("selectedFairRev" + asyncStructure.selectedFairPath, 0);

        // These paths reflect the state ServerPathGen holds at the moment of the call; init sets
        // that state before its own getData call.
        asyncStructure.mobileAppJSONPath = ServerPathGen.getSchoolSubPath(Server.DataType.MOBILE_APP);
        asyncStructure.serverApiJSONPath = ServerPathGen.getSchoolSubPath(Server.DataType.API_LEVEL);
        // The fair path is built from the stored selectedFairPath, so it is formed even when
        // fairSelected is false, using the empty default path.
        asyncStructure.selectedFairJSONPath=ServerPathGen.getFairPath(Server.DataType.FAIRS, asyncStructure.selectedFairPath);
        return asyncStructure;
    }

    // Used to call this task if threads were queued
    public static void runNextUpdate() {
        // Pops at most one snapshot per call; an empty queue makes the call do nothing, and any
        // remaining entries wait for later calls.
        if (updateQueue.size() > 0) {
            SpDataStore asyncStructure = updateQueue.pop();
            Log.d(TAG, "Running update for : " + asyncStructure.selectedAppShortName + asyncStructure.selectedFairPath);
            // The snapshot holds no context, so the application context is used here, and the
            // snapshot's own forceUpdate value is passed back in as the force flag.
            mDataRetrieverTask = new ServerDataRetrieverTask(DraraVan.getAppContext(), mDb, asyncStructure, asyncStructure.forceUpdate);
            mDataRetrieverTask.execute();
        }
    }

	@Override
	public boolean onCreate() {
		// All setup, including opening the database and starting the first task, runs inside init
		// on this call before true is returned.
		init();
		return true;
	}

	private void init() {
		// A null factory makes SQLite use its default cursor type.
		mOpenDbHelper = new ServerDbHelper(getContext(), DATABASE_NAME, null);
		// Opening the writable database here triggers ServerDbHelper.onCreate for a new file or
		// onUpgrade for an older version, so schema work finishes before any query, insert or task
		// can touch the tables.
		mDb = mOpenDbHelper.getWritableDatabase();

        // Determine if this is the first time that we had run this.  Grab the value before it gets updated.
        SharedPreferences sp = getContext().getSharedPreferences(MY_DB, Context.MODE_PRIVATE);
        boolean firstUse = sp.getBoolean("firstUse",true);

        // If this is the first use, make sure we mark that for later use.
        if (firstUse) {
            SharedPreferences.Editor prefsEditor = sp.edit();
            prefsEditor.putBoolean("firstUse", false);
            // commit writes synchronously, so the false flag is stored before init continues and a
            // later read in this process already sees false.
            prefsEditor.commit();
        }

        // Must come before the getData call at the end of init, because storeData builds its JSON
        // paths through ServerPathGen.
        ServerPathGen.initialize(getContext());

        // Employer builds restore the school sub path from the previously selected app's short
        // name; when no app is selected the sub path stays as initialize left it.
        if (BuildConfig.EMPLOYER_APP) {
            sp = getContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
            boolean appSelected = sp.getBoolean("appSelected", false);
            if (appSelected) {
                String schoolSubPath = sp.getString("selectedAppShortName", "");
                ServerPathGen.setSchoolSubPath(schoolSubPath);
            }
        }

		// Run an update task every time the provider starts
        getData(true, getContext());
	}

    /**
     * Inserts three company rows through one reused ContentValues object, so each row keeps every
     * earlier key unless it is overwritten. The first row has no is_favorite key, so that column
     * is NULL for it; the second adds is_favorite 'false'; the third keeps that and changes
     * is_active to 'false'. The rows go through mDb directly, so no change notification is sent.
     */
    private void insertCompanyTestData() {
        // Insert fake data
        ContentValues newCon = new ContentValues();

        newCon.put("name", "Acme 1 Fav");
        newCon.put("description", "Commnunications Company");
        newCon.put("booth_number", "");
        newCon.put("website", "http://wwww.acme.example");
        newCon.put("local_logo_path", "@drawable/harrislogo");
        newCon.put("industries", "Defense; Engineering - Aeronautical; Engineering - Computer; Engineering - Electrical; Engineering - Industrial; Engineering - Mechanical; Government - Federal; Government - Military; Technology - Hardware; Technology - Software; Telecommunications; Engineering - Manufacturing");
        newCon.put("majors", "Computer Engineering; Computer Science; Information Systems; Electrical Engineering; Mechanical Engineering; Software Engineering; Systems Engineering; General Engineering");
        newCon.put("jobs", "Software Engineer; Electrical Engineer; Systems Integration & Test Engineer; Manufacturing Engineer; Mechanical Engineer");
        newCon.put("is_active", "true");

        // Written straight to the table, so verifyCompanyValues is not applied and the columns not
        // put here stay NULL.
        mDb.insert(COMPANY_TABLE_NAME, null, newCon);

        newCon.put("name", "Acme Test 2 Not Fav");
        newCon.put("is_favorite", "false");
        mDb.insert(COMPANY_TABLE_NAME, null, newCon);

        newCon.put("name", "Acme Test 3 Not Active");
        newCon.put("is_active", "false");
        mDb.insert(COMPANY_TABLE_NAME, null, newCon);
    }

    /**
     * Five mobile app rows built with the same reuse pattern: the second row inherits is_active,
     * has_active_fairs and employer_visible 'true' from the first, and the last three set all
     * three flags explicitly, giving app_id 50 has_active_fairs 'false', app_id 51
     * employer_visible 'false' and app_id 52 is_active 'false'.
     */
    private void insertMobileAppsTestData() {
        ContentValues newCon = new ContentValues();
        newCon.put("name", "Mesa Ridge Institute");
        newCon.put("app_id", 48);
        newCon.put("short_name", "mri_xx");
        newCon.put("is_active", "true");
        newCon.put("has_active_fairs", "true");
        newCon.put("employer_visible", "true");
        mDb.insert(MOBILE_APP_TABLE_NAME, null, newCon);

        newCon.put("name", "Lakeview Institute");
        newCon.put("app_id", 49);
        newCon.put("short_name", "lvi_xx");
        mDb.insert(MOBILE_APP_TABLE_NAME, null, newCon);

        newCon.put("name", "No Fairs University");
        newCon.put("app_id", 50);
        newCon.put("short_name", "smp_xx");
        newCon.put("is_active", "true");
        newCon.put("has_active_fairs", "false");
        newCon.put("employer_visible", "true");
        mDb.insert(MOBILE_APP_TABLE_NAME, null, newCon);

        newCon.put("name", "Invisible University");
        newCon.put("app_id", 51);
        // The same short_name is stored for app_id 50, 51 and 52; the table has no uniqueness
        // constraint, so these become three separate rows.
        newCon.put("short_name", "smp_xx");
        newCon.put("is_active", "true");
        newCon.put("has_active_fairs", "true");
        newCon.put("employer_visible", "false");
        mDb.insert(MOBILE_APP_TABLE_NAME, null, newCon);

        newCon.put("name", "Inactive University");
        newCon.put("app_id", 52);
        newCon.put("short_name", "smp_xx");
        newCon.put("is_active", "false");
        newCon.put("has_active_fairs", "true");
        newCon.put("employer_visible", "true");
        mDb.insert(MOBILE_APP_TABLE_NAME, null, newCon);
    }

    /**
     * Two announcement rows; the second inherits is_active 'true' from the first and overrides
     * message, updated_at, updated_at_string, has_been_viewed and app_id.
     */
    private void insertAnnouncementTestData() {
        // Inserting testing records
        ContentValues newCon = new ContentValues();

        newCon.put("message", "Test 2 Announcement");
        newCon.put("is_active", "true");
        newCon.put("updated_at",  1357084800000.0);
        newCon.put("updated_at_string", "Jan 02");
        newCon.put("has_been_viewed", "true");
        newCon.put("app_id", 2);

        mDb.insert(ANNOUNCEMENT_TABLE_NAME, null, newCon);

        newCon.put("message", "Test 1 Announcement");
        newCon.put("updated_at",  13569984000000.0);
        newCon.put("updated_at_string", "Jan 01");
        newCon.put("has_been_viewed", "false");
        newCon.put("app_id", 1);
        mDb.insert(ANNOUNCEMENT_TABLE_NAME, null, newCon);
    }

    /**
     * Two map rows; the second overrides all three keys of the first, including an empty map_path.
     */
    private void insertMapsTestData() {
        ContentValues newCon = new ContentValues();

        newCon.put("name", "Main Hall");
        newCon.put("map_path", "https://assets.example/Maps/Layout2.png");
        newCon.put("updated_at",  13570848000000.0);
        mDb.insert(MAP_TABLE_NAME, null, newCon);

        newCon.put("name", "Test 2");
        newCon.put("map_path", "");
        newCon.put("updated_at",  13569984000000.0);
        mDb.insert(MAP_TABLE_NAME, null, newCon);
    }

    /**
     * Each case picks one table, applies that table's default sort when sortOrder is null or
     * empty, and for '/#' URIs narrows the selection to the parsed row id. In every case the
     * cursor's notification URI is the table's collection URI, even for a single-row query, so the
     * cursor is told of changes announced on that URI or on any row URI beneath it.
     */
    @Override
	public Cursor query(Uri uri, String[] projection, String sel,
			String[] selectionArgs, String sortOrder) {
		Cursor c;

        switch (sUriMatcher.match(uri)) {
		case COMPANY_ID:
            // TextUtils.isEmpty treats null and the empty string alike, so either one gets the
            // default order.
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Companies.DEFAULT_SORT_ORDER;
            }

            // parseId reads the last path segment as a long; the '#' pattern already ensured that
            // segment is numeric.
            long compID = ContentUris.parseId(uri);
            // Example: companies/5 with sel 'is_active = ?' queries with '_id = 5 AND (is_active =
            // ?)'. The parentheses keep an OR inside sel from widening past the id restriction,
            // and selectionArgs bind only to placeholders in sel because the id is written into
            // the text.
            String whereCompID = "_id = " + compID;
            if (!TextUtils.isEmpty(sel)) {
                whereCompID += " AND (" + sel + ")";
            }

            c = mDb.query(COMPANY_TABLE_NAME, projection, whereCompID, selectionArgs, null, null, sortOrder);
            // The collection URI is registered rather than companies/N, so a notifyChange on
            // companies or on any companies/N row reaches this cursor.
            c.setNotificationUri(getContext().getContentResolver(), Server.Companies.CONTENT_URI);
            break;

        case COMPANIES:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Companies.DEFAULT_SORT_ORDER;
            }

            // The collection case passes sel and selectionArgs through unchanged, so a null sel
            // returns every row in the table.
            c = mDb.query(COMPANY_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Companies.CONTENT_URI);
            break;


        case ANNOUNCEMENT_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Announcements.DEFAULT_SORT_ORDER;
            }

            long announcementID = ContentUris.parseId(uri);
            // Same pattern for announcements: announcements/4 with no sel queries with '_id = 4'
            // and the announcements default order.
            String whereAnnoID = "_id = " + announcementID;
            if (!TextUtils.isEmpty(sel)) {
                whereAnnoID += " AND (" + sel + ")";
            }

            c = mDb.query(ANNOUNCEMENT_TABLE_NAME, projection, whereAnnoID, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Announcements.CONTENT_URI);
            break;

        case ANNOUNCEMENTS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Announcements.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(ANNOUNCEMENT_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Announcements.CONTENT_URI);
            break;


        case MAP_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Maps.DEFAULT_SORT_ORDER;
            }

            long mapID = ContentUris.parseId(uri);
            String whereMapID = "_id = " + mapID;
            if (!TextUtils.isEmpty(sel)) {
                whereMapID += " AND (" + sel + ")";
            }

            c = mDb.query(MAP_TABLE_NAME, projection, whereMapID, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Maps.CONTENT_URI);
            break;

        case MAPS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Maps.DEFAULT_SORT_ORDER;
            }

            // With no sel and no sortOrder this returns every map row in the maps default order.
            c = mDb.query(MAP_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Maps.CONTENT_URI);
            break;


        case FAIR_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                // Fairs list the latest start first.
                sortOrder = Server.Fairs.DEFAULT_SORT_ORDER;
            }

            // A fair is addressed here by its local _id, not by the server_id or fair_id columns
            // of the fairs table.
            long fairID = ContentUris.parseId(uri);
            String whereFairID = "_id = " + fairID;
            if (!TextUtils.isEmpty(sel)) {
                whereFairID += " AND (" + sel + ")";
            }

            c = mDb.query(FAIR_TABLE_NAME, projection, whereFairID, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Fairs.CONTENT_URI);
            break;

        case FAIRS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Fairs.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(FAIR_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Fairs.CONTENT_URI);
            break;


        case EVENT_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Events.DEFAULT_SORT_ORDER;
            }

            long eventID = ContentUris.parseId(uri);
            String whereEventID = "_id = " + eventID;
            if (!TextUtils.isEmpty(sel)) {
                whereEventID += " AND (" + sel + ")";
            }

            c = mDb.query(EVENT_TABLE_NAME, projection, whereEventID, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Events.CONTENT_URI);
            break;

        case EVENTS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Events.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(EVENT_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Events.CONTENT_URI);
            break;

        case FIELD_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Fields.DEFAULT_SORT_ORDER;
            }

            long fieldID = ContentUris.parseId(uri);
            String whereFieldID = "_id = " + fieldID;
            if (!TextUtils.isEmpty(sel)) {
                whereFieldID += " AND (" + sel + ")";
            }

            c = mDb.query(FIELD_TABLE_NAME, projection, whereFieldID, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Fields.CONTENT_URI);
            break;

        case FIELDS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Fields.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(FIELD_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Fields.CONTENT_URI);
            break;

        case TIP_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Tips.DEFAULT_SORT_ORDER;
            }

            long tipID = ContentUris.parseId(uri);
            String whereTipID = "_id = " + tipID;
            if (!TextUtils.isEmpty(sel)) {
                whereTipID += " AND (" + sel + ")";
            }

            c = mDb.query(TIP_TABLE_NAME, projection, whereTipID, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Tips.CONTENT_URI);
            break;

        case TIPS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Tips.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(TIP_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Tips.CONTENT_URI);
            break;

        case FILTER_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Filters.DEFAULT_SORT_ORDER;
            }

            long filterID = ContentUris.parseId(uri);
            String whereFilterID = "_id = " + filterID;
            if (!TextUtils.isEmpty(sel)) {
                whereFilterID += " AND (" + sel + ")";
            }

            c = mDb.query(FILTER_TABLE_NAME, projection, whereFilterID, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Filters.CONTENT_URI);
            break;

        case FILTERS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Filters.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(FILTER_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Filters.CONTENT_URI);
            break;
        case COLOR_OVERRIDE_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Color_Overrides.DEFAULT_SORT_ORDER;
            }

            long colorOverrideID = ContentUris.parseId(uri);
            String whereColorOverrideID = "_id = " + colorOverrideID;
            if (!TextUtils.isEmpty(sel)) {
                whereColorOverrideID += " AND (" + sel + ")";
            }

            c = mDb.query(COLOR_OVERRIDE_TABLE_NAME, projection, whereColorOverrideID,
                    selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Color_Overrides.CONTENT_URI);
            break;

        case COLOR_OVERRIDES:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Color_Overrides.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(COLOR_OVERRIDE_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Color_Overrides.CONTENT_URI);
            break;

        case TITLE_OVERRIDE_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Title_Overrides.DEFAULT_SORT_ORDER;
            }

            long titleOverrideID = ContentUris.parseId(uri);
            String whereTitleOverrideID = "_id = " + titleOverrideID;
            if (!TextUtils.isEmpty(sel)) {
                whereTitleOverrideID += " AND (" + sel + ")";
            }

            c = mDb.query(TITLE_OVERRIDE_TABLE_NAME, projection, whereTitleOverrideID,
                    selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Title_Overrides.CONTENT_URI);
            break;

        case TITLE_OVERRIDES:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Title_Overrides.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(TITLE_OVERRIDE_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Title_Overrides.CONTENT_URI);
            break;

        case MOBILE_APP_ID:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Mobile_Apps.DEFAULT_SORT_ORDER;
            }

            long mobileAppID = ContentUris.parseId(uri);
            String whereMobileAppID = "_id = " + mobileAppID;
            if (!TextUtils.isEmpty(sel)) {
                whereMobileAppID += " AND (" + sel + ")";
            }

            c = mDb.query(MOBILE_APP_TABLE_NAME, projection, whereMobileAppID,
                    selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Mobile_Apps.CONTENT_URI);
            break;

        case MOBILE_APPS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = Server.Mobile_Apps.DEFAULT_SORT_ORDER;
            }

            c = mDb.query(MOBILE_APP_TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), Server.Mobile_Apps.CONTENT_URI);
            break;

        // Any URI outside the 22 registered patterns, including an unknown table or a non-numeric
        // id segment, ends here.
        default:
            throw new IllegalArgumentException("unsupported uri: " + uri);
        }

        // c is assigned on every path that does not throw, and SQLiteDatabase.query returns a
        // cursor object even when no rows match, so callers get an empty cursor rather than null.
        return c;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		case COMPANIES:
			type = Server.Companies.CONTENT_TYPE;
			break;
		case COMPANY_ID:
			type = Server.Companies.CONTENT_COMPANY_TYPE;
			break;
        case ANNOUNCEMENTS:
            type = Server.Announcements.CONTENT_TYPE;
            break;
        case ANNOUNCEMENT_ID:
            type = Server.Announcements.CONTENT_ANNOUNCEMENTS_TYPE;
            break;
        case MAPS:
            type = Server.Maps.CONTENT_TYPE;
            break;
        case MAP_ID:
            type = Server.Maps.CONTENT_MAPS_TYPE;
            break;
        case FAIRS:
            type = Server.Fairs.CONTENT_TYPE;
            break;
        case FAIR_ID:
            type = Server.Fairs.CONTENT_FAIRS_TYPE;
            break;
        case EVENTS:
            type = Server.Events.CONTENT_TYPE;
            break;
        case EVENT_ID:
            type = Server.Events.CONTENT_EVENTS_TYPE;
            break;
        case FIELDS:
            type = Server.Fields.CONTENT_TYPE;
            break;
        case FIELD_ID:
            type = Server.Fields.CONTENT_FIELDS_TYPE;
            break;
        case TIPS:
            type = Server.Tips.CONTENT_TYPE;
            break;
        case TIP_ID:
            type = Server.Tips.CONTENT_TIPS_TYPE;
            break;
        case FILTERS:
            type = Server.Filters.CONTENT_TYPE;
            break;
        case FILTER_ID:
            type = Server.Filters.CONTENT_FILTERS_TYPE;
            break;
        case COLOR_OVERRIDES:
            type = Server.Color_Overrides.CONTENT_TYPE;
            break;
        case COLOR_OVERRIDE_ID:
            type = Server.Color_Overrides.CONTENT_COLOR_OVERRIDES_TYPE;
            break;
        case TITLE_OVERRIDES:
            type = Server.Title_Overrides.CONTENT_TYPE;
            break;
        case TITLE_OVERRIDE_ID:
            type = Server.Title_Overrides.CONTENT_TITLE_OVERRIDES_TYPE;
            break;
        case MOBILE_APPS:
            type = Server.Mobile_Apps.CONTENT_TYPE;
            break;
        case MOBILE_APP_ID:
            type = Server.Mobile_Apps.CONTENT_MOBILE_APPS_TYPE;
            break;
        default:
			// Unknown URIs throw rather than returning null, the same way query, insert, delete
			// and update do.
			throw new IllegalArgumentException("Unknown server type: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		// Only the companies collection URI is accepted; companies/N and every other table's URI
		// throw IllegalArgumentException.
		if (sUriMatcher.match(url) != COMPANIES) {
			throw new IllegalArgumentException("Unknown URI " + url);
		}

		ContentValues values;
		if (initialValues != null) {
			// Copying leaves the caller's ContentValues untouched when defaults are added below; a
			// null argument starts from an empty set.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// After this call the values hold at least name, description, booth_number, website,
		// industries, majors, jobs, x1, y1, is_active, is_favorite, local_logo_path and
		// logo_needs_update, so the insert never sees an empty set.
		verifyCompanyValues(values);

		// getWritableDatabase returns the database the helper already holds open, so no second
		// connection is created per insert.
		SQLiteDatabase db = mOpenDbHelper.getWritableDatabase();
		// The table name is passed as the null-column hack.
		long rowId = db.insert(COMPANY_TABLE_NAME,
				COMPANY_TABLE_NAME, values);

		// SQLiteDatabase.insert returns -1 on failure instead of throwing, and AUTOINCREMENT ids
		// start at 1, so any successful insert passes this check. On success the row URI, e.g.
		// companies/12 for row id 12, is both announced and returned.
		if (rowId > 0) {
			Uri companyUri = ContentUris.withAppendedId(
					Server.Companies.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(companyUri, null);
			return companyUri;
		}
		// Reached only when the insert reported failure; the message names the URI the caller
		// passed.
		throw new SQLException("Failed to insert row into " + url);
	}

	/**
	 * Fills a default only for an absent key, so a value the caller supplied, even an explicit
	 * null, is kept. Boolean-like columns get the strings 'true' or 'false', matching the TEXT
	 * columns of the companies table.
	 */
	private void verifyCompanyValues(ContentValues values) {
		// System resources supply the default name from the platform's 'untitled' string without
		// needing the provider's own context.
		Resources r = Resources.getSystem();
		if (!values.containsKey("name")) {
			values.put("name",
					r.getString(android.R.string.untitled));
		}

        if (!values.containsKey("description")) {
            values.put("description",
                    "");
        }

        if (!values.containsKey("booth_number")) {
            values.put("booth_number",
                    "");
        }

        if (!values.containsKey("website")) {
            values.put("website",
                    "");
        }

        if (!values.containsKey("industries")) {
            values.put("industries",
                    "");
        }

        if (!values.containsKey("majors")) {
            values.put("majors",
                    "");
        }

        if (!values.containsKey("jobs")) {
            values.put("jobs",
                    "");
        }

        // x1 and y1 default to empty strings, not 0, since both columns are TEXT.
        if (!values.containsKey("x1")) {
            values.put("x1",
                    "");
        }

        if (!values.containsKey("y1")) {
            values.put("y1",
                    "");
        }

        // New companies default to active and not favourite unless the caller says otherwise.
        if (!values.containsKey("is_active")) {
            values.put("is_active",
                    "true");
        }

        if (!values.containsKey("is_favorite")) {
            values.put("is_favorite",
                    "false");
        }

        if (!values.containsKey("local_logo_path")) {
            values.put("local_logo_path",
                    "");
        }

        if (!values.containsKey("logo_needs_update")) {
            values.put("logo_needs_update",
                    "false");
        }
    }

	/**
	 * Id deletes notify the row URI. Returns the number of rows removed.
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		// Collection cases pass where and whereArgs straight through, so a null where removes
		// every row of that table. Id cases prefix the row id, e.g. fairs/3 with where 'is_active
		// = ?' deletes with '_id=3 AND (is_active = ?)'. Every id case and the maps collection
		// case send a change notification; the other collection cases send none.
		int count;
		switch (sUriMatcher.match(url)) {
        case COMPANIES:
            count =  mDb.delete(COMPANY_TABLE_NAME, where, whereArgs);
            break;
		case COMPANY_ID:
			// For a matched id URI, parseId here and getPathSegments().get(1) in update yield the
			// same id, since these patterns have exactly two segments.
			long compID = ContentUris.parseId(url);
			count = mDb.delete(COMPANY_TABLE_NAME, "_id=" + compID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			// The row URI is announced, which reaches cursors registered on the companies
			// collection URI as well.
			getContext().getContentResolver().notifyChange(url, null);
			break;

        case ANNOUNCEMENTS:
            count =  mDb.delete(ANNOUNCEMENT_TABLE_NAME, where, whereArgs);
            break;
        case ANNOUNCEMENT_ID:
            long announcementID = ContentUris.parseId(url);
            count = mDb.delete(ANNOUNCEMENT_TABLE_NAME, "_id=" + announcementID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case MAPS:
            count =  mDb.delete(MAP_TABLE_NAME, where, whereArgs);
            // The maps collection case notifies on the collection URI itself.
            getContext().getContentResolver().notifyChange(url, null);
            break;
        case MAP_ID:
            long mapID = ContentUris.parseId(url);
            count = mDb.delete(MAP_TABLE_NAME, "_id=" + mapID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case FAIRS:
            count =  mDb.delete(FAIR_TABLE_NAME, where, whereArgs);
            break;
        case FAIR_ID:
            long fairID = ContentUris.parseId(url);
            count = mDb.delete(FAIR_TABLE_NAME, "_id=" + fairID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case EVENTS:
            count =  mDb.delete(EVENT_TABLE_NAME, where, whereArgs);
            break;
        case EVENT_ID:
            long eventID = ContentUris.parseId(url);
            count = mDb.delete(EVENT_TABLE_NAME, "_id=" + eventID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case FIELDS:
            count =  mDb.delete(FIELD_TABLE_NAME, where, whereArgs);
            break;
        case FIELD_ID:
            long fieldID = ContentUris.parseId(url);
            count = mDb.delete(FIELD_TABLE_NAME, "_id=" + fieldID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case TIPS:
            count =  mDb.delete(TIP_TABLE_NAME, where, whereArgs);
            break;
        case TIP_ID:
            long tipID = ContentUris.parseId(url);
            count = mDb.delete(TIP_TABLE_NAME, "_id=" + tipID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case FILTERS:
            count =  mDb.delete(FILTER_TABLE_NAME, where, whereArgs);
            break;
        case FILTER_ID:
            long filterID = ContentUris.parseId(url);
            count = mDb.delete(FILTER_TABLE_NAME, "_id=" + filterID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case COLOR_OVERRIDES:
            count =  mDb.delete(COLOR_OVERRIDE_TABLE_NAME, where, whereArgs);
            break;
        case COLOR_OVERRIDE_ID:
            long colorOverrideID = ContentUris.parseId(url);
            count = mDb.delete(COLOR_OVERRIDE_TABLE_NAME, "_id=" + colorOverrideID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case TITLE_OVERRIDES:
            count =  mDb.delete(TITLE_OVERRIDE_TABLE_NAME, where, whereArgs);
            break;
        case TITLE_OVERRIDE_ID:
            long titleOverrideID = ContentUris.parseId(url);
            count = mDb.delete(TITLE_OVERRIDE_TABLE_NAME, "_id=" + titleOverrideID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

        case MOBILE_APPS:
            count =  mDb.delete(MOBILE_APP_TABLE_NAME, where, whereArgs);
            break;
        case MOBILE_APP_ID:
            long mobileAppID = ContentUris.parseId(url);
            count = mDb.delete(MOBILE_APP_TABLE_NAME, "_id=" + mobileAppID + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;

		default:
			throw new IllegalArgumentException("unknown element: " + url);
		}

		// count is the number of rows SQLite reports removed for the clause that was built; a
		// where that matches nothing gives 0 and no exception.
		return count;
	}

	/**
	 * Returns the number of rows changed.
	 */
	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		// db comes from the helper; the events, fields, tips, filters, color override, title
		// override and mobile app collection cases write through the static mDb instead.
		SQLiteDatabase db = mOpenDbHelper.getWritableDatabase();
		int count;
		// Id cases build '_id=' plus the second path segment, e.g. tips/9 with a null where
		// updates with '_id=9', and with where 'is_active = ?' updates with '_id=9 AND (is_active
		// = ?)'.
		switch (sUriMatcher.match(url)) {
        case COMPANIES:
            count = db.update(COMPANY_TABLE_NAME, values, where, whereArgs);
            break;
		case COMPANY_ID:
			// For companies/9, getPathSegments is [companies, 9], so index 1 is the id string,
			// placed into the clause as text without parsing.
			String compID = url.getPathSegments().get(1);
			count = db.update(COMPANY_TABLE_NAME, values, "_id="
					+ compID
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

        case ANNOUNCEMENTS:
            count = db.update(ANNOUNCEMENT_TABLE_NAME, values, where, whereArgs);
            // The announcements and maps collection cases and the maps id case notify inside the
            // case, and the notifyChange after the switch fires again on the same URI, so these
            // URIs are announced twice per call.
            getContext().getContentResolver().notifyChange(url, null);
            break;
        case ANNOUNCEMENT_ID:
            String announcementID = url.getPathSegments().get(1);
            count = db.update(ANNOUNCEMENT_TABLE_NAME, values, "_id="
                    + announcementID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case MAPS:
            count = db.update(MAP_TABLE_NAME, values, where, whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;
        case MAP_ID:
            String mapID = url.getPathSegments().get(1);
            count = db.update(MAP_TABLE_NAME, values, "_id="
                    + mapID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            getContext().getContentResolver().notifyChange(url, null);
            break;
        case FAIRS:
            count = db.update(FAIR_TABLE_NAME, values, where, whereArgs);
            break;
        case FAIR_ID:
            String fairID = url.getPathSegments().get(1);
            count = db.update(FAIR_TABLE_NAME, values, "_id="
                    + fairID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case EVENTS:
            count = mDb.update(EVENT_TABLE_NAME, values, where, whereArgs);
            break;
        case EVENT_ID:
            String eventID = url.getPathSegments().get(1);
            count = db.update(EVENT_TABLE_NAME, values, "_id=" + eventID +
                            (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case FIELDS:
            count = mDb.update(FIELD_TABLE_NAME, values, where, whereArgs);
            break;
        case FIELD_ID:
            String fieldID = url.getPathSegments().get(1);
            count = db.update(FIELD_TABLE_NAME, values, "_id="
                    + fieldID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case TIPS:
            count = mDb.update(TIP_TABLE_NAME, values, where, whereArgs);
            break;
        case TIP_ID:
            String tipID = url.getPathSegments().get(1);
            count = db.update(TIP_TABLE_NAME, values, "_id="
                    + tipID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case FILTERS:
            count = mDb.update(FILTER_TABLE_NAME, values, where, whereArgs);
            break;
        case FILTER_ID:
            String filterID = url.getPathSegments().get(1);
            count = db.update(FILTER_TABLE_NAME, values, "_id="
                    + filterID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case COLOR_OVERRIDES:
            count = mDb.update(COLOR_OVERRIDE_TABLE_NAME, values, where, whereArgs);
            break;
        case COLOR_OVERRIDE_ID:
            String colorOverrideID = url.getPathSegments().get(1);
            count = db.update(COLOR_OVERRIDE_TABLE_NAME, values, "_id=" + colorOverrideID +
                            (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case TITLE_OVERRIDES:
            count = mDb.update(TITLE_OVERRIDE_TABLE_NAME, values, where, whereArgs);
            break;
        case TITLE_OVERRIDE_ID:
            String titleOverrideID = url.getPathSegments().get(1);
            count = db.update(TITLE_OVERRIDE_TABLE_NAME, values, "_id=" + titleOverrideID +
                            (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        case MOBILE_APPS:
            count = mDb.update(MOBILE_APP_TABLE_NAME, values, where, whereArgs);
            break;
        case MOBILE_APP_ID:
            String mobileAppID = url.getPathSegments().get(1);
            count = db.update(MOBILE_APP_TABLE_NAME, values, "_id=" + mobileAppID +
                            (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}

		// Every matched URI is announced here whether or not any row changed, including when count
		// is 0.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	/**
	 * Wraps SQLiteOpenHelper at DATABASE_VERSION: onCreate builds all eleven tables for a new
	 * file, onUpgrade migrates older files, and the helper keeps the context so onUpgrade can read
	 * and reset preference files.
	 */
	private static class ServerDbHelper extends SQLiteOpenHelper {

        private static final String TAG = "ServerDbHelper-";
		/**
		 * Kept because onUpgrade receives only the database and needs the context to open both
		 * preference files.
		 */
		private final Context myContext;

		private ServerDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory) {
			super(context, dbName, factory, DATABASE_VERSION);
			myContext = context;
		}

        @Override
		public void onCreate(SQLiteDatabase db) {
            Log.d(TAG + "onCreate", "OnCreate called (new install)");
            createCompaniesTable(db);
			createAnnouncementsTable(db);
            createMapsTable(db);
            createFairsTable(db);
            createEventsTable(db);
            createFieldsTable(db);
            createFiltersTable(db);
            createTipsTable(db);
            createColorOverridesTable(db);
            createTitleOverridesTable(db);
            createMobileAppsTable(db);
		}

        /**
         * _id is AUTOINCREMENT, so a deleted id is not reused for a later row. Boolean-like flags
         * such as is_active, is_favorite and show_banner_ad are TEXT holding 'true' or 'false', as
         * written by verifyCompanyValues and the upgrade defaults.
         */
        private void createCompaniesTable(SQLiteDatabase db) {
            String qs = "CREATE TABLE " + COMPANY_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "description TEXT, "
                    + "booth_number TEXT, "
                    + "website TEXT, "
                    + "logo_path TEXT, "
                    + "industries TEXT, "
                    + "majors TEXT, "
                    + "jobs TEXT, "
                    + "x1 TEXT, "
                    + "y1 TEXT, "
                    + "is_active TEXT, "
                    + "is_favorite TEXT, "
                    + "local_logo_path TEXT, "
                    + "logo_needs_update TEXT, "
					+ "degree_levels TEXT, "
					+ "position_types TEXT, "
					+ "work_authorizations TEXT, "
                    + "field_1 TEXT, "
                    + "field_2 TEXT, "
                    + "field_3 TEXT, "
                    + "field_4 TEXT, "
                    + "field_5 TEXT, "
                    + "is_sponsor TEXT, "
                    + "fair_id INTEGER, "
                    + "app_id INTEGER, "
                    + "is_visited TEXT, "
                    + "notes TEXT, "
                    + "day_attending TEXT, "
                    + "map_app_id INTEGER, "
                    + "banner_ad_needs_update TEXT, "
                    + "banner_ad_background_color TEXT, "
                    + "banner_ad_image_url TEXT, "
                    + "show_banner_ad TEXT "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX companies_fairid_idx ON " + COMPANY_TABLE_NAME + "(fair_id);";
            // Indexes fair_id so selections filtered by fair need not scan the whole table; the
            // same index is made for every per-fair table except fairs, color_overrides and
            // mobile_apps, which get none.
            db.execSQL(qs);
        }

        private void createEventsTable(SQLiteDatabase db) {
            // start_date and end_date are TEXT here, while the fairs table stores its dates as
            // INTEGER.
            String qs = "CREATE TABLE " + EVENT_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "app_id INTEGER, "
                    + "name TEXT, "
                    + "start_date TEXT, "
                    + "end_date TEXT, "
                    + "formatted_time TEXT, "
                    + "location TEXT, "
                    + "details TEXT, "
                    + "is_active TEXT, "
                    + "fair_id INTEGER, "
                    + "employer_visible TEXT, "
                    + "student_visible TEXT "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX events_fairid_idx ON " + EVENT_TABLE_NAME + "(fair_id);";
            db.execSQL(qs);
        }

        private void createFieldsTable(SQLiteDatabase db) {
            // Indexed by fair_id like the other per-fair tables; field_name is plain TEXT with no
            // foreign key to the filters table, which has a column of the same name.
            String qs = "CREATE TABLE " + FIELD_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "app_id  INTEGER, "
                    + "sort_order  INTEGER, "
                    + "field_name  TEXT, "
                    + "display_name  TEXT, "
                    + "is_active  TEXT, "
                    + "is_filterable  TEXT, "
                    + "filters_segment_title  TEXT, "
                    + "fair_id  INTEGER "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX fields_fairid_idx ON " + FIELD_TABLE_NAME + "(fair_id);";
            db.execSQL(qs);
        }

        private void createFiltersTable(SQLiteDatabase db) {
            // parent is unconstrained TEXT, so any link between filter rows exists only in the
            // values stored there.
            String qs = "CREATE TABLE " + FILTER_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "app_id  INTEGER, "
                    + "field_name  TEXT, "
                    + "value  TEXT, "
                    + "parent  TEXT, "
                    + "is_active  TEXT, "
                    + "is_selected  TEXT, "
                    + "fair_id  INTEGER "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX filters_fairid_idx ON " + FILTER_TABLE_NAME + "(fair_id);";
            db.execSQL(qs);
        }

        private void createAnnouncementsTable(SQLiteDatabase db) {
            // updated_at is INTEGER and the text form is kept in the separate updated_at_string
            // column.
            String qs = "CREATE TABLE " + ANNOUNCEMENT_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "message TEXT, "
                    + "is_active TEXT, "
                    + "updated_at INTEGER, "
                    + "updated_at_string TEXT, "
                    + "app_id INTEGER, "
                    + "has_been_viewed TEXT, "
                    + "fair_id INTEGER, "
                    + "employer_visible TEXT, "
                    + "student_visible TEXT "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX announcements_fairid_idx ON " + ANNOUNCEMENT_TABLE_NAME + "(fair_id);";
            db.execSQL(qs);
        }

        private void createMapsTable(SQLiteDatabase db) {
            // The bound_x1 to bound_y2 and sort_order columns are INTEGER; the upgrade step from
            // version 40 fills sort_order with 0 in older rows.
            String qs = "CREATE TABLE " + MAP_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + "map_path TEXT, "
                    + "app_id INTEGER, "
                    + "is_active TEXT, "
                    + "server_logo_path TEXT, "
                    + "logo_needs_update TEXT, "
                    + "updated_at INTEGER, "
                    + "fair_id INTEGER, "
                    + "bound_x1 INTEGER, "
                    + "bound_y1 INTEGER, "
                    + "bound_x2 INTEGER, "
                    + "bound_y2 INTEGER, "
                    + "sort_order INTEGER "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX maps_fairid_idx ON " + MAP_TABLE_NAME + "(fair_id);";
            db.execSQL(qs);
        }

        private void createTipsTable(SQLiteDatabase db) {
            String qs = "CREATE TABLE " + TIP_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "app_id INTEGER, "
                    + "sort_order INTEGER, "
                    + "title TEXT, "
                    + "content_url TEXT, "
                    + "is_active TEXT, "
                    + "fair_id INTEGER, "
                    + "employer_visible TEXT, "
                    + "student_visible TEXT "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX tips_fairid_idx ON " + TIP_TABLE_NAME + "(fair_id);";
            db.execSQL(qs);
        }

        private void createFairsTable(SQLiteDatabase db) {
            // Holds server_id and fair_id besides its own _id, plus the fair-level settings that
            // several upgrade steps add one column at a time; it has no fair_id index.
            String qs = "CREATE TABLE " + FAIR_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "server_id INTEGER, "
                    + "app_id INTEGER, "
                    + "name TEXT, "
                    + "is_active TEXT, "
                    + "start_date INTEGER, "
                    + "end_date INTEGER, "
                    + "formatted_time TEXT, "
                    + "fair_id INTEGER, "
                    + "is_multi_day TEXT, "
                    + "num_days INTEGER, "
                    + "is_stale TEXT, "
                    + "stale_message TEXT, "
                    + "splash_screen_override TEXT, "
                    + "splash_screen_path TEXT, "
                    + "splash_screen_needs_update TEXT, "
                    + "local_splash_screen_background_path TEXT, "
                    + "local_splash_screen_text_path TEXT, "
                    + "local_sponsor_splash_screen_background_path TEXT, "
                    + "local_sponsor_splash_screen_text_path TEXT, "
                    + "local_splash_screens_downloaded TEXT, "
                    + "employer_visible TEXT, "
                    + "mobile_app_id INTEGER, "
                    + "employer_locked TEXT, "
                    + "employer_lockcode TEXT, "
                    + "twitter_enabled TEXT, "
                    + "twitter_generic_search_string TEXT, "
                    + "show_logos_in_list TEXT, "
                    + "show_logos_on_splash_screen TEXT, "
                    + "location TEXT, "
                    + "org_name TEXT,"
                    + "description TEXT,"
                    + "address TEXT,"
                    + "contact TEXT,"
                    + "survey_link TEXT,"
                    + "show_banner_ads_in_list TEXT "
                    + ");";
            db.execSQL(qs);
        }

        private void createColorOverridesTable(SQLiteDatabase db) {
            // Keyed by mobile_app_id rather than app_id and fair_id, and gets no index; its
            // is_active column is filled with 'true' for older rows by the step from version 43.
            String qs = "CREATE TABLE " + COLOR_OVERRIDE_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "mobile_app_id  INTEGER, "
                    + "element  TEXT, "
                    + "color  TEXT, "
                    + "android  TEXT, "
                    + "ios  TEXT, "
                    + "is_active  TEXT "
                    + ");";
            db.execSQL(qs);

        }

        private void createTitleOverridesTable(SQLiteDatabase db) {
            // Carries the same employer_visible and student_visible TEXT pair as announcements,
            // events and tips, and is indexed by fair_id.
            String qs = "CREATE TABLE " + TITLE_OVERRIDE_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "app_id  INTEGER, "
                    + "element  TEXT, "
                    + "value  TEXT, "
                    + "android  TEXT, "
                    + "ios  TEXT, "
                    + "is_active  TEXT, "
                    + "fair_id  INTEGER, "
                    + "employer_visible TEXT, "
                    + "student_visible TEXT "
                    + ");";
            db.execSQL(qs);

            // Indexes
            qs = "CREATE INDEX title_overrides_fairid_idx ON " + TITLE_OVERRIDE_TABLE_NAME + "(fair_id);";
            db.execSQL(qs);

        }

        private void createMobileAppsTable(SQLiteDatabase db){
            // Has no index and no uniqueness constraint on app_id or short_name, so duplicate
            // values are stored as separate rows.
            String qs = "CREATE TABLE " + MOBILE_APP_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "app_id  INTEGER, "
                    + "name  TEXT, "
                    + "short_name  TEXT, "
                    + "is_active  TEXT, "
                    + "has_active_fairs  TEXT, "
                    + "employer_visible  TEXT, "
                    + "mobile_app_rev  INTEGER, "
                    + "fair_list_screen_title  TEXT "
                    + ");";

            db.execSQL(qs);
        }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade Called");

            SharedPreferences spMain = myContext.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
            // Read before any step because the per-fair version keys below are formed by appending
            // this path to a Server.SP_*_STRING prefix, so only the currently selected fair's keys
            // are reset.
            String currentFairPath = spMain.getString("selectedFairPath", "");
            SharedPreferences.Editor spMainEditor = spMain.edit();

            SharedPreferences spDatabase = myContext.getSharedPreferences(MY_DB, Context.MODE_PRIVATE);
            // Edits are gathered across the purge branch and the switch and written by the single
            // commit at the end.
            SharedPreferences.Editor spDatabaseEditor = spDatabase.edit();

            // Versions up to the purge version get the database rebuilt from scratch
            if (oldVersion <= DATABASE_PURGE_VERSION) {
                Log.d(TAG, "Purge initialized, dropping tables");

                // DROP TABLE IF EXISTS lets the purge proceed whatever subset of tables the old
                // file holds, including the majors, position_types and work_authorizations tables
                // that the create methods here do not build.
                db.execSQL("DROP TABLE IF EXISTS companies;");
                db.execSQL("DROP TABLE IF EXISTS announcements;");
                db.execSQL("DROP TABLE IF EXISTS maps;");
                db.execSQL("DROP TABLE IF EXISTS fairs;");
                db.execSQL("DROP TABLE IF EXISTS events;");
                db.execSQL("DROP TABLE IF EXISTS fields;");
                db.execSQL("DROP TABLE IF EXISTS tips;");
                db.execSQL("DROP TABLE IF EXISTS filters;");
                db.execSQL("DROP TABLE IF EXISTS color_overrides;");
                db.execSQL("DROP TABLE IF EXISTS title_overrides;");
                db.execSQL("DROP TABLE IF EXISTS mobile_apps;");
                db.execSQL("DROP TABLE IF EXISTS majors;");
                db.execSQL("DROP TABLE IF EXISTS position_types;");
                db.execSQL("DROP TABLE IF EXISTS work_authorizations;");

                Log.d(TAG, "Recreating tables");
                // Recreated with the current create methods, so the file ends at the
                // DATABASE_VERSION schema and every previously stored row is gone.
                createCompaniesTable(db);
                createAnnouncementsTable(db);
                createMapsTable(db);
                createFairsTable(db);
                createEventsTable(db);
                createFieldsTable(db);
                createTipsTable(db);
                createFiltersTable(db);
                createColorOverridesTable(db);
                createTitleOverridesTable(db);
                createMobileAppsTable(db);

                // Reset version dates
                String purgeDateString = "01.01.2012 01:00:00:000 AM EST";

                // The fair, color override and title override keys have no fair-path suffix; the
                // rest are per fair. The same fixed string is written to each so every table
                // starts again from one common version value.
                spDatabaseEditor.putString(Server.SP_ANNOUNCEMENT_STRING + currentFairPath, purgeDateString);
                spDatabaseEditor.putString(Server.SP_MAP_STRING + currentFairPath, purgeDateString);
                spDatabaseEditor.putString(Server.SP_FAIR_STRING, purgeDateString);
                spDatabaseEditor.putString(Server.SP_EVENT_STRING + currentFairPath, purgeDateString);
                spDatabaseEditor.putString(Server.SP_FIELD_STRING + currentFairPath, purgeDateString);
                spDatabaseEditor.putString(Server.SP_COMPANY_STRING + currentFairPath, purgeDateString);
                spDatabaseEditor.putString(Server.SP_FILTER_STRING + currentFairPath, purgeDateString);
                spDatabaseEditor.putString(Server.SP_COLOR_OVERRIDE_STRING, purgeDateString);
                spDatabaseEditor.putString(Server.SP_TITLE_OVERRIDE_STRING, purgeDateString);
                spDatabaseEditor.putString(Server.SP_TIP_STRING + currentFairPath, purgeDateString);

                // Setting oldVersion to DATABASE_VERSION sends the switch to its DATABASE_VERSION
                // case, which only logs, so no upgrade step runs on the freshly built tables.
                oldVersion = DATABASE_VERSION;
            }

            // The cases fall through on purpose, so a user who skipped several
            // versions gets every upgrade step from their version onwards.
            switch (oldVersion)
            {
                case 20:
                    db.execSQL("DROP TABLE IF EXISTS tips;");
                    createTipsTable(db);
                    spDatabaseEditor.putString(Server.SP_TIP_STRING + currentFairPath, "01.01.2012 01:00:00:000 AM EST");
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    db.execSQL("DROP TABLE IF EXISTS filters;");
                    createFiltersTable(db);
                    spDatabaseEditor.putString(Server.SP_FILTER_STRING + currentFairPath, "01.01.2012 01:00:00:000 AM EST");
                case 26:
                case 27:
                    db.execSQL("ALTER TABLE fairs ADD COLUMN is_stale TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN stale_message TEXT;");
                    spDatabaseEditor.putString(Server.SP_FAIR_STRING, "01.01.2012 01:00:00:000 AM EST");
                case 28:
                case 29:
                    db.execSQL("ALTER TABLE companies ADD COLUMN notes TEXT;");
                case 30:
                    db.execSQL("DROP TABLE IF EXISTS filters;");
                    createFiltersTable(db);
                    spDatabaseEditor.putString(Server.SP_FILTER_STRING + currentFairPath, "01.01.2012 01:00:00:000 AM EST");
                case 31:
                    db.execSQL("DROP TABLE IF EXISTS fields;");
                    createFiltersTable(db);
                    spDatabaseEditor.putString(Server.SP_FIELD_STRING + currentFairPath, "01.01.2012 01:00:00:000 AM EST");
                case 32:
                    db.execSQL("DROP TABLE IF EXISTS days;");
                    db.execSQL("DROP TABLE IF EXISTS work_authorizations;");
                    db.execSQL("DROP TABLE IF EXISTS majors;");
                    db.execSQL("DROP TABLE IF EXISTS position_types;");
                case 33:
                    createColorOverridesTable(db);
                    spDatabaseEditor.putString(Server.SP_COLOR_OVERRIDE_STRING, "01.01.2012 01:00:00:000 AM EST");
                case 34:
                    Log.d(TAG, "Doing upgrades from 34 -> 35");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN splash_screen_override TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN splash_screen_path TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN splash_screen_needs_update TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN local_splash_screen_background_path TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN local_splash_screen_text_path TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN local_sponsor_splash_screen_background_path TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN local_sponsor_splash_screen_text_path TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN local_splash_screens_downloaded TEXT;");
                    spDatabaseEditor.putString(Server.SP_FAIR_STRING, "01.01.2012 01:00:00:000 AM EST");
                case 35:
                    createTitleOverridesTable(db);
                    spDatabaseEditor.putString(Server.SP_COLOR_OVERRIDE_STRING, "01.01.2012 01:00:00:000 AM EST");
                case 36:
                    db.execSQL("DROP TABLE IF EXISTS mobile_apps;");
                    createMobileAppsTable(db);
                    Log.d(TAG, "MOBILE_APPS TABLE CREATED");
                // Example: a file at version 37 runs every step from 37 through 45, while a file
                // at 42 runs the 42, 43, 44 and 45 steps in order, and both stop at the break
                // after the 45 step.
                case 37:
                    Log.d(TAG, "Doing upgrades from 37 -> 38");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN employer_visible TEXT;");
                    db.execSQL("ALTER TABLE announcements ADD COLUMN employer_visible TEXT;");
                    db.execSQL("ALTER TABLE announcements ADD COLUMN student_visible TEXT;");
                    db.execSQL("ALTER TABLE events ADD COLUMN employer_visible TEXT;");
                    db.execSQL("ALTER TABLE events ADD COLUMN student_visible TEXT;");
                    db.execSQL("ALTER TABLE tips ADD COLUMN employer_visible TEXT;");
                    db.execSQL("ALTER TABLE tips ADD COLUMN student_visible TEXT;");
                    db.execSQL("ALTER TABLE title_overrides ADD COLUMN employer_visible TEXT;");
                    db.execSQL("ALTER TABLE title_overrides ADD COLUMN student_visible TEXT;");
                case 38:
                    Log.d(TAG, "Doing upgrades from 38 -> 39");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN mobile_app_id INTEGER;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN employer_locked TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN employer_lockcode TEXT;");
                case 39:
                    Log.d(TAG, "Doing upgrades from 39 -> 40");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN twitter_enabled TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN twitter_generic_search_string TEXT;");
                case 40:
                    Log.d(TAG, "Doing upgrades from 40 -> 41");
                    // ALTER TABLE ADD COLUMN leaves the new column NULL in existing rows, so each
                    // step that adds columns then updates every row, with a null where clause, to
                    // a default value.
                    db.execSQL("ALTER TABLE companies ADD COLUMN map_app_id INTEGER;");

                    ContentValues values_40 = new ContentValues();
                    values_40.put("map_app_id", 0);
                    // Every existing company gets map_app_id 0.
                    db.update(COMPANY_TABLE_NAME, values_40, null, null);

                    db.execSQL("ALTER TABLE maps ADD COLUMN sort_order INTEGER;");
                    // clear empties the reused ContentValues, so the maps update writes only
                    // sort_order and does not try to set map_app_id, a column maps does not have.
                    values_40.clear();
                    values_40.put("sort_order", 0);
                    db.update(MAP_TABLE_NAME, values_40, null, null);
                case 41:
                    Log.d(TAG, "Doing upgrades from 41 -> 42");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN show_logos_in_list TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN show_logos_on_splash_screen TEXT;");
                    ContentValues values_41 = new ContentValues();
                    values_41.put("show_logos_in_list", "false");
                    values_41.put("show_logos_on_splash_screen", "true");
                    // Existing fairs get show_logos_in_list 'false' and
                    // show_logos_on_splash_screen 'true'.
                    db.update(FAIR_TABLE_NAME, values_41, null, null);
                case 42:
                    Log.d(TAG, "Doing upgrades from 42 -> 43");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN location TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN org_name TEXT;");
                    ContentValues values_42 = new ContentValues();
                    values_42.put("location", "");
                    values_42.put("org_name", "");
                    // Existing fairs get empty strings rather than NULL in the new location and
                    // org_name columns.
                    db.update(FAIR_TABLE_NAME, values_42, null, null);
                case 43:
                    Log.d(TAG, "Doing upgrades from 43 -> 44");
                    db.execSQL("ALTER TABLE color_overrides ADD COLUMN is_active TEXT;");
                    ContentValues values_43 = new ContentValues();
                    values_43.put("is_active", "true");
                    // Every color override already stored is marked active, since rows from before
                    // this step had no is_active value.
                    db.update(COLOR_OVERRIDE_TABLE_NAME, values_43, null, null);
                case 44:
                    Log.d(TAG, "Doing upgrades from 44 -> 45");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN description TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN address TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN contact TEXT;");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN survey_link TEXT;");
                    ContentValues values_44 = new ContentValues();
                    values_44.put("description", "");
                    values_44.put("address", "");
                    values_44.put("contact", "");
                    values_44.put("survey_link", "");
                    // The four new fair columns start as empty strings in existing rows.
                    db.update(FAIR_TABLE_NAME, values_44, null, null);
                case 45:
                    Log.d(TAG, "Doing upgrades from 45 -> 46");
                    db.execSQL("ALTER TABLE fairs ADD COLUMN show_banner_ads_in_list TEXT;");
                    db.execSQL("ALTER TABLE companies ADD COLUMN banner_ad_needs_update TEXT;");
                    db.execSQL("ALTER TABLE companies ADD COLUMN banner_ad_background_color TEXT;");
                    db.execSQL("ALTER TABLE companies ADD COLUMN banner_ad_image_url TEXT;");
                    db.execSQL("ALTER TABLE companies ADD COLUMN show_banner_ad TEXT;");
                    ContentValues values_45 = new ContentValues();
                    values_45.put("show_banner_ads_in_list", "true");
                    db.update(FAIR_TABLE_NAME, values_45, null, null);
                    // Cleared between the two updates so the companies update does not carry the
                    // fairs-only show_banner_ads_in_list key.
                    values_45.clear();
                    values_45.put("banner_ad_needs_update", "false");
                    values_45.put("banner_ad_background_color", "");
                    values_45.put("banner_ad_image_url", "");
                    values_45.put("show_banner_ad", "false");
                    // Existing companies start with banner ads off and no banner to fetch, while
                    // existing fairs were set to show banner ads in the list.
                    db.update(COMPANY_TABLE_NAME, values_45, null, null);
                    // This break ends the chain; a step for the next version has to be added after
                    // the 45 step, with this break moved to the end of the new step.
                    break;
                // A case label needs a constant, and DATABASE_VERSION is one; since
                // SQLiteOpenHelper calls onUpgrade only with an oldVersion below it, this case is
                // reached only through the purge branch.
                case DATABASE_VERSION:
                    Log.d(TAG, "DB was reset to most recent version");
                    break;
                default:
                    // A version with no case is logged and left unmigrated, and the revision reset
                    // and commits below still run.
                    Log.e(TAG, "Unsupported db version in OnUpgrade");
                    break;
            }

            // The revision keys use the same suffix scheme storeData reads, e.g. short name 'abc'
            // resets 'selectedAppRevabc', so the next snapshot after an upgrade carries
            // selectedAppRev and selectedFairRev 0.
            String appShortName = spMain.getString("selectedAppShortName", "");
            String fairPath = spMain.getString("selectedFairPath", "");

            // Reset the stored app and fair revisions to 0.
            spMainEditor.putInt("selectedAppRev" + appShortName, 0);
            spMainEditor.putInt("selectedFairRev"+fairPath, 0);

            // commit is synchronous, so both preference files are written before the helper hands
            // the upgraded database back to init.
            spMainEditor.commit();
            spDatabaseEditor.commit();
		}
	}

    // Selected app and fair settings handed to a retriever task
	public static class SpDataStore {
        /**
         * Plain mutable holder with public fields and no behaviour; storeData fills the preference
         * and path fields, and getData sets forceUpdate before the object reaches a task or the
         * queue.
         */
        public boolean appSelected;
        public int selectedAppId;
        public String selectedAppShortName;
        public boolean fairSelected;
        /**
         * The Integer fields receive autoboxed int values in storeData, so a snapshot built there
         * never holds null in them.
         */
        public Integer selectedFairId;
        public String selectedFairPath;
        public Integer selectedAppRev;
        public Integer selectedFairRev;

        /**
         * Server paths computed through ServerPathGen when the snapshot was taken, so a queued
         * snapshot keeps the paths of that moment.
         */
        public String mobileAppJSONPath;
        public String serverApiJSONPath;
        public String selectedFairJSONPath;
        public String fairSubPath;
        /**
         * Copied from getData's argument so runNextUpdate can pass the same force value when it
         * replays a queued snapshot.
         */
        public boolean forceUpdate;
    }

}
