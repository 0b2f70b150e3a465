/*
 * Pulls the fair list from the server as a JSON array, mirrors it into the local fairs table, then
 * fetches splash screen images for the rows marked as needing them. retrieveNewData builds the
 * request path, adding a GMT timestamp when a previous update date is known, and hands the parsed
 * array to parseNewData. parseNewData writes all records in one transaction, matches existing rows
 * by app_id, and sets splash_screen_needs_update from the incoming splash path and override flag.
 * downloadImageFiles reads that stored flag, so it runs after parsing: it saves four images per
 * flagged row and clears the flag only when all four succeed. retrieveJSONData separately returns
 * a single JSON object from connect or connectS3.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerFairDataRetriever extends ServerDataRetriever {
    private static final String TAG = "ServerFairDataRetriever";

    @Override
    public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID) {
        JSONObject json;
        ContentValues newCon;
        String imagePath;
        boolean imagePathIsSet;
        boolean splashScreenOverridden;
        String splashScreenOverride, sql, whereArgs;
        Cursor data = null;
        long rowID;
        int rowsAffected;
        // The count decides whether a transaction is opened at all: an empty array leaves the
        // database untouched, skips the change notification and returns true.
        int json_len = jsonArray.length();
        Log.d(TAG, "Downloading "+String.valueOf(json_len)+" updates." );
        if (json_len > 0) {
            db.beginTransaction();
        }
        // Any JSON error, such as a missing required key like "name", for which getString throws,
        // jumps to the catch, which ends the transaction without marking it successful, so every
        // row written earlier in this call is discarded.
        try {
            for (int i = 0; i < json_len; i++) {
                json = jsonArray.getJSONObject(i);
                newCon = new ContentValues();
                // The keys up to end_date are read with getInt/getString, which throw when the key
                // is absent, so one record lacking any of them fails the whole batch; the optional
                // keys below only log.
                newCon.put("server_id", json.getInt("id"));
                newCon.put("app_id", json.getInt("app_id"));
                newCon.put("name", json.getString("name"));
                newCon.put("is_active", json.getString("is_active"));
                newCon.put("start_date", convertFromServerDate(json.getString("start_date")).convertedDate);
                newCon.put("formatted_time", json.getString("formatted_time"));
                newCon.put("end_date", convertFromServerDate(json.getString("end_date")).convertedDate);

                // The following fields may or may not be present across all fairs
                if (json.has("is_multi_day")) { newCon.put("is_multi_day", json.getString("is_multi_day")); }
                else { Log.e(TAG + "retrieveNewData", "is_multi_day not found in json."); }

                if (json.has("num_days")) { newCon.put("num_days", json.getString("num_days"));
                } else { Log.e(TAG + "retrieveNewData", "num_days not found in json."); }

                if (json.has("is_stale")) { newCon.put("is_stale", json.getString("is_stale"));
                } else { Log.e(TAG, "retrieveNewData is_stale not found in json."); }

                if (json.has("stale_message")) { newCon.put("stale_message", json.getString("stale_message"));
                } else { Log.e(TAG, "retrieveNewData stale_message not found in json."); }

                if (json.has("splash_screen_override")) { newCon.put("splash_screen_override", json.getString("splash_screen_override"));
                } else { Log.e(TAG, "retrieveNewData splash_screen_override not found in json."); }

                if (json.has("splash_screen_path")) { newCon.put("splash_screen_path", json.getString("splash_screen_path"));
                } else { Log.e(TAG, "retrieveNewData splash_screen_path not found in json."); }

                if (json.has("employer_visible")) { newCon.put("employer_visible", json.getString("employer_visible"));
                } else { Log.e(TAG, "retrieveNewData employer_visible not found in json."); }

                if (json.has("employer_locked")) { newCon.put("employer_locked", json.getString("employer_locked"));
                } else { Log.e(TAG, "retrieveNewData employer_locked not found in json."); }

                if (json.has("employer_lockcode")) { newCon.put("employer_lockcode", json.getString("employer_lockcode"));
                } else { Log.e(TAG, "retrieveNewData employer_lockcode not found in json."); }

                if (json.has("twitter_enabled")) { newCon.put("twitter_enabled", json.getString("twitter_enabled"));
                } else { Log.e(TAG, "retrieveNewData twitter_enabled not found in json."); }

                if (json.has("twitter_generic_search_string")) { newCon.put("twitter_generic_search_string", json.getString("twitter_generic_search_string"));
                } else { Log.e(TAG, "retrieveNewData twitter_generic_search_string not found in json."); }

                if (json.has("show_logos_in_list")) { newCon.put("show_logos_in_list", json.getString("show_logos_in_list"));
                } else { Log.e(TAG, "retrieveNewData show_logos_in_list not found in json."); }

                if (json.has("show_logos_on_splash_screen")) { newCon.put("show_logos_on_splash_screen", json.getString("show_logos_on_splash_screen"));
                } else { Log.e(TAG, "retrieveNewData show_logos_on_splash_screen not found in json."); }

                if (json.has("location")) { newCon.put("location", json.getString("location"));
                } else { Log.e(TAG, "retrieveNewData location not found in json."); }

                if (json.has("org_name")) { newCon.put("org_name", json.getString("org_name"));
                } else { Log.e(TAG, "retrieveNewData org_name not found in json."); }

                if (json.has("description")) { newCon.put("description", json.getString("description"));
                } else { Log.e(TAG, "retrieveNewData description not found in json."); }

                if (json.has("address")) { newCon.put("address", json.getString("address"));
                } else { Log.e(TAG, "retrieveNewData address not found in json."); }

                if (json.has("contact")) { newCon.put("contact", json.getString("contact"));
                } else { Log.e(TAG, "retrieveNewData contact not found in json."); }

                if (json.has("survey_link")) { newCon.put("survey_link", json.getString("survey_link"));
                } else { Log.e(TAG, "retrieveNewData survey_link not found in json."); }

                if (json.has("show_banner_ads_in_list")) { newCon.put("show_banner_ads_in_list", json.getString("show_banner_ads_in_list"));
                } else { Log.e(TAG, "retrieveNewData show_banner_ads_in_list not found in json."); }

                // The following are set locally rather than taken from the server data
                newCon.put("mobile_app_id", currentAppID);

                // Determine if the splash screen images have changed based on the paths
                imagePath = json.optString("splash_screen_path");
                // A path counts as set only if it is not the literal text "null" and not blank;
                // org.json's optString turns a JSON null into "null".
                imagePathIsSet = ((!imagePath.equals("null")) && (imagePath.trim().length() != 0));
                // Only the exact lowercase text "true" counts as an override; "True", "1" or a
                // missing key all leave splashScreenOverridden false.
                splashScreenOverride = json.optString("splash_screen_override");
                splashScreenOverridden = splashScreenOverride.equals("true");

                // Check if the fair is new or not
                sql = "SELECT * FROM fairs WHERE app_id = "+newCon.getAsLong("app_id");
                // Rows are matched on app_id, so app_id serves as a fair's local identity; the
                // cursor is only used to test whether a row exists and to read its stored splash
                // values.
                data = db.rawQuery(sql, null);

                // Logic to determine if the splash screen updated.
                if (data.moveToFirst()) {
                    // If the splash screen needs to be updated, set a flag to redownload.
                    int pathColIndex = data.getColumnIndex("splash_screen_path");
                    int overrideColIndex = data.getColumnIndex("splash_screen_override");
                    // For an existing row a download is requested when the server gives a usable
                    // path with the override on and either the path differs from the stored one or
                    // the stored override was not "true", e.g. stored "img/a/" and incoming
                    // "img/b/" gives "true". If both match, the key is left out of newCon, so the
                    // update keeps the row's current flag, including a "true" still pending from
                    // an earlier failed download.
                    if (imagePathIsSet && splashScreenOverridden) {
                        if ((!TextUtils.equals(data.getString(pathColIndex), newCon.getAsString("splash_screen_path"))) ||
                                (!"true".equals(data.getString(overrideColIndex)))) {
                            newCon.put("splash_screen_needs_update", "true");
                        }
                    } else {
                        // Without a usable path or without the override the flag is forced to
                        // "false", which also cancels any pending download for this fair.
                        newCon.put("splash_screen_needs_update", "false");
                    }

                    // This fair exists and we are updating it
                    whereArgs = String.valueOf(newCon.get("app_id"));
                    // Only columns present in newCon are rewritten;
                    // local_splash_screens_downloaded and the local image paths are never put here
                    // on the update path, so they keep their values.
                    rowsAffected = db.update("fairs", newCon, "app_id=?", new String[]{whereArgs});
                    if (rowsAffected == 0) { Log.e(TAG + "storeNewData", "Error updating existing row."); }
                } else {
                    // This fair is new and we are inserting it
                    newCon.put("local_splash_screens_downloaded", "false");
                    // A new fair needs a download under the same two conditions, with no stored
                    // values to compare against.
                    if (imagePathIsSet && splashScreenOverridden) {
                        newCon.put("splash_screen_needs_update", "true");
                    } else {
                        newCon.put("splash_screen_needs_update", "false");
                    }

                    // insert returns -1 on failure; that only logs, so the batch continues and can
                    // still be committed without this row.
                    rowID = db.insert("fairs", null, newCon);
                    if (rowID < 0) { Log.e(TAG + "storeNewData", "Error adding new row."); }
                }

                // Close cursor
                data.close();
            }

            // Committing only here means observers are notified once, after every row is written,
            // and only when the batch held records.
            if (json_len > 0) {
                db.setTransactionSuccessful();
                db.endTransaction();

                // After data change, notify a content observer that change has occurred.
                context.getContentResolver().notifyChange(Server.Fairs.CONTENT_URI, null);
            }
        } catch (Exception e) {
            Log.e(TAG + "parseNewData", e.getMessage());
            db.endTransaction();    //Roll back the partial changes.
            // The cursor is closed here because the close at the end of the loop body is skipped
            // when an exception interrupts an iteration.
            if (data != null) { data.close(); }
            return false;
        }

        return true;
    }

    /**
     * Requests fairs changed since dateOfLastUpdate, or all fairs when it is null, and stores
     * them; a failed parse returns false.
     */
    @Override
    public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate,
                                   int currentFairID, String currentFairPath, int currentAppID) {
        String connectString, connectParam, jsonString;
        JSONArray jsonArray;

        // Generate parameters for request
        connectParam = "";
        // A null date means no timestamp parameter, so the server is asked for the full list
        // rather than only changes.
        if (dateOfLastUpdate != null) {
            SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");

            // The timestamp is sent in GMT
            ft.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The formatter yields fourteen digits, year through second, in GMT whatever the
            // device's time zone.
            connectParam = "?timestamp=" + ft.format(dateOfLastUpdate);
        }

        // Send request to server
        connectString = ServerPathGen.getSchoolSubPath(Server.DataType.FAIRS) +
                        connectParam;
        // The path is at school level, not for one fair, so currentFairID and currentFairPath are
        // only passed through to parseNewData.
        jsonString = connect(connectString);
        try {
            // An empty response is treated as nothing to store and yields true; a body that is not
            // a JSON array throws and yields false.
            if (jsonString.length() != 0) {
                jsonArray = new JSONArray(jsonString);
                return this.parseNewData(context, db, currentFairID, currentFairPath, jsonArray, currentAppID);
            }
        } catch (Exception e) {
            Log.e(TAG+"retrieveNewData", e.getMessage());
            return false;
        }

        return true;
    }
    /**
     * Returns one JSON object from the given path, read through connectS3 when the build flag
     * USE_S3 is set and through connect otherwise; an empty body or one that fails to parse gives
     * null, with the error only logged.
     */
    @Override
    public JSONObject retrieveJSONData(String connectString) {
        JSONObject jsonObject;
        String jsonString;

        // Send request to server
        if (BuildConfig.USE_S3) {
            jsonString = connectS3(connectString);
        } else {
            jsonString = connect(connectString);
        }
        jsonObject = null;
        try {
            if (jsonString.length() != 0) {
                jsonObject = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Log.e(TAG+"retrieveJSONData", e.getMessage());
        }

        return(jsonObject);
    }

    // Helper method to download the splash screen images that have changed
    @Override
    public void downloadImageFiles(SQLiteDatabase db) {
        Cursor data;
        String sql;
        String imageBasePath, imagePath, localImagePath, whereArgs;
        ContentValues newCon;
        // Each name is appended to a fair's splash_screen_path, so that path is expected to end
        // with a separator, e.g. "img/x/" plus "splash_screen_text.png".
        final String[] SPLASH_SCREEN_IMAGES = {"splash_screen_background.png", "splash_screen_text.png",
                "sponsor_splash_screen_background.png", "sponsor_splash_screen_text.png"};
        // Each entry pairs a local-path column with the saved path of the image at the same index
        // in SPLASH_SCREEN_IMAGES; the array is reused across rows, but every slot is overwritten
        // before a row is written.
        final String[][] splashScreenPaths = {{"local_splash_screen_background_path",""},
                {"local_splash_screen_text_path",""},
                {"local_sponsor_splash_screen_background_path",""},
                {"local_sponsor_splash_screen_text_path",""}};

        // Find the fairs with changed splash screen images
        sql = "SELECT * FROM fairs WHERE splash_screen_needs_update = \"true\"";
        // Rows left "true" because an earlier attempt failed are selected again here, so downloads
        // are retried on every call.
        data = db.rawQuery(sql, null);

        if (data.moveToFirst()) {
            do {
                // The splash screen path and id are read by position, so this depends on the column order
                // of the fairs table.
                imageBasePath = data.getString(Server.Fairs.SPLASH_SCREEN_PATH_COLUMN);
                int recordId = data.getInt(Server.Fairs.ID_COLUMN);

                // Download all the splash screen images
                int i;
                for (i=0; i < SPLASH_SCREEN_IMAGES.length; i++) {
                    imagePath = imageBasePath + SPLASH_SCREEN_IMAGES[i];
                    // Saved files are prefixed with the row id, e.g. "7_", so each fair's images
                    // get distinct names.
                    localImagePath = downloadAndSaveImageWithPrefix(imagePath, Integer.toString(recordId)+"_");
                    if (localImagePath == null) {
                        // Error downloading image file; leave this record for a later attempt
                        break;
                    } else {
                        // Successfully downloaded splash screen image
                        splashScreenPaths[i][1] = localImagePath;
                    }
                }

                // Update the record with new local respective local splash screen paths
                if (i == SPLASH_SCREEN_IMAGES.length) {
                    // i reaches the array length only when the loop finished without a break, i.e.
                    // every image was saved.
                    newCon = new ContentValues();

                    // Splash screen images were downloaded for this record successfully
                    newCon.put("splash_screen_needs_update", "false");
                    newCon.put("local_splash_screens_downloaded", "true");
                    for (i=0; i < SPLASH_SCREEN_IMAGES.length; i++) {
                        newCon.put(splashScreenPaths[i][0], splashScreenPaths[i][1]);
                    }

                    // Finally update database
                    whereArgs = String.valueOf(recordId);
                    // The row is targeted by _id rather than app_id, using the same id read for
                    // the file prefix.
                    db.update("fairs", newCon, "_id=?", new String[]{whereArgs});
                }
            } while (data.moveToNext());
        }

        // Make sure to close cursor.
        data.close();
    }
}
