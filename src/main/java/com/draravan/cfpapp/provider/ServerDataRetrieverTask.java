/*
 * Runs one background sync pass against the server. It first checks the server's API level and
 * stores an upgrade flag. Then, depending on the build flavor and on the selection state in
 * mSpDataStore, it refreshes the mobile app list, the selected fair's sections and the mobile app
 * data. downloadJSON fetches a whole JSON object, and parseData hands each array to a per-type
 * retriever that writes it to the database, stamps a last-update time and downloads images.
 * Revisions in SharedPreferences advance only when every section of a fetch parsed, and
 * onPostExecute then calls ServerContentProvider.runNextUpdate on the main thread.
 */
package com.draravan.cfpapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.eventbusevents.ActiveFairAccessorUpdateEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No parameters, progress or result are passed through AsyncTask; all outcomes land in the
 * database and in SharedPreferences.
 */
public class ServerDataRetrieverTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "ServerDataRetrieverTask";
	private Context context;
	private SQLiteDatabase mDb;
	/**
	 * Replaced by every downloadJSON and parseData call, so it only ever holds the retriever for
	 * the most recent data type.
	 */
	private ServerDataRetriever mDataRetriever;
	/**
	 * Read only in parseData, where it decides whether the stored last-update date is parsed.
	 */
	private boolean mPartialUpdate;
	/**
	 * Supplies the selection flags, ids, stored revisions and JSON paths that doInBackground
	 * reads.
	 */
	private ServerContentProvider.SpDataStore mSpDataStore;

	public ServerDataRetrieverTask(Context context, SQLiteDatabase db,
			ServerContentProvider.SpDataStore spDataStore,
			boolean partialUpdate) {
		mDb = db;
		this.context = context;
		mPartialUpdate = partialUpdate;
		mSpDataStore = spDataStore;

	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mDb == null || context == null) {
			Log.e(TAG + "doInBackground", "No Database or context defined");
			return null;
		}

		Log.d("TIMING-", "---- Doing a global update. ----");

		long start, end;
		start = System.currentTimeMillis();

		// This preferences file holds the upgrade flag and the per-fair and per-app revision keys;
		// parseData stamps its update times in a separate file, ServerContentProvider.MY_DB.
		SharedPreferences sp = context.getSharedPreferences(DraraVan.getSP(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
        ServerApiLevel serverApi = new ServerApiLevel(mSpDataStore.serverApiJSONPath);
        long apiLevelStart, apiLevelEnd;
        apiLevelStart = System.currentTimeMillis();
        // The API JSON is fetched once here, and the later meetsMinApi and revision lookups are
        // all asked of this same object.
        serverApi.getJSON();
        apiLevelEnd = System.currentTimeMillis();
        String apiLevelTimeInMillis = Long.toString(apiLevelEnd - apiLevelStart);
        Log.d("TIMING-", "ServerAPILevelJSON object took " + apiLevelTimeInMillis + "ms to download.");

        // When the server requires more than API 7, the flag is stored as true and the pass stops
        // early, so no fair or app data is fetched or parsed.
        if(serverApi.meetsMinApi(ServerContentProvider.API_LEVEL)){
            editor.putBoolean("appNeedsUpgrade", false);
            editor.commit();
        }else {
            editor.putBoolean("appNeedsUpgrade", true);
            editor.commit();
			Log.w(TAG, "App doesn't meet min API (7).");

			end = System.currentTimeMillis();

			String timeInMillis = Long.toString(end - start);
			Log.d("TIMING-", "---- Global update took " + timeInMillis + "ms. ----");
			return null;
		}

		boolean appSelected = mSpDataStore.appSelected;
		int currentAppSelectedID = mSpDataStore.selectedAppId;
        if (BuildConfig.EMPLOYER_APP) {
			// If it's the Employer flavor, we always get the app list (for
			// partial updates)

			try {
				// When offline, downloadJSON returns null and the getJSONArray call below throws;
				// the catch logs it and the pass continues with the old app list.
				JSONObject mobileAppsJsonObject = downloadJSON(
						Server.DataType.MOBILE_APPS, null);

				JSONArray subObjectArray = mobileAppsJsonObject
						.getJSONArray("mobile_apps");

				parseData(Server.DataType.MOBILE_APPS, 0, null,
						subObjectArray, currentAppSelectedID);
			} catch (Exception ex) {
				Log.e(TAG, "Error Message: " + ex.getMessage());
			}

		}

        // The non-employer flavor always continues; the employer flavor continues only once an app
        // has been selected.
        if ((BuildConfig.EMPLOYER_APP && appSelected) || !BuildConfig.EMPLOYER_APP) {
			boolean activeFair = mSpDataStore.fairSelected;
			Integer currentFairID = mSpDataStore.selectedFairId;
			String currentFairPath = mSpDataStore.selectedFairPath;
			Integer currentMobileAppRev = mSpDataStore.selectedAppRev;
			Integer currentFairRev = mSpDataStore.selectedFairRev;

			// Stays 0 when no fair is selected, and in that case it is never compared or saved.
			Integer serverFairRevLevel = 0;

			if (activeFair) {
				// currentFairPath must hold a numeric string here, because it is parsed with
				// Integer.parseInt to look up that fair's server revision.
				serverFairRevLevel = serverApi
						.currentFairRevLevel(Integer.parseInt(currentFairPath));
			}

			Integer serverMobileAppRevLevel = serverApi
					.currentMobileAppRevLevel();

			// A stored revision of 0 means the data was never loaded, so a fetch is forced even if
			// the server reports 0 too. Otherwise a fetch happens only when the server revision is
			// higher.
			if (activeFair
					&& (currentFairRev == 0 || currentFairRev < serverFairRevLevel)) {
				// get fair dependent info
				JSONObject fairJsonObject = downloadJSON(Server.DataType.FAIRS,
						mSpDataStore.selectedFairJSONPath);

				// If the fair download failed, fairJsonObject is null and the first getJSONArray
				// throws. The catch then skips every section and the revision save, so the stored
				// revision stays the same.
				try {

					JSONArray subObjectArray;

					// Announcements
					subObjectArray = fairJsonObject
							.getJSONArray("announcements");
					// The non-short-circuit &= still runs every later section after one fails, but
					// a single false keeps parsed false and blocks the revision save.
					boolean parsed = parseData(Server.DataType.ANNOUNCEMENTS, currentFairID,
							currentFairPath, subObjectArray,
							currentAppSelectedID);

					// Tips
					subObjectArray = fairJsonObject.getJSONArray("tips");
					parsed &= parseData(Server.DataType.TIPS, currentFairID, currentFairPath,
							subObjectArray, currentAppSelectedID);

					// Events
					subObjectArray = fairJsonObject.getJSONArray("events");
					parsed &= parseData(Server.DataType.EVENTS, currentFairID, currentFairPath,
							subObjectArray, currentAppSelectedID);

					// Fields
					subObjectArray = fairJsonObject.getJSONArray("fields");
					parsed &= parseData(Server.DataType.FIELDS, currentFairID, currentFairPath,
							subObjectArray, currentAppSelectedID);

					// call loadFields now that fields have been added
					FieldsAccessor.getInstance().loadFields();

					// Filters
					subObjectArray = fairJsonObject.getJSONArray("filters");
					parsed &= parseData(Server.DataType.FILTERS, currentFairID, currentFairPath,
							subObjectArray, currentAppSelectedID);
					// Companies
					subObjectArray = fairJsonObject.getJSONArray("companies");
					parsed &= parseData(Server.DataType.COMPANIES, currentFairID,
							currentFairPath, subObjectArray,
							currentAppSelectedID);

					// Maps
					subObjectArray = fairJsonObject.getJSONArray("maps");
					parsed &= parseData(Server.DataType.MAPS, currentFairID, currentFairPath,
							subObjectArray, currentAppSelectedID);
					// The revision is saved only after every section has been parsed and
					// stored. An exception, a lost connection or a failed section skips this,
					// so the fair is fetched again on the next pass.
					if (parsed) {
						// The key is scoped by fair path; for example, path "12" with server
						// revision 5 stores selectedFairRev12 = 5.
						editor.putInt("selectedFairRev" + currentFairPath,
								serverFairRevLevel);
						editor.commit();
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error Message: " + ex.getMessage());

				}
			}

			// Same rule as the fair check, e.g. stored 3 and server 4 fetches, stored 4 and server
			// 4 skips; this runs whether or not a fair is selected.
			if (currentMobileAppRev == 0
					|| currentMobileAppRev < serverMobileAppRevLevel) {

				ServerMobileApp serverMobileApp = new ServerMobileApp();

				Log.d("TIMING-", "Getting MobileAppJSON object.");

				long mobileAppStart, mobileAppEnd;
				mobileAppStart = System.currentTimeMillis();
				// On false nothing below runs, so no overrides are reloaded and selectedAppRev
				// keeps its old value.
				boolean objectRetrievedCorrectly = serverMobileApp
						.getMobileAppJSON(mSpDataStore.mobileAppJSONPath);

				mobileAppEnd = System.currentTimeMillis();

				String mobileAppTimeInMillis = Long.toString(mobileAppEnd - mobileAppStart);
				Log.d("TIMING-", "MobileAppJSON object took " + mobileAppTimeInMillis
						+ "ms to download.");

				if (objectRetrievedCorrectly) {

					// retrieve fair
					JSONArray subObjectArray = serverMobileApp
							.retrieveSubObjectJSONArray("fairs");
					// An empty fair path makes parseData use global preference keys, and the same
					// fairs array feeds both the fair and title-override parsers.
					boolean parsed = parseData(Server.DataType.FAIRS, 0, "", subObjectArray,
							currentAppSelectedID);

					// title overrides are parsed from the fairs array
					parsed &= parseData(Server.DataType.TITLE_OVERRIDES, 0, "",
							subObjectArray, currentAppSelectedID);

					// Reloads from whatever is now stored, even when one of the parses above
					// returned false.
					TitleOverrides.getInstance().loadTitleOverrides();

					if (activeFair) {
						// Refreshes the cached active-fair values from the newly stored fairs,
						// then tells EventBus subscribers to re-read them.
						ActiveFairAccessor.getInstance().loadCurrentValues();
						EventBus.getDefault().post(
								new ActiveFairAccessorUpdateEvent());
					}

					// Only the non-employer flavor stores color overrides, so in the employer
					// flavor the app revision depends only on fairs and title overrides.
					if (!BuildConfig.EMPLOYER_APP) {
                        // load color overrides
                        subObjectArray = serverMobileApp
                                .retrieveSubObjectJSONArray("color_overrides");
                        parsed &= parseData(Server.DataType.COLOR_OVERRIDES, 0, "",
                                subObjectArray, currentAppSelectedID);
                        ColorOverrides.getInstance().loadColorOverrides();
                    }
					if (parsed) {
						// The key is scoped by the selected app's short name, and the value comes
						// from the same serverApi read as the comparison above.
						editor.putInt("selectedAppRev"
								+ mSpDataStore.selectedAppShortName,
								serverMobileAppRevLevel);
						editor.commit();
					}
				}

			}

		}

		end = System.currentTimeMillis();

		String timeInMillis = Long.toString(end - start);
		Log.d("TIMING-", "---- Global update took " + timeInMillis + "ms. ----");

		return null;

	}

	/**
	 * Picks the retriever for the type, but only FAIRS and MOBILE_APPS are handled.
	 */
	protected JSONObject downloadJSON(Server.DataType dataType,
			String jsonPath) {
		long start, end;
		String debugString = null;
		JSONObject jsonObject = null;
		boolean validDataType = true;
		// Only the two whole-object types get a retriever here; every other type falls to default
		// and yields null.
		switch (dataType) {
		case FAIRS:
			mDataRetriever = new ServerFairDataRetriever();
			debugString = "Fair";
			break;

		case MOBILE_APPS:
			mDataRetriever = new ServerMobileAppDataRetriever();
			debugString = "MobileApp";
			break;

		default:
			Log.e(TAG + "downloadJSON",
					"Unexpected DataType in switch statement.");
			validDataType = false;
			break;
		}

		// Returns null both for an unsupported type and when there is no active network, so
		// callers must expect null.
		if (!validDataType || !isConnected()) {
			Log.w(TAG + "doInBackground", "No connectivity or host unreachable");
			return jsonObject;
		}

		start = System.currentTimeMillis();
		// jsonPath is passed through unchanged; the mobile-app-list call passes null.
		jsonObject = mDataRetriever.retrieveJSONData(jsonPath);
		end = System.currentTimeMillis();

		String timeInMillis = Long.toString(end - start);
		Log.d("TIMING-", debugString + " JSON download took " + timeInMillis
				+ "ms.");

		return jsonObject;

	}

	/**
	 * Parses one JSON array into the database through the retriever for that type. The last-update
	 * key gets currentFairPath appended for fair-scoped types only. Fairs, overrides and
	 * mobile apps use a global key. Returns false when the section was not stored.
	 */
	protected boolean parseData(Server.DataType dataType, int currentFairID,
			String currentFairPath, JSONArray jsonArray, int currentMobileAppID) {
		long start, end;
		String spString = null;
		String debugString = null;

		boolean validDataType = true;
		// Fair-scoped types add the fair path to their key, e.g. Server.SP_COMPANY_STRING + "12",
		// so each fair keeps its own update stamp.
		switch (dataType) {
		case COMPANIES:
			mDataRetriever = new ServerCompanyDataRetriever();
			spString = Server.SP_COMPANY_STRING + currentFairPath;
			debugString = "Company";
			break;
		case ANNOUNCEMENTS:
			mDataRetriever = new ServerAnnouncementDataRetriever();
			spString = Server.SP_ANNOUNCEMENT_STRING + currentFairPath;
			debugString = "Announcement";
			break;
		case MAPS:
			mDataRetriever = new ServerMapDataRetriever();
			spString = Server.SP_MAP_STRING + currentFairPath;
			debugString = "Map";
			break;
		case EVENTS:
			mDataRetriever = new ServerEventDataRetriever();
			spString = Server.SP_EVENT_STRING + currentFairPath;
			debugString = "Event";
			break;
		case FIELDS:
			mDataRetriever = new ServerFieldDataRetriever();
			spString = Server.SP_FIELD_STRING + currentFairPath;
			debugString = "Field";
			break;
		case FILTERS:
			mDataRetriever = new ServerFilterDataRetriever();
			spString = Server.SP_FILTER_STRING + currentFairPath;
			debugString = "Filter";
			break;
		case TIPS:
			mDataRetriever = new ServerTipDataRetriever();
			spString = Server.SP_TIP_STRING + currentFairPath;
			debugString = "Tip";
			break;
		case FAIRS:
			mDataRetriever = new ServerFairDataRetriever();
			spString = Server.SP_FAIR_STRING;
			debugString = "Fair";
			break;
		case COLOR_OVERRIDES:
			mDataRetriever = new ServerColorOverrideDataRetriever();
			spString = Server.SP_COLOR_OVERRIDE_STRING;
			debugString = "ColorOverride";
			break;

		case TITLE_OVERRIDES:
			mDataRetriever = new ServerTitleOverrideDataRetriever();
			spString = Server.SP_TITLE_OVERRIDE_STRING;
			debugString = "TitleOverride";
			break;
		case MOBILE_APPS:
			mDataRetriever = new ServerMobileAppDataRetriever();
			spString = Server.SP_MOBILE_APP_STRING;
			debugString = "MobileApp";
			break;
		default:
			Log.e(TAG + "downloadData",
					"Unexpected DataType in switch statement.");
			validDataType = false;
			break;
		}

		// A false return counts as a failed section in doInBackground, which then leaves that
		// fetch's revision unsaved.
		if (!validDataType || !isConnected()) {
			Log.w(TAG + "doInBackground", "No connectivity or host unreachable");
			return false;
		}

		// Stored stamps use this pattern; the default string below is returned only when the key
		// has never been written.
		SimpleDateFormat ft = new SimpleDateFormat(
				"MM.dd.yyyy hh:mm:ss:SSS a zzz");
		SharedPreferences sp = context.getSharedPreferences(
				ServerContentProvider.MY_DB, Context.MODE_PRIVATE);

		String dateOfLastUpdateAsString = sp.getString(spString,
				"01.01.2012 01:00:00:000 AM EST");
		// Taken before parsing starts, so the saved stamp marks when this parse began rather than
		// when it finished.
		Date currentTime = new Date();

		if (mPartialUpdate) {
			try {

				ft.parse(dateOfLastUpdateAsString);

			} catch (ParseException e) {
				// has not been updated before (date was default)
				Log.e(TAG + "doInBackground",
						"No valid update date found in Shared Prefs.");
			}
		}

		start = System.currentTimeMillis();

		boolean retrievedDataSuccessfully = mDataRetriever.parseNewData(
				context, mDb, currentFairID, currentFairPath, jsonArray,
				currentMobileAppID);

		end = System.currentTimeMillis();

		String timeInMillis = Long.toString(end - start);
		Log.d("TIMING-", debugString + " parsing took " + timeInMillis + "ms.");

		// The stamp and the image download both happen only after a successful parse; the image
		// timing does not change the return value.
		if (retrievedDataSuccessfully) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(spString, ft.format(currentTime));
			editor.commit();

			Log.d("TIMING-", "Doing a " + debugString + " images download");

			start = System.currentTimeMillis();

			mDataRetriever.downloadImageFiles(mDb);

			end = System.currentTimeMillis();

			timeInMillis = Long.toString(end - start);
			Log.d("TIMING-", debugString + " image download took "
					+ timeInMillis + "ms.");
		}
		return retrievedDataSuccessfully;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread after every pass, including passes that returned early for a
		// missing database or an upgrade requirement.
		ServerContentProvider.runNextUpdate();
	}

	/**
	 * A network that is only connecting counts as connected, and no host is contacted, so a later
	 * request can still fail.
	 */
	protected boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
	private static int ipToInt(String addr){
		int num = 0;
		String[] addrArray = addr.split("\\.");
		for (int i=0;i<addrArray.length;i++){
			int power = 3-i;
			num += ((Integer.parseInt(addrArray[i])%256 * Math.pow(256,power)));
		}
		return num;
	}
}
