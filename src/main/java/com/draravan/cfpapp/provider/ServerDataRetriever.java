package com.draravan.cfpapp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;
import com.draravan.cfpapp.DraraVan;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ServerDataRetriever {	
	private static final String TAG = "ServerDataRetriever-";
	// Shared Housekeeping for S3
    private static final String AKEY = "YOUR_AWS_ACCESS_KEY_ID";
    private static final String SKEY = "YOUR_AWS_SECRET_ACCESS_KEY";
	
	public abstract boolean retrieveNewData(Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID); // Fetch data from server
	public abstract boolean parseNewData(Context context, SQLiteDatabase db, int currentFairID, String currentFairPath, JSONArray jsonArray, int currentAppID); // Parse from JSON to DB Object
	public abstract void downloadImageFiles(SQLiteDatabase db);
	public JSONObject retrieveJSONData(String connectString){
		// implement Meta retrieve in subclass - not necessary for all
		return null;
	}
	
	
	// Protected Classes
	protected class DateContainer{
		Long convertedDate;
		String prettyConvertedDate;
		String prettyConvertedTime;
	}
	
	/*
	 * Connection method for s3 services.
	 */
	protected String connectS3(String url){
		String connectionResult = "";
		AmazonS3Client s3client = new AmazonS3Client( new BasicAWSCredentials( AKEY, SKEY));
		try {
    
	        S3Object object = s3client.getObject("DraraVan", url);
	        InputStream inStream = object.getObjectContent();   	        
	        connectionResult = IOUtils.toString(inStream); 
	        inStream.close();
	        object.close();
		} catch (Exception e) {
			Log.e(TAG, "Error with S3 stream: " + e.getMessage());
		}       
      
		  
		return connectionResult;
	}
		
	/*
	 * Connection method for CFP Services.
	 */
	protected String connect(String url){  
		String result = ""; 
	   
		try {
		  //Connect	   
		  URL checkedURL = new URL(url);
		  // The default Authenticator is process-wide, so this credential applies to every
		  // HttpURLConnection in the app that asks for one.
		  Authenticator.setDefault (new Authenticator() {
		        protected PasswordAuthentication getPasswordAuthentication() {
		            return new PasswordAuthentication(ServerPathGen.getUser(), ServerPathGen.getPass().toCharArray());
		        }
		  });
		  HttpURLConnection httpConnection = (HttpURLConnection)checkedURL.openConnection();
		  httpConnection.setConnectTimeout(30000);
		  
		  try {
			  InputStream in = new BufferedInputStream(httpConnection.getInputStream());
			  
			  //Convert Stream to String
			  result = convertStreamToString(in);
		  
			  // Make sure the InputStream is closed after the app is
			  // finished using it.
			  in.close();
		  }
		  finally{
			  httpConnection.disconnect(); 
		  }
		}
		catch(Exception e) {  	
	  		// Any failure is reported to Crashlytics and yields "", which callers treat as no new
	  		// data.
	  		Crashlytics.logException(e);	  
	  		
	  		return result;
		}
   
		return result;	
		
	}
   
	private String convertStreamToString(InputStream is) {
	    /*
	     * To convert the InputStream to String we use the BufferedReader.readLine()
	     * method. We iterate until the BufferedReader return null which means
	     * there's no more data to read. Each line will appended to a StringBuilder
	     * and returned as String.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // readLine drops line endings, so each line gets a "\n" back; the result always
	            // ends with a newline when there is any content.
	            sb.append(line).append("\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        // A body cut off part way is no answer: callers take "" as no new data.
	        sb.setLength(0);
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	/*
	 * Downloads image from url and saves locally, returning the internal path to the image.
	 */
	protected String downloadAndSaveImageWithPrefix(String imageUrl, String prependName){
		URL url;
		FileOutputStream fos = null;
		InputStream iStream;
		
		Bitmap image;
		
		String retVal = null;
		
		// Open URL
		try {
			url = new URL(imageUrl);
						
		} catch (MalformedURLException e) {
			Log.e(TAG, "ERROR - downloadAndSaveImage - MalformedUrl - "+imageUrl);
			e.printStackTrace();
			return retVal;
		}
		int parseIndex = imageUrl.lastIndexOf("/")+1;
		// prependName keeps images of different kinds apart when their URLs end in the same name.
		String filename = prependName + imageUrl.substring(parseIndex);
		
		Log.d(TAG, "DownloadAndSave ImageUrl = "+imageUrl);
		Log.d(TAG, "DownloadAndSave Filename = "+filename);
		//OpenStream
		try {
			iStream = url.openStream();
			image = BitmapFactory.decodeStream(iStream);
			iStream.close();
			
			// Create File
			fos = DraraVan.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
			
			// Use the compress method on the BitMap object to write image to the OutputStream
			if(image != null && image.compress(Bitmap.CompressFormat.PNG, 90, fos)){
				Log.d(TAG, "File saving successful");
				retVal = filename;
			}else{
				Log.d(TAG, "File saving unsuccessful.");
			}
			
			
		} catch (IOException e) {
			Log.e(TAG, "ERROR - downloadAndSaveImage - Error opening InputStream.");
			e.printStackTrace();
		} finally {
			// Close the file gracefully
			IOUtils.closeQuietly(fos, null);
		}
			
		return retVal;
	}
	
	protected String downloadAndSaveImage(String imageUrl){
		URL url;
		FileOutputStream fos = null;
		InputStream iStream;
		
		Bitmap image;
		
		String retVal = null;
		
		try {
			url = new URL(imageUrl);
						
		} catch (MalformedURLException e) {
			Log.e(TAG, "ERROR - downloadAndSaveImage - MalformedUrl - "+imageUrl);
			e.printStackTrace();
			return retVal;
		}
		int parseIndex = imageUrl.lastIndexOf("/")+1;
		String filename = imageUrl.substring(parseIndex);
		//OpenStream
		try {
			iStream = url.openStream();
			image = BitmapFactory.decodeStream(iStream);
			iStream.close();
			
			// Create File
			fos = DraraVan.getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
			
			// Use the compress method on the BitMap object to write image to the OutputStream
			if(image != null && image.compress(Bitmap.CompressFormat.PNG, 90, fos)){
				retVal = filename;
			}else{
				Log.d(TAG, "File saving unsuccessful.");
			}
			
			
		} catch (IOException e) {
			Log.e(TAG, "ERROR - downloadAndSaveImage - Error opening InputStream.", e);
		}catch (OutOfMemoryError e) {
			Crashlytics.logException(e);
			Log.e(TAG, "ERROR - downloadAndSaveImage - Out of Memory.", e);
		} finally {
			// Close the file gracefully
			IOUtils.closeQuietly(fos, null);
		}
		return retVal;
	}
	
	
	
	protected DateContainer convertFromServerDate(String serverDateString){
		DateContainer retValue = new DateContainer();
		try {
			String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
			// Server dates look like 2024-01-05T14:30:00Z and are parsed as UTC.
			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			ft.setTimeZone(TimeZone.getTimeZone("UTC"));
	
			Date serverDate = ft.parse(serverDateString);
		
			GregorianCalendar gcalendar = new GregorianCalendar();
			gcalendar.setTime(serverDate);
	            
			retValue.convertedDate = gcalendar.getTimeInMillis();
			// Builds a label such as "Fri, Jan 5"; the month names are fixed so the text is the
			// same in every locale.
			retValue.prettyConvertedDate = gcalendar.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.SHORT, Locale.US) + ", " + months[gcalendar.get(GregorianCalendar.MONTH)] + " " + gcalendar.get(GregorianCalendar.DATE);
			// The time uses the device's default zone and locale, e.g. "2:30 PM".
			SimpleDateFormat ftTime = new SimpleDateFormat("h:mm aa");
			retValue.prettyConvertedTime = ftTime.format(serverDate);
			
			
		} catch (ParseException e) {
			Log.e(TAG, "retrieveNewData-Couldn't parse date.");
		}
		return retValue;
	}
	
	// Fetches the fair's list of one data type (only what changed since the last update, when there
	// was one) and parses it. An empty response (no connection) is no news.
	protected boolean retrieveFairList(Server.DataType dataType, Context context, SQLiteDatabase db, Date dateOfLastUpdate, int currentFairID, String currentFairPath, int currentAppID){
		String connectParam = "";
		if (dateOfLastUpdate != null) {
			SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
			ft.setTimeZone(TimeZone.getTimeZone("GMT"));
			connectParam = "?timestamp=" + ft.format(dateOfLastUpdate);
		}
		String jsonString = connect(ServerPathGen.getFairSubPath(dataType, currentFairPath) + connectParam);
		try {
			return jsonString.length() == 0 || parseNewData(context, db, currentFairID, currentFairPath, new JSONArray(jsonString), currentAppID);
		} catch (Exception e) {
			Log.e(TAG + "retrieveNewData", e.getMessage());
			return false;
		}
	}
	
	/*Debugging*/
	private final static Boolean LOGGING_ON = true;
	private Long mLastTime = 0L;
	
	/**
	 * A call with resetCount true starts the timer; each later call logs the time since the
	 * previous call and restarts it.
	 */
	protected void logTime(Boolean resetCount, String segmentName){
		if(ServerDataRetriever.LOGGING_ON){
			if(resetCount)
				mLastTime = System.currentTimeMillis();
			else{
				long end = System.currentTimeMillis();
		       	String timeInMillis = Long.toString(end-mLastTime);
		       	Log.d("TIMING2-", segmentName+" took "+timeInMillis+"ms.");

		       	this.mLastTime = System.currentTimeMillis();   
			}
		}
	}
}
