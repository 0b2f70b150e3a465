/*
 * Syncs a fair's company list from the server into the companies table and then prefetches each
 * company's logo and banner ad images. retrieveNewData fetches JSON, optionally limited by a GMT
 * timestamp of the last update, and passes the array to parseNewData. parseNewData upserts each
 * company by app_id in one transaction and sets the logo_needs_update and banner_ad_needs_update
 * flags. downloadImageFiles reads those flags back from the table and queues each flagged image
 * URL into Fresco's disk cache. is_favorite and is_visited are written only when a company is
 * first inserted, so an update leaves the user's marks as they were.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.custom.CFPRequestListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerCompanyDataRetriever extends ServerDataRetriever {
	
	private static final String TAG = "ServerCompanyDataRet";
	
	/**
	 * Keys read with getString or getInt without a has() check are required: if one is missing the
	 * JSON call throws, the batch is rolled back and false is returned. Keys guarded by has() are
	 * optional and are only logged when absent.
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
				
				newCon.put("name", jobj.getString("name"));
				newCon.put("description", jobj.getString("description"));
				newCon.put("booth_number", jobj.getString("booth_number"));
				newCon.put("website", jobj.getString("website"));					
				JSONObject nestedLogoJson = jobj.getJSONObject("logo");
				newCon.put("logo_path", nestedLogoJson.getString("url"));
				newCon.put("jobs", jobj.getString("jobs"));
				newCon.put("is_active", jobj.getString("is_active"));
				newCon.put("x1", jobj.getString("x1"));
				newCon.put("y1", jobj.getString("y1"));
				newCon.put("field_1", jobj.getString("field_1"));
				newCon.put("field_2", jobj.getString("field_2"));
				newCon.put("field_3", jobj.getString("field_3"));
				newCon.put("field_4", jobj.getString("field_4"));
				newCon.put("field_5", jobj.getString("field_5"));
				newCon.put("is_sponsor", jobj.getString("is_sponsor"));
				
				// fair_id comes from the caller, not the JSON, tying each row to the fair being
				// synced.
				newCon.put("app_id", jobj.getInt("app_id"));
				newCon.put("fair_id", currentFairID);
				
				if(jobj.has("day_attending"))
					newCon.put("day_attending", jobj.getString("day_attending"));
				else
					Log.e(TAG, "retrieveNewData-day_attending not found in json.");
				
				
				if(jobj.has("industries"))
					newCon.put("industries", jobj.getString("industries"));
				else
					Log.e(TAG, "retrieveNewData-industries not found in json.");
				
				if(jobj.has("majors"))
					newCon.put("majors", jobj.getString("majors"));
				else
					Log.e(TAG, "retrieveNewData-majors not found in json.");
				
				if(jobj.has("work_authorizations"))
					newCon.put("work_authorizations", jobj.getString("work_authorizations"));
				else
					Log.e(TAG, "retrieveNewData-work_authorizations not found in json.");				
				
				if(jobj.has("position_types"))
					newCon.put("position_types", jobj.getString("position_types"));
				else
					Log.e(TAG, "retrieveNewData-position_types not found in json.");				
				
				if(jobj.has("degree_levels"))
					newCon.put("degree_levels", jobj.getString("degree_levels"));
				else
					Log.e(TAG, "retrieveNewData-degree_levels not found in json.");				
				
				// Add Map Mobile App Id, if it exists			
				if(jobj.has("map_app_id")){					
					// A JSON null map_app_id is stored as 0 rather than making getInt throw.
					int map_app_id = 0;
					if(!jobj.isNull("map_app_id"))
						map_app_id = jobj.getInt("map_app_id");
					newCon.put("map_app_id", map_app_id);
				}else
					Log.e(TAG, "retrieveNewData: map_app_id not found in json.");				
				
				//Android code default ('null' string)
				boolean imageIsEmpty;
				// Android's org.json getString returns the text null for a JSON null, so that text
				// and a blank string both count as no logo.
				String imagePath = nestedLogoJson.getString("url");
				if(!imagePath.equals("null") && imagePath.trim().length() != 0)
					imageIsEmpty = false;
				else
					imageIsEmpty = true;
				// Both update flags start as true and are switched off below when the image is
				// unchanged or absent; downloadImageFiles prefetches only rows still marked true.
				newCon.put("logo_needs_update", "true");
				
				String bannerImagePath = null;
				boolean bannerImageIsEmpty;
				
				// Add show_banner_ad
				if(jobj.has("show_banner_ad"))
					newCon.put("show_banner_ad", jobj.getString("show_banner_ad"));
				else
					Log.e(TAG, "retrieveNewData: show_banner_ad not found in json.");
				
				// Add banner_ad_background_color
				if(jobj.has("banner_ad_background_color"))
					newCon.put("banner_ad_background_color", jobj.getString("banner_ad_background_color"));
				else
					Log.e(TAG, "retrieveNewData: banner_ad_background_color not found in json.");
				
				// Add banner_ad_image_url
				if(jobj.has("banner_ad_image_url")){
					bannerImagePath = jobj.getString("banner_ad_image_url");
					newCon.put("banner_ad_image_url", bannerImagePath);
				}else
					Log.e(TAG, "retrieveNewData: banner_ad_image_url not found in json.");
				
				// Establish whether the path is empty
				bannerImageIsEmpty = TextUtils.isEmpty(bannerImagePath);
				
				// Remember that we need to update the banner image in the database.
				newCon.put("banner_ad_needs_update", "true");
				
				String sql = "SELECT * FROM companies WHERE app_id = "+newCon.getAsLong("app_id");
				data = db.rawQuery(sql, null);
				
				if(data.moveToFirst()){
					//We're dealing with an existing company that we've already imported before.
					// For the logo path
					int logoPathColIndex = data.getColumnIndex("logo_path");
					// Same logo URL as stored: no download needed. A changed URL that is now empty
					// also needs none, and local_logo_path is cleared. A changed, non-empty URL
					// keeps the flag true.
					if( data.getString(logoPathColIndex).equals(newCon.getAsString("logo_path")) )
						newCon.put("logo_needs_update", "false");
					else if(imageIsEmpty){
						newCon.put("logo_needs_update", "false");
						newCon.put("local_logo_path", "");
					}
					
					// For the banner image path
					int bannerImagePathColIndex = data.getColumnIndex("banner_ad_image_url");
					// TextUtils.equals treats two nulls as equal, so a banner absent both before
					// and now clears the flag; a changed banner that is now empty is stored as an
					// empty string.
					if( TextUtils.equals(data.getString(bannerImagePathColIndex), newCon.getAsString("banner_ad_image_url")) )
						newCon.put("banner_ad_needs_update", "false");
					else if(bannerImageIsEmpty){
						newCon.put("banner_ad_needs_update", "false");
						newCon.put("banner_ad_image_url", "");
					}
					
					String[] args = {String.valueOf(newCon.get("app_id"))};
					int rowsAffected = db.update("companies", newCon, "app_id=?", args);
					if(rowsAffected == 0)
						Log.e(TAG, "storeNewData - Error updating existing row.");
				} else{
					//if loading company  for first time, it is not favorite
					newCon.put("is_favorite", "false");
					newCon.put("is_visited", "false");
					
					if(imageIsEmpty)
						newCon.put("logo_needs_update", "false");
					if(bannerImageIsEmpty)
						newCon.put("banner_ad_needs_update", "false");
					
					//db.insert returns -1 on error.
					if(db.insert("companies", null, newCon)<0)
						Log.e(TAG, "storeNewData - Error adding new row.");
				}
									
				data.close();
			}
			
			// Commit and notify only when a transaction was begun; the notice follows
			// endTransaction, so observers see committed rows.
			if(length>0){
				db.setTransactionSuccessful();
				db.endTransaction();
				
		    	context.getContentResolver().notifyChange(Server.Companies.CONTENT_URI, null);
			}
			retValue = true;
		} catch (Exception e) {
			Log.e(TAG, "parseNewData - JSON Parse Failed:" + e.getMessage());
			db.endTransaction();    //Roll back the partial changes.
			if(data != null)
				data.close();
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Returns true with nothing stored when connect yields an empty string; a body that is not a
	 * JSON array, or a failed parse, returns false.
	 */
	@Override
	public boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID) {
		String connectString;
		String connectParam = "";
		JSONArray jsonArray;
		String jsonString;
		boolean retValue;
				
		if(dateOfLastUpdate!=null){
			SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
			ft.setTimeZone(TimeZone.getTimeZone("GMT"));
			connectParam = "?timestamp="+ft.format(dateOfLastUpdate);			
		}
		connectString = ServerPathGen.getFairSubPath(Server.DataType.COMPANIES, currentFairPath)+connectParam; 

		jsonString = connect(connectString);
		
		try {
			if(jsonString.length()!=0){
				jsonArray = new JSONArray(jsonString);
				retValue = parseNewData(context, db, currentFairID, currentFairPath, jsonArray, currentAppID);
			} else
				retValue = true;
		} catch (Exception e) {
			Log.e(TAG, "retrieveNewData" + e.getMessage());
			retValue = false;
		}
		
		return retValue;
	}
	
	/**
	 * Selects rows by the flags parseNewData wrote, so it has work to do only after company data
	 * has been stored.
	 */
	@Override
	public void downloadImageFiles(SQLiteDatabase db){		
		// Download Company Logo Images
		queryAndDownloadImagePaths(db, "companies", "logo_needs_update", Server.Companies.LOGO_PATH_COLUMN, "LOGO");
		// Download Company Banner Ad Images
		queryAndDownloadImagePaths(db, "companies", "banner_ad_needs_update", Server.Companies.BANNER_AD_IMAGE_URL_COLUMN, "BANNER_AD");
	}
	
	// Grabs the rows whose image needs updating and prefetches each image to the disk cache, reporting to the CFPRequestListener
	private void queryAndDownloadImagePaths(SQLiteDatabase db, String tableName, String needsUpdateColumnName, int imagePathColumn, String imageType){
		// Matches the text true, as parseNewData writes the flags as strings.
		String sql = "SELECT * FROM "+tableName+" WHERE "+needsUpdateColumnName+" = \"true\"";
		Cursor data = db.rawQuery(sql, null);
		if(data.moveToFirst()){
            ImageRequest request;
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            // One listener serves every request in this pass; setCompanyName is called on it for
            // each row before that row's request is built.
            CFPRequestListener cfpRequestListener = new CFPRequestListener(imageType);
           
            do{
            	// imagePathColumn and NAME_COLUMN are positions in the SELECT * result, so they
            	// depend on the table's column order.
            	String imagePath = data.getString(imagePathColumn);
            	cfpRequestListener.setCompanyName(data.getString(Server.Companies.NAME_COLUMN));
                if (imagePath != null){
                    request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imagePath))
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .setRequestListener(cfpRequestListener)
                            .build();                        
                        
                    // Fresco prefetches asynchronously; this method does not wait for results and
                    // does not reset the needs_update flags.
                    imagePipeline.prefetchToDiskCache(request, this);
                }
                
            }while(data.moveToNext());
		}
		data.close();
	}
}
