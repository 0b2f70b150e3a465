/*
 * Pulls a fair's field definitions from the server and mirrors them into the local fields table.
 * retrieveNewData builds the fair-specific path, adding a GMT timestamp when a previous update
 * date exists, and passes the parsed JSON array to parseNewData. parseNewData writes all records
 * in one transaction, matches existing rows by app_id, tags each with the current fair's id and
 * then notifies observers of Server.Fields.CONTENT_URI. Fields have no images, so
 * downloadImageFiles does nothing.
 */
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

public class ServerFieldDataRetriever extends ServerDataRetriever {
    private static final String TAG = "ServerFieldDataRetriever";

    @Override
    public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID) {
        JSONObject json;
        ContentValues newCon;
        String sql, whereArgs;
        Cursor data;
        long rowID;
        int rowsAffected;
        // With an empty array no transaction is opened and the method returns true without writing
        // or notifying.
        int json_len = jsonArray.length();
        Log.d(TAG, "Downloading "+String.valueOf(json_len)+" updates." );
        if (json_len > 0) {
            db.beginTransaction();
        }
        // Every key is optional, so a missing one only logs; an exception comes from a non-object
        // element or a wrongly typed value, such as a non-numeric sort_order, and ends the
        // transaction without marking it successful, discarding the rows already written.
        try {
            for (int i = 0; i < json_len; i++) {
                json = jsonArray.getJSONObject(i);
                newCon = new ContentValues();

                // The following fields may or may not be present across all fairs.
                if (json.has("app_id")) { newCon.put("app_id", json.getInt("app_id"));
                } else { Log.e(TAG + "parseNewData", "app_id not found in json."); }

                if (json.has("sort_order")) { newCon.put("sort_order", json.getInt("sort_order"));
                } else { Log.e(TAG + "parseNewData", "sort_order not found in json."); }

                if (json.has("field_name")) { newCon.put("field_name", json.getString("field_name"));
                } else { Log.e(TAG + "parseNewData", "field_name not found in json."); }

                if (json.has("display_name")) { newCon.put("display_name", json.getString("display_name"));
                } else { Log.e(TAG + "parseNewData", "display_name not found in json."); }

                if (json.has("is_active")) { newCon.put("is_active", json.getString("is_active"));
                } else { Log.e(TAG + "parseNewData", "is_active not found in json."); }

                if (json.has("is_filterable")) { newCon.put("is_filterable", json.getString("is_filterable"));
                } else { Log.e(TAG + "parseNewData", "is_filterable not found in json."); }

                if (json.has("filters_segment_title")) { newCon.put("filters_segment_title", json.getString("filters_segment_title"));
                } else { Log.e(TAG + "parseNewData", "filters_segment_title not found in json."); }

                // The following are set locally rather than taken from the server data
                newCon.put("fair_id", currentFairID);

                // Insert the element into the data-store
                sql = "SELECT * FROM fields WHERE app_id = "+newCon.getAsLong("app_id");
                // If app_id was absent, getAsLong gives null, the query compares app_id with NULL,
                // matches nothing, and the record is inserted.
                data = db.rawQuery(sql, null);
                if (data.moveToFirst()) {
                    // This field exists and we are updating it
                    whereArgs = String.valueOf(newCon.get("app_id"));
                    // Only columns present in newCon change, so a key missing from the JSON leaves
                    // the stored value as it was.
                    rowsAffected = db.update("fields", newCon, "app_id=?", new String[]{whereArgs});

                    if (rowsAffected == 0) { Log.e(TAG + "parseNewData", "Error updating existing row."); }
                } else {
                    // This field is new and we are inserting it
                    rowID = db.insert("fields", null, newCon);

                    if (rowID < 0) {
                        Log.e(TAG + "parseNewData", "Error adding new row.");
                    }
                }
                // Close cursor
                data.close();
            }
            // Commit and notification come after the whole array is written, so observers are told
            // once per batch.
            if (json_len > 0) {
                db.setTransactionSuccessful();
                db.endTransaction();

                // After data change, notify a content observer that change has occurred.
                context.getContentResolver().notifyChange(Server.Fields.CONTENT_URI, null);
            }
        } catch (Exception e) {
            Log.e(TAG+"parseNewData", e.getMessage());
            db.endTransaction();    //Roll back the partial changes.
            return false;
        }

        return true;
    }

    /**
     * Fetches fields for currentFairPath that changed since dateOfLastUpdate; returns false when
     * parseNewData fails.
     */
    @Override
    public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
        String connectString, connectParam, jsonString;
        JSONArray jsonArray;

        // Generate parameters for request
        connectParam = "";
        // Without a previous update date no timestamp is sent, so the server is asked for every
        // field of this fair.
        if (dateOfLastUpdate != null) {
            SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");

            // The timestamp is sent in GMT
            ft.setTimeZone(TimeZone.getTimeZone("GMT"));
            connectParam = "?timestamp="+ft.format(dateOfLastUpdate);
        }

        // Send request to server
        connectString = ServerPathGen.getFairSubPath(Server.DataType.FIELDS, currentFairPath) + connectParam;
        jsonString = connect(connectString);
        try {
            // An empty body stores nothing and returns true; a body that fails to parse returns
            // false.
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
     * Fields carry no images, so there is nothing to download.
     */
    @Override
    public void downloadImageFiles(SQLiteDatabase db) {
        // Noop
    }
}
