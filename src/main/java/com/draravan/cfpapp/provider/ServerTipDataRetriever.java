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
 * This class will attempt to retrieve the tip data from the server.
 */
public class ServerTipDataRetriever  extends ServerDataRetriever {

    /** Private Constants */
    private static final String TAG = "ServerTipDataRetriever";

    /** Constructor */
    public ServerTipDataRetriever() {
        super();
    }

    /** Overrides */

    /**
     * A function to parse the data retrieved from the server.
     * @param context           Context    The context of the calling function/object.
     * @param db                SQLiteDatabase    The database used by the current app.
     * @param jsonArray         JSONArray    The JSONArray to parse.
     * @return            boolean    Whether the parsing was successful.
     */
    @Override
    public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID) {
        int arrayLength = jsonArray.length();

        Log.d(TAG, "Downloading " + String.valueOf(arrayLength) + " updates.");

        if( arrayLength > 0 ) {
            // An empty array opens no transaction, so the commit and the change notification below
            // are skipped as well.
            db.beginTransaction();  //Begin the transaction to prevent auto committing on every statement.
        }

        try {
            for(int jsonIndex = 0; jsonIndex < arrayLength; jsonIndex++) {
                //Grab the next object in the list.
                JSONObject json = jsonArray.getJSONObject(jsonIndex);
                ContentValues newCon = new ContentValues();

                //Pull out and verify the retrieved fields.
                newCon.put("app_id", json.getInt("app_id"));
                newCon.put("sort_order", json.getInt("sort_order"));
                newCon.put("title", json.getString("title"));
                newCon.put("content_url", json.getString("content_url"));
                newCon.put("is_active", json.getString("is_active"));
                // fair_id comes from the caller rather than the JSON, so every row in this batch
                // is tagged with the selected fair.
                newCon.put("fair_id", currentFairID);

                //Data that may not be provided by the server.
                if( json.has("employer_visible") ) {
                    newCon.put("employer_visible", json.getString("employer_visible"));
                }
                else {
                    // A missing visibility flag is only logged; on insert the column is left
                    // unset, and on update the stored value is kept.
                    Log.e( TAG + "parseNewData", "employer_visible not found in json.");
                }
                if( json.has("student_visible") ) {
                    newCon.put("student_visible", json.getString("student_visible"));
                }
                else {
                    Log.e( TAG + "parseNewData", "student_visible not found in json.");
                }

                //Check if the table already contains the new data.
                String sql = "SELECT * FROM tips WHERE app_id = " + newCon.getAsLong("app_id");
                Cursor data = db.rawQuery(sql, null);

                if( data.moveToFirst() ) {
                    //Data exists, update the row.
                    int affectedRows = db.update("tips", newCon, "app_id=?", new String[]{String.valueOf(newCon.get("app_id"))});
                    if (affectedRows == 0) {
                        //Failed to update the row.
                        Log.e(TAG + "parseNewData", "Error updating existing row.");
                    }
                } else {    //Record doesn't exist, so insert a new row.
                    long newRowId = db.insert("tips", null, newCon);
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
        catch(Exception e) {
            Log.e(TAG + "parseNewData", e.getMessage());
            // Any bad element or missing required field aborts the whole batch, and no tip from
            // this response is kept.
            db.endTransaction();    //Roll back the partial changes.
            return false;
        }

        if( arrayLength > 0 ) {
            db.setTransactionSuccessful();  //Allow the data to be committed.
            db.endTransaction();    //Perform the full commit.

            //Send a notification of the change to the content provider.
            // Observers are notified only after the commit, so readers never see a half-applied
            // batch.
            context.getContentResolver().notifyChange(Server.Tips.CONTENT_URI, null);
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
            // The timestamp is yyyyMMddHHmmss in GMT.
            SimpleDateFormat ft = new SimpleDateFormat ("yyyyMMddHHmmss");
            ft.setTimeZone(TimeZone.getTimeZone("GMT"));
            connectParam = "?timestamp=" + ft.format(dateOfLastUpdate);
        }

        // Append additional server specific path name data
        String connectString = ServerPathGen.getFairSubPath(Server.DataType.TIPS, currentFairPath) + connectParam;

        // Send the request to the server and grab the response
        String jsonString = connect(connectString);

        // Parse the results or report the failed connection
        try {
            // An empty response is treated as nothing to update and still counts as success.
            if( jsonString.length() != 0) {
                JSONArray jsonArray = new JSONArray(jsonString);
                ret = parseNewData(context, db, currentFairID, currentFairPath, jsonArray, currentAppID);
            }

        }
        catch(Exception e) {
            Log.e(TAG + "retrieveNewData", e.getMessage());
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
