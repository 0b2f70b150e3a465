package com.draravan.cfpapp;

import android.database.Cursor;
import android.text.TextUtils;

import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.TitleOverrides;

/**
 * Builds the company texts that combine a field's display name with the company's value,
 * e.g. "Booth B12" and "Day 1".
 */
public class CompanyPresenter {

    /** Booth display name and booth number, or the "not yet assigned" title without a booth. */
    public static String getCombinedBoothDisplayName(Cursor c) {
        // Only the booth's own value decides between the two texts; the booth field's display name
        // plays no part here.
        String booth = c.getString(c.getColumnIndex("booth_number"));
        if (isEmptyValue(booth)) {
            return TitleOverrides.getInstance().getTitle(R.string.company_booth_not_yet_assigned);
        }
        return combine(getFieldDisplayName("booth_number", "Booth"), booth);
    }

    /** Day display name and the days attending; empty for single-day fairs or without a day. */
    public static String getCombinedDayAttendingDisplayName(Cursor c, String isMultiDay) {
        String day = c.getString(c.getColumnIndex("day_attending"));
        // Only the exact text "true" counts as multi-day, so null or "TRUE" gives an empty text.
        if (!"true".equals(isMultiDay) || isEmptyValue(day)) {
            return "";
        }
        return combine(getFieldDisplayName("day_attending", "Day"), day);
    }

    /**
     * An inactive field gets the built-in name, even if the accessor holds a display name for it.
     */
    private static String getFieldDisplayName(String fieldName, String defaultName) {
        FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();
        if (fieldsAccessor.fieldIsActive(fieldName)) {
            return fieldsAccessor.getFieldDisplayName(fieldName);
        }
        return defaultName;
    }

    private static String combine(String displayName, String value) {
        // For example ("Booth", "B12") gives "Booth B12"; an empty or "null" display name gives
        // just "B12".
        return isEmptyValue(displayName) ? value : displayName + " " + value;
    }

    // The server sends missing values as the string "null"
    private static boolean isEmptyValue(String value) {
        return TextUtils.isEmpty(value) || value.equals("null");
    }
}
