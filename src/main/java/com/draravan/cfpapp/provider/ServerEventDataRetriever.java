/*
 * Stores one fair's events array in the events table, using app_id to match rows: an existing row
 * is updated, otherwise a new one is inserted. All rows are written in one transaction, which is
 * committed only when every element converts; observers of Server.Events.CONTENT_URI are then
 * notified. retrieveNewData fetches the fair's events from the server, optionally limited by a GMT
 * timestamp, and passes the array to parseNewData. downloadImageFiles does nothing, since events
 * carry no images.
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

public class ServerEventDataRetriever extends ServerDataRetriever {
	private static final String TAG = "ServerEventDataRetriever";

	@Override
	public boolean parseNewData(Context context, SQLiteDatabase db,
			int currentFairID, String currentFairPath, JSONArray jsonArray,
			int currentAppID) {
		int arrayLength = jsonArray.length();
		Log.d(TAG, "Downloading " + String.valueOf(arrayLength) + " updates.");

		// An empty array opens no transaction, sends no notification and returns true, so existing
		// rows are left untouched.
		if (arrayLength > 0) {
			db.beginTransaction();
		}

		for (int i = 0; i < arrayLength; i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				ContentValues newCon = new ContentValues();
				// app_id is the match key.
				newCon.put("app_id", json.getInt("app_id"));
				newCon.put("name", json.getString("name"));
				newCon.put("location", json.getString("location"));
				newCon.put("details", json.getString("details"));
				newCon.put("is_active", json.getString("is_active"));
				// fair_id comes from the caller rather than from the JSON, tying every row in this
				// array to the fair being synced.
				newCon.put("fair_id", currentFairID);
			
				// Both dates are stored in the convertedDate form returned by
				// convertFromServerDate, not as the raw server strings.
				newCon.put(
						"start_date",
						convertFromServerDate(
								json.getString("start_date")).convertedDate);
			
			
				newCon.put(
						"end_date",
						convertFromServerDate(
								json.getString("end_date")).convertedDate);

				newCon.put("formatted_time",json.getString("formatted_time"));
				// When a visibility field is absent, it is only logged and the column is left out.
				// An update then keeps the row's existing value, and an insert gets the column's
				// default.
				if (json.has("employer_visible")) {
					newCon.put("employer_visible",
							json.getString("employer_visible"));
				} else {
					Log.e(TAG + "retrieveNewData",
							"employer_visible not found in json.");
				}
				if (json.has("student_visible")) {
					newCon.put("student_visible",
							json.getString("student_visible"));
				} else {
					Log.e(TAG + "retrieveNewData",
							"student_visible not found in json.");
				}
				// app_id was read with getInt, so a numeric value is concatenated into this query.
				String sql = "SELECT * FROM events"
						+ " WHERE app_id = " + newCon.getAsLong("app_id");
				Cursor data = db.rawQuery(sql, null); // Remember to close the
														// cursor!
				if (data.moveToFirst()) {
					// If it does, then update it
					String whereArgs = String.valueOf(newCon.get("app_id"));
					// The same app_id key used in the lookup selects the row, so duplicate app_ids
					// in one array overwrite the earlier row.
					int rowsAffected = db.update("events",
							newCon, "app_id=?",
							new String[] { whereArgs });
					if (rowsAffected == 0) {
						Log.e(TAG + "storeNewData",
								"Error updating existing row.");
					}
				} else {
					// If it doesn't, then insert it
					long rowId = db.insert("events", null,
							newCon);
					if (rowId < 0) {
						Log.e(TAG + "storeNewData", "Error adding new row.");
					}
				}
				data.close();
			} catch (Exception e) {
				Log.e(TAG + "parseNewData", e.getMessage());
				// roll back the open transaction so the database is not left locked
				db.endTransaction();
				return false;
			}
		}
		// Reaching here means every element converted and was written, so the whole batch commits
		// at once.
		if (arrayLength > 0) {
			db.setTransactionSuccessful();
			db.endTransaction();
			context.getContentResolver().notifyChange(Server.Events.CONTENT_URI, null);
		}

		return true;
	}

	@Override
	public boolean retrieveNewData(Context context, SQLiteDatabase db,
			Date dateOfLastUpdate, int currentFairID, String currentFairPath,
			int currentAppID) {
		String connectParam = "";

		// A null date omits the parameter and asks for the full event list; otherwise the date is
		// formatted as yyyyMMddHHmmss in GMT.
		if (dateOfLastUpdate != null) {
			SimpleDateFormat ft = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			ft.setTimeZone(TimeZone.getTimeZone("GMT"));
			connectParam = "?timestamp=" + ft.format(dateOfLastUpdate);
		}

		String connectString = ServerPathGen.getFairSubPath(
				Server.DataType.EVENTS, currentFairPath) + connectParam;
		JSONArray jsonArray;
		String jsonString = connect(connectString);

		try {
			// An empty response means there is nothing to update and counts as success.
			if (jsonString.length() != 0)
				jsonArray = new JSONArray(jsonString);
			else
				return true;
			return parseNewData(context, db, currentFairID,
					currentFairPath, jsonArray, currentAppID);
		} catch (Exception e) {
			Log.e(TAG + "retrieveNewData", e.getMessage());
			return false;
		}
	}

	@Override
	public void downloadImageFiles(SQLiteDatabase db) {
		// images not downloaded for this object
	}
}
