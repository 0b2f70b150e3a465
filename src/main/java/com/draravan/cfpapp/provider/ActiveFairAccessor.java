/*
 * Keeps one cached copy of the fairs table row whose _id matches the selectedFairID preference and
 * serves its columns through typed getters. The single instance loads the row as it is built and
 * again on each loadCurrentValues call. The getters only read the cache, so they show a newly
 * selected fair or changed data only after loadCurrentValues has run.
 */
package com.draravan.cfpapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.draravan.cfpapp.DraraVan;

/**
 * Holds the selected fair's row of the fairs table; loadCurrentValues reloads it.
 */
public class ActiveFairAccessor {

    /**
     * Built when the class loads, so the first getInstance call already reads the preferences and
     * queries the database through the app context.
     */
    private static ActiveFairAccessor ourInstance = new ActiveFairAccessor();
    private ContentValues mValues = new ContentValues();

    public static ActiveFairAccessor getInstance() {
        return ourInstance;
    }

    private ActiveFairAccessor() {
        loadCurrentValues();
    }

    public void loadCurrentValues() {
        Context context = DraraVan.getAppContext();
        int fairId = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);
        // No selected fair leaves every value empty
        ContentValues values = new ContentValues();
        // Only the first matching row is copied. With no match or a null cursor, values stays an
        // empty set.
        Cursor c = context.getContentResolver().query(Server.Fairs.CONTENT_URI, null,
                "_id = ?", new String[]{String.valueOf(fairId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, values);
            }
            c.close();
        }
        // The cache is swapped for the filled copy in one step. A failed lookup also drops the
        // previous fair's values.
        mValues = values;
    }

    public String getName() {
        return mValues.getAsString("name");
    }

    public String getDescription() {
        return mValues.getAsString("description");
    }

    public String getFormattedTime() {
        return mValues.getAsString("formatted_time");
    }

    public String getAddress() {
        return mValues.getAsString("address");
    }

    public String getLocation() {
        return mValues.getAsString("location");
    }

    public String getContact() {
        return mValues.getAsString("contact");
    }

    public String getSurveyLink() {
        return mValues.getAsString("survey_link");
    }

    /**
     * A missing end_date, or one that is not a number, reads as 0.
     */
    public long getEndDateAsLong() {
        Long endDate = mValues.getAsLong("end_date");
        return (endDate != null) ? endDate : 0;
    }

    /**
     * Only the exact text "true" counts. "TRUE", "1", null or a missing column all give false, and
     * the same holds for the two getters below.
     */
    public boolean showLogosInList() {
        return "true".equals(mValues.getAsString("show_logos_in_list"));
    }

    public boolean showLogosOnSplashScreen() {
        return "true".equals(mValues.getAsString("show_logos_on_splash_screen"));
    }

    public boolean showBannerAdsInList() {
        return "true".equals(mValues.getAsString("show_banner_ads_in_list"));
    }
}
