/*
 * Writes one downloaded batch of announcements into the announcements table inside a single
 * transaction, then notifies observers of the announcements URI. Each element is written by update
 * if its app_id is stored, otherwise by insert. retrieveNewData hands the download to the
 * inherited retrieveFairList under the ANNOUNCEMENTS type.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the current fair's announcements into the "announcements" table, keyed by app_id.
 * New announcements start as not viewed; an update keeps the viewed flag.
 */
public class ServerAnnouncementDataRetriever extends ServerDataRetriever {
    private static final String TAG = "ServerAnnouncementDataRetriever";

    @Override
    public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID) {
        int arrayLength = jsonArray.length();
        Log.d(TAG, "Downloading " + String.valueOf(arrayLength) + " updates.");

        // An empty batch opens no transaction, writes nothing and sends no change notice, but
        // still returns true.
        if (arrayLength > 0) {
            db.beginTransaction();
        }

        try {
            for (int i = 0; i < arrayLength; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                // A missing key makes getString or getInt throw, which aborts the whole batch
                // through the catch below.
                DateContainer updatedAt = convertFromServerDate(json.getString("updated_at"));
                ContentValues newCon = new ContentValues();
                newCon.put("app_id", json.getInt("app_id"));
                newCon.put("message", json.getString("message"));
                newCon.put("is_active", json.getString("is_active"));
                newCon.put("updated_at", updatedAt.convertedDate);
                // e.g. "Sun, Dec 13, 9:30 AM"
                newCon.put("updated_at_string", updatedAt.prettyConvertedDate + ", " + updatedAt.prettyConvertedTime);
                newCon.put("employer_visible", json.getString("employer_visible"));
                newCon.put("student_visible", json.getString("student_visible"));
                newCon.put("fair_id", currentFairID);

                // The update runs first. has_been_viewed is put only after the update matched 0
                // rows, so an update never writes that column.
                String[] args = {String.valueOf(newCon.get("app_id"))};
                if (db.update("announcements", newCon, "app_id=?", args) == 0) {
                    newCon.put("has_been_viewed", "false");
                    // A failed insert is only logged. The loop goes on and the batch still
                    // commits.
                    if (db.insert("announcements", null, newCon) < 0) {
                        Log.e(TAG + "parseNewData", "Error adding new row.");
                    }
                }
            }
        } catch (Exception e) {
            // Ending without setTransactionSuccessful discards every row of this batch. No change
            // notice is sent, and the caller gets false.
            Log.e(TAG + "parseNewData", e.getMessage());
            db.endTransaction();    //Roll back the partial changes.
            return false;
        }

        // The commit and the single change notice come only after every element has been written,
        // so observers reload once per batch.
        if (arrayLength > 0) {
            db.setTransactionSuccessful();
            db.endTransaction();
            context.getContentResolver().notifyChange(Server.Announcements.CONTENT_URI, null);
        }
        return true;
    }

    @Override
    public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
        // The fetch, and its date and fair filtering, are done by the shared base class method.
        return retrieveFairList(Server.DataType.ANNOUNCEMENTS, context, db, dateOfLastUpdate, currentFairID, currentFairPath, currentAppID);
    }

    @Override
    public void downloadImageFiles(SQLiteDatabase db) {
        // No images for this data type
    }
}
