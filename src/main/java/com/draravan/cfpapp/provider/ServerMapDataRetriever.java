/*
 * Writes a downloaded batch of floor plans into the maps table in one transaction, and later
 * fetches the images they point to. parseNewData compares each incoming map_path with the stored
 * one to decide whether logo_needs_update is set. downloadImageFiles then reads the flagged rows,
 * saves each image under a prefix built from the row id, records the result and clears the flag. A
 * row whose download fails keeps its flag. The map screen hears by local broadcast when a round of
 * downloads starts and when it ends.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.activities.maps.MapParentFragment;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the current fair's floor plans into the "maps" table, keyed by app_id, and downloads each
 * new or moved floor plan image into the app's files (its name goes into server_logo_path).
 */
public class ServerMapDataRetriever extends ServerDataRetriever {
    private static final String TAG = "ServerMapDataRetriever";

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
                ContentValues newCon = new ContentValues();
                newCon.put("app_id", json.getInt("app_id"));
                newCon.put("name", json.getString("name"));
                newCon.put("map_path", json.getString("map_path"));
                newCon.put("is_active", json.getString("is_active"));
                newCon.put("updated_at", convertFromServerDate(json.getString("updated_at")).convertedDate);
                newCon.put("sort_order", json.getInt("sort_order"));
                newCon.put("bound_x1", json.getInt("bound_x1"));
                newCon.put("bound_y1", json.getInt("bound_y1"));
                newCon.put("bound_x2", json.getInt("bound_x2"));
                newCon.put("bound_y2", json.getInt("bound_y2"));
                newCon.put("fair_id", currentFairID);

                String[] args = {String.valueOf(newCon.get("app_id"))};
                // The stored map_path, looked up by app_id, tells both whether the row exists and
                // whether its image has moved.
                Cursor data = db.query("maps", new String[]{"map_path"}, "app_id=?", args, null, null, null);
                // When moveToFirst succeeds, the cursor sits on the stored row, which the
                // getString(0) below reads.
                boolean isNew = !data.moveToFirst();
                // A new or moved floor plan is downloaded; otherwise the stored flag stands, so a
                // failed download is tried again
                if (isNew || !newCon.getAsString("map_path").equals(data.getString(0))) {
                    newCon.put("logo_needs_update", "true");
                }
                data.close();

                // An existing row is updated in place. When the path is unchanged, newCon holds
                // neither logo_needs_update nor server_logo_path, so both keep their stored
                // values.
                if (!isNew) {
                    db.update("maps", newCon, "app_id=?", args);
                } else if (db.insert("maps", null, newCon) < 0) {
                    Log.e(TAG + "parseNewData", "Error adding new row.");
                }
            }
        } catch (Exception e) {
            // Any throw in the loop, such as a missing key, returns false without the commit or
            // the change notice.
            Log.e(TAG + "parseNewData", e.getMessage());
            db.endTransaction();    //Roll back the partial changes.
            return false;
        }

        // The commit and one change notice follow only a fully written, non-empty batch.
        if (arrayLength > 0) {
            db.setTransactionSuccessful();
            db.endTransaction();
            context.getContentResolver().notifyChange(Server.Maps.CONTENT_URI, null);
        }
        return true;
    }

    @Override
    public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
        return retrieveFairList(Server.DataType.MAPS, context, db, dateOfLastUpdate, currentFairID, currentFairPath, currentAppID);
    }

    @Override
    public void downloadImageFiles(SQLiteDatabase db) {
        // Every flagged row is picked up, whatever its fair, including rows left flagged by
        // earlier failed downloads.
        Cursor data = db.query("maps", new String[]{"_id", "map_path"}, "logo_needs_update = ?", new String[]{"true"}, null, null, null);
        // The start broadcast goes out only when there is work, and the end broadcast is tied to
        // the same check, so the screen gets both messages or neither.
        boolean downloading = data.getCount() > 0;
        if (downloading) {
            broadcastMaps("logo_needs_update");
        }
        while (data.moveToNext()) {
            // The row id keeps floor plans of different fairs with the same file name apart
            String localPath = downloadAndSaveImageWithPrefix(data.getString(1), "map" + data.getString(0) + "_");
            // A null result leaves the row flagged, so the next call tries it again.
            if (localPath != null) {
                ContentValues newCon = new ContentValues();
                newCon.put("server_logo_path", localPath);
                newCon.put("logo_needs_update", "false");
                // Updating by _id rather than by app_id targets exactly the row that was read.
                db.update("maps", newCon, "_id=?", new String[]{data.getString(0)});
            }
        }
        data.close();
        if (downloading) {
            broadcastMaps("maps");
        }
    }

    // Tells the map screen that floor plans are being downloaded, then that they are ready
    private static void broadcastMaps(String extra) {
        // Each broadcast carries one extra set to true: "logo_needs_update" when downloads start,
        // "maps" once they are done.
        LocalBroadcastManager.getInstance(DraraVan.getAppContext()).sendBroadcast(
                new Intent(MapParentFragment.MAPS_DOWNLOADED_MESSAGE).putExtra(extra, true));
    }
}
