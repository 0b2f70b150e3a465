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
 * This class will attempt to retrieve the title override data from the server.
 */
public class ServerTitleOverrideDataRetriever extends ServerDataRetriever {

    /** Private Constants */
    private static final String TAG = "ServerTitleOverrideDataRetriever";

    /** Constructor */
    public ServerTitleOverrideDataRetriever() {
        super();
    }

    /** Overrides */

    /**
     * A function to parse the data retrieved from the server.
     * @param context           Context    The context of the calling function/object.
     * @param db                SQLiteDatabase    The database used by the current app.
     * @param jsonFairArray     JSONArray    The JSONArray of fairs to parse.
     * @return            boolean    Whether the parsing was successful.
     */
    @Override
    public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonFairArray, int currentAppID) {
        int fairArrayLength = jsonFairArray.length();

        if( fairArrayLength > 0 ) {
            // The transaction spans every fair in the response, so a failure in any fair discards
            // the overrides of all fairs.
            db.beginTransaction();  //Begin the transaction to prevent auto committing on every statement.
        }

        try {
            for(int fairIndex = 0; fairIndex < fairArrayLength; ++fairIndex) {
                //Grab the next object in the list.
                JSONObject jsonFair = jsonFairArray.getJSONObject(fairIndex);
                // Each top-level element is a fair that wraps its own title_overrides array.
                JSONArray jsonArray = jsonFair.getJSONArray("title_overrides");
                int arrayLength = jsonArray.length();
                Log.d(TAG, "Downloading " + String.valueOf(arrayLength) + " updates.");

                for (int jsonIndex = 0; jsonIndex < arrayLength; jsonIndex++) {
                    //Grab the next object in the list.
                    JSONObject json = jsonArray.getJSONObject(jsonIndex);
                    ContentValues newCon = new ContentValues();

                    //Pull out and verify the retrieved fields.
                    if (json.has("app_id")) {
                        newCon.put("app_id", json.getInt("app_id"));
                    } else {
                        Log.e(TAG + "parseNewData", "app_id not found in json.");
                    }
                    if (json.has("element")) {
                        newCon.put("element", json.getString("element"));
                    } else {
                        Log.e(TAG + "parseNewData", "element not found in json.");
                    }
                    if (json.has("value")) {
                        newCon.put("value", json.getString("value"));
                    } else {
                        Log.e(TAG + "parseNewData", "value not found in json.");
                    }

                    if (json.has("android")) {
                        newCon.put("android", json.getString("android"));
                    } else {
                        Log.e(TAG + "parseNewData", "android not found in json.");
                    }
                    if (json.has("ios")) {
                        newCon.put("ios", json.getString("ios"));
                    } else {
                        Log.e(TAG + "parseNewData", "ios not found in json.");
                    }
                    if (json.has("is_active")) {
                        newCon.put("is_active", json.getString("is_active"));
                    } else {
                        Log.e(TAG + "parseNewData", "is_active not found in json.");
                    }

                    if (json.has("fair_id")) {
                        // fair_id is taken from the JSON as a string rather than from
                        // currentFairID, since one response can hold several fairs.
                        newCon.put("fair_id", json.getString("fair_id"));
                    } else {
                        Log.e(TAG + "parseNewData", "fair_id not found in json.");
                    }


                    //Data that may not be provided by the server.
                    if (json.has("employer_visible")) {
                        newCon.put("employer_visible", json.getString("employer_visible"));
                    } else {
                        Log.e(TAG + "parseNewData", "employer_visible not found in json.");
                    }
                    if (json.has("student_visible")) {
                        newCon.put("student_visible", json.getString("student_visible"));
                    } else {
                        Log.e(TAG + "parseNewData", "student_visible not found in json.");
                    }


                    //Check if the table already contains the new data.
                    String sql = "SELECT * FROM title_overrides WHERE app_id = " + newCon.getAsLong("app_id");
                    Cursor data = db.rawQuery(sql, null);

                    if (data.moveToFirst()) {
                        //Data exists, update the row.
                        int affectedRows = db.update("title_overrides", newCon, "app_id=?", new String[]{String.valueOf(newCon.get("app_id"))});
                        if (affectedRows == 0) {
                            //Failed to update the row.
                            Log.e(TAG + "parseNewData", "Error updating existing row.");
                        }
                    } else {    //Record doesn't exist, so insert a new row.
                        long newRowId = db.insert("title_overrides", null, newCon);
                        //Check for successful apply.
                        if (newRowId < 0L) {
                            //Failed to add the row.
                            Log.e(TAG + "parseNewData", "Error adding new row.");
                        }
                    }

                    //Close the results.
                    data.close();
                }
            }
        }
        catch(Exception e) {
            Log.e( TAG + "parseNewData", e.getMessage());
            // Rolls back the whole response, so no override from any fair is kept after one bad
            // element.
            db.endTransaction();    //Roll back the partial changes.
            return false;
        }

        if( fairArrayLength > 0 ) {
            db.setTransactionSuccessful();  //Allow the data to be committed.
            db.endTransaction();    //Perform the full commit.

            //Send a notification of the change to the content provider.
            context.getContentResolver().notifyChange(Server.Title_Overrides.CONTENT_URI, null);
        }

        return true;
    }

    /**
     * The function that will attempt to retrieve new data.
     * @param context           Context    The context of the calling function/object.
     * @param db            SQLiteDatabase    The database used by the current app.
     * @param dateOfLastUpdate    Date    The date of the last update.  Null if unknown.
     * @param currentFairID     int The ID of the currently selected fair.
     * @param currentFairPath   String  The URL path extension for the currently selected fair.
     * @param currentAppID      int The ID of the current app.
     * @return            boolean    True if the update was successful, otherwise false.
     */
    @Override
    public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
        boolean ret = true;
        String connectParam = "";

        // Optionally add parameters
        if( dateOfLastUpdate != null ) {
            SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmss");
            ft.setTimeZone(TimeZone.getTimeZone("GMT"));
            connectParam = "?timestamp=" + ft.format(dateOfLastUpdate);
        }

        // Append additional server specific path name data
        String connectString = ServerPathGen.getFairSubPath(Server.DataType.TITLE_OVERRIDES, currentFairPath) + connectParam;

        // Send the request to the server and grab the response
        String jsonString = connect(connectString);

        // Parse the results or report the failed connection
        try {
            if( jsonString.length() != 0) {
                JSONArray jsonArray = new JSONArray(jsonString);
                ret = parseNewData(context, db, currentFairID, currentFairPath, jsonArray, currentAppID);
            }

        }
        catch(Exception e) {
            Log.e( TAG + "retrieveNewData", e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Downloads the image files for this data type.
     * No image downloading for this data type so it currently does nothing.
     * @param db            SQLiteDatabase    The database used by the current app.
     */
    @Override
    public void downloadImageFiles(SQLiteDatabase db) {
        //Intentionally blank.
    }
}
