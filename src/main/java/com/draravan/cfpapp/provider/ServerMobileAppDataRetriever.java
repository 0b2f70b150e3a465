/*
 * Downloads the school list from the server root and writes each entry into the mobile_apps table
 * by app_id, all in one transaction, then notifies observers of the mobile apps URI.
 * retrieveNewData goes through the overridden retrieveJSONData, which fetches the root list file
 * whatever path it is given. It then passes that file's mobile_apps array to parseNewData. A
 * failed download or a file without that array yields false.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the list of schools (mobile apps) of the employer build into the "mobile_apps" table,
 * keyed by app_id. The list file is an object holding the "mobile_apps" array.
 */
public class ServerMobileAppDataRetriever extends ServerDataRetriever {
    private static final String TAG = "ServerMobileAppDataRetriever";

    @Override
    public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID) {
        int arrayLength = jsonArray.length();
        Log.d(TAG, "Downloading " + String.valueOf(arrayLength) + " updates.");

        // An empty list opens no transaction, writes nothing and sends no notice, but still
        // returns true.
        if (arrayLength > 0) {
            db.beginTransaction();
        }

        try {
            for (int i = 0; i < arrayLength; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                ContentValues newCon = new ContentValues();
                newCon.put("app_id", json.getInt("app_id"));
                newCon.put("name", json.getString("name"));
                newCon.put("short_name", json.getString("short_name"));
                newCon.put("is_active", json.getString("is_active"));
                newCon.put("has_active_fairs", json.getString("has_active_fairs"));
                newCon.put("employer_visible", json.getString("employer_visible"));
                // getInt accepts a number or numeric text such as "3". Anything else throws and
                // fails the whole batch.
                newCon.put("mobile_app_rev", json.getInt("mobile_app_rev"));
                newCon.put("fair_list_screen_title", json.getString("fair_list_screen_title"));

                String[] args = {String.valueOf(newCon.get("app_id"))};
                // The && short-circuits: insert runs only when the update matched 0 rows. A failed
                // insert is only logged, and the batch still commits.
                if (db.update("mobile_apps", newCon, "app_id=?", args) == 0 && db.insert("mobile_apps", null, newCon) < 0) {
                    Log.e(TAG + "parseNewData", "Error adding new row.");
                }
            }
        } catch (Exception e) {
            // Leaving without setTransactionSuccessful discards this batch. No change notice is
            // sent.
            Log.e(TAG + "parseNewData", e.getMessage());
            db.endTransaction();    //Roll back the partial changes.
            return false;
        }

        // The commit and one change notice come only after every element has been written.
        if (arrayLength > 0) {
            db.setTransactionSuccessful();
            db.endTransaction();
            context.getContentResolver().notifyChange(Server.Mobile_Apps.CONTENT_URI, null);
        }
        return true;
    }

    @Override
    public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
        // This call lands on the override below, so it fetches the root school list and ignores
        // the value of currentFairPath.
        JSONObject json = retrieveJSONData(currentFairPath);
        try {
            // A null download short-circuits to false before getJSONArray is reached. An object
            // without a mobile_apps array throws JSONException, which is caught below.
            return json != null && parseNewData(context, db, currentFairID, currentFairPath, json.getJSONArray("mobile_apps"), currentAppID);
        } catch (JSONException e) {
            Log.e(TAG + "retrieveNewData", e.getMessage());
            return false;
        }
    }

    // The list belongs to no school or fair, so the argument is not used
    @Override
    public JSONObject retrieveJSONData(String connectString) {
        return new ServerFairDataRetriever().retrieveJSONData(ServerPathGen.getSchoolSubPath(Server.DataType.MOBILE_APPS));
    }

    @Override
    public void downloadImageFiles(SQLiteDatabase db) {
        // No images for this data type
    }
}
