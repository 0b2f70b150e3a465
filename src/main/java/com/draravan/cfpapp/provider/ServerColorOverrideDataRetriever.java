/*
 * Pulls a fair's color override records from the server and upserts them into the color_overrides
 * table. retrieveNewData builds the request URL, adding a GMT timestamp when an earlier update
 * date is given. It fetches the JSON text through the inherited connect and hands the parsed array
 * to parseNewData. parseNewData writes every record inside one transaction, matching existing rows
 * by mobile_app_id, and notifies observers of the color overrides URI once the batch commits. No
 * images are involved, so downloadImageFiles does nothing.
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

public class ServerColorOverrideDataRetriever extends ServerDataRetriever {

	private static final String TAG = "ServerColor_OverrideDataRetriever";
	
	/**
	 * Returns true when the whole array was stored, including an empty array, which opens no
	 * transaction and sends no change notice. If any element throws, the catch ends the
	 * transaction without marking it successful, so every row written in this call is rolled back
	 * and false is returned.
	 */
	@Override
	public boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID) {
		boolean retValue;
		ContentValues newCon;
		JSONObject jobj;
		Cursor data = null;
		int length = jsonArray.length();
		
		//Log
		Log.d(TAG, "Downloading " + String.valueOf(length) + " updates.");
		
		//Open transaction for database manipulation.
		if(length>0)
			db.beginTransaction();
		
		//Parse each dataobject.
		try {
			for (int i=0; i<length; i++) {
				jobj = jsonArray.getJSONObject(i);
				newCon = new ContentValues();
								
				// A missing key is only logged; the row is still written with whichever columns
				// were found.
				if(jobj.has("app_id"))
					newCon.put("mobile_app_id", jobj.getInt("app_id"));
				else
					Log.e(TAG+"retrieveNewData", "app_id not found in json.");						

				if(jobj.has("element"))
					newCon.put("element", jobj.getString("element"));
				else
					Log.e(TAG+"retrieveNewData", "element not found in json.");

				if(jobj.has("color"))
					newCon.put("color", jobj.getString("color"));
				else
					Log.e(TAG+"retrieveNewData", "color not found in json.");
				
				if(jobj.has("android"))
					newCon.put("android", jobj.getString("android"));
				else
					Log.e(TAG+"retrieveNewData", "android not found in json.");
				
				if(jobj.has("ios"))
					newCon.put("ios", jobj.getString("ios"));
				else
					Log.e(TAG+"retrieveNewData", "ios not found in json.");
				
				if(jobj.has("is_active"))
					newCon.put("is_active", jobj.getString("is_active"));
				else
					Log.e(TAG+"retrieveNewData", "is_active not found in json.");
				
				// Looks for a row already imported under the server's app_id, which is stored as
				// mobile_app_id; a match means update, none means insert.
				String sql = "SELECT * FROM color_overrides WHERE mobile_app_id = "+newCon.getAsLong("mobile_app_id");
				data = db.rawQuery(sql, null);
				
				if(data.moveToFirst()){
					//We're dealing with an existing row that we've already imported before.
					String[] args = {String.valueOf(newCon.get("mobile_app_id"))};
					int rowsAffected = db.update("color_overrides", newCon, "mobile_app_id=?", args);
					if(rowsAffected == 0)
						Log.e(TAG+"storeNewData", "Error updating existing row.");
				} else{
					//db.insert returns -1 on error.
					if(db.insert("color_overrides", null, newCon)<0)
						Log.e(TAG+"storeNewData", "Error adding new row.");
				}
									
				// One cursor is open per pass; the catch block also closes data in case a step
				// after rawQuery throws before this line.
				data.close();									
			}
			// Commit and notify only when a transaction was begun; the notice follows
			// endTransaction, so observers re-query committed rows.
			if(length>0){
				db.setTransactionSuccessful();
				db.endTransaction();
				
		    	context.getContentResolver().notifyChange(Server.Color_Overrides.CONTENT_URI, null);
			}
			retValue = true;
		} catch (Exception e) {
			Log.e(TAG+"parseNewData", e.getMessage());
			db.endTransaction();    //Roll back the partial changes.
			if(data != null)
				data.close();
			retValue = false;
		}
		return retValue;
	}

	/**
	 * With a last update date, the GMT timestamp limits the reply to newer records; for example
	 * 14:05:09 GMT makes the parameter end in 140509.
	 */
	@Override
	public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
		String connectString;
		String connectParam = "";
		JSONArray jsonArray;
		String jsonString;
		boolean retValue;
				
		if(dateOfLastUpdate!=null){
			// The last update time is sent as a GMT timestamp, so the
			// server returns only records changed after it.
			SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
			ft.setTimeZone(TimeZone.getTimeZone("GMT"));
			connectParam = "?timestamp="+ft.format(dateOfLastUpdate);			
		}
		connectString = ServerPathGen.getFairSubPath(Server.DataType.COLOR_OVERRIDES, currentFairPath)+connectParam; 

		jsonString = connect(connectString);
		
		try {
			// connect returns an empty string on failure, so nothing is parsed and the method
			// still returns true.
			if(jsonString.length()!=0){
				// A body that is not a JSON array throws here, and the method returns false.
				jsonArray = new JSONArray(jsonString);
				retValue = parseNewData(context, db, currentFairID, currentFairPath, jsonArray, currentAppID);
			} else
				retValue = true;
		} catch (Exception e) {
			Log.e(TAG+"retrieveNewData", e.getMessage());
			retValue = false;
		}
		
		return retValue;
	}
	
	@Override
	public void downloadImageFiles(SQLiteDatabase db) {
		//Not needed, but required by abstract class.
	}

}
