package com.draravan.cfpapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs filter values for the current fair into the local "filters" table, keyed by app_id.
 */
public class ServerFilterDataRetriever extends ServerDataRetriever {
    private static final String TAG = "ServerFilterDataRetriever";

    /**
     * Returns false on any exception, rolling back the transaction it opened.
     */
    @Override
    public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID) {
        JSONObject json;
        ContentValues newCon;
        String sql, whereArgs;
        Cursor data;
        long rowID;
        int rowsAffected;
        int json_len = jsonArray.length();
        Log.d(TAG, "Downloading "+String.valueOf(json_len)+" updates." );
        if (json_len > 0) {
            db.beginTransaction();
        }
        try {
            for (int i = 0; i < json_len; i++) {
                json = jsonArray.getJSONObject(i);
                newCon = new ContentValues();

                // The following fields may or may not be present across all fairs.
                if (json.has("app_id")) { newCon.put("app_id", json.getInt("app_id"));
                } else { Log.e(TAG + "parseNewData", "app_id not found in json."); }

                if (json.has("field_name")) { newCon.put("field_name", json.getString("field_name"));
                } else { Log.e(TAG + "parseNewData", "field_name not found in json."); }

                if (json.has("value")) { newCon.put("value", json.getString("value"));
                } else { Log.e(TAG + "parseNewData", "value not found in json."); }

                if (json.has("parent")) { newCon.put("parent", json.getString("parent"));
                } else { Log.e(TAG + "parseNewData", "parent not found in json."); }

                if (json.has("is_active")) { newCon.put("is_active", json.getString("is_active"));
                } else { Log.e(TAG + "parseNewData", "is_active not found in json."); }

                // The following are set locally rather than taken from the server data
                newCon.put("fair_id", currentFairID);

                // Insert the element into the data-store
                sql = "SELECT * FROM filters WHERE app_id = "+newCon.getAsLong("app_id");
                data = db.rawQuery(sql, null);
                if (data.moveToFirst()) {
                    // This filter exists and we are updating it
                    whereArgs = String.valueOf(newCon.get("app_id"));
                    rowsAffected = db.update("filters", newCon, "app_id=?", new String[]{whereArgs});

                    // Don't update the "is_selected" value, keep it the same.
                    if (rowsAffected == 0) { Log.e(TAG + "parseNewData", "Error updating existing row."); }
                } else {
                    // This filter is new and we are inserting it
                    newCon.put("is_selected", "false");
                    rowID = db.insert("filters", null, newCon);

                    if (rowID < 0) {
                        Log.e(TAG + "parseNewData", "Error adding new row.");
                    }
                }
                // Close cursor
                data.close();
            }
            // Commit and notify only when a transaction was actually opened.
            if (json_len > 0) {
                db.setTransactionSuccessful();
                db.endTransaction();

                // After data change, notify a content observer that change has occurred.
                context.getContentResolver().notifyChange(Server.Filters.CONTENT_URI, null);
            }
        } catch (Exception e) {
            Log.e(TAG+"parseNewData", e.getMessage());
            db.endTransaction();    //Roll back the partial changes.
            return false;
        }

        return true;
    }

    @Override
    public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
        String connectString, connectParam, jsonString;
        JSONArray jsonArray;
        boolean success;

        // Generate parameters for request
        connectParam = "";
        if (dateOfLastUpdate != null) {
            SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");

            // The timestamp is sent in GMT
            ft.setTimeZone(TimeZone.getTimeZone("GMT"));
            connectParam = "?timestamp="+ft.format(dateOfLastUpdate);
        }

        // Send request to server
        connectString = ServerPathGen.getFairSubPath(Server.DataType.FILTERS, currentFairPath) + connectParam;
        jsonString = connect(connectString);
        success = false;
        try {
            if (jsonString.length() != 0) {
                jsonArray = new JSONArray(jsonString);
                success = this.parseNewData(context, db, currentFairID, currentFairPath, jsonArray, currentAppID);
            }
        } catch (Exception e) {
            Log.e(TAG+"retrieveNewData", e.getMessage());
            return false;
        }

        return(success);
    }

    @Override
    public void downloadImageFiles(SQLiteDatabase db) {
        // NOOP
    }
}
