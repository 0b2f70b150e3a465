/*
 * Caches, for the fair named by the selectedFairID preference, the field_name to display_name
 * pairs of its fields rows marked active, and answers lookups from that cache. The single instance
 * fills the cache when it is built. loadFields clears and refills it, so lookups match the
 * database only as of the last load.
 */
package com.draravan.cfpapp.provider;

import android.content.Context;
import android.database.Cursor;

import com.draravan.cfpapp.DraraVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the active fields of the selected fair (field name to display name); loadFields reloads them.
 */
public class FieldsAccessor {

    private static FieldsAccessor ourInstance = new FieldsAccessor();
    private Map<String, String> mActiveFields = new HashMap<>();

    public static FieldsAccessor getInstance() {
        return ourInstance;
    }

    private FieldsAccessor() {
        loadFields();
    }

    public void loadFields() {
        Context context = DraraVan.getAppContext();
        int fairId = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);
        // Clearing first means that a null cursor leaves no field active, rather than keeping the
        // previous fair's fields.
        mActiveFields.clear();
        Cursor c = context.getContentResolver().query(Server.Fields.CONTENT_URI, new String[]{"field_name", "display_name"},
                "fair_id = ? AND is_active = ?", new String[]{String.valueOf(fairId), "true"}, null);
        if (c != null) {
            // A repeated field_name keeps the display name of the last row read.
            while (c.moveToNext()) {
                mActiveFields.put(c.getString(0), c.getString(1));
            }
            c.close();
        }
    }

    public boolean fieldIsActive(String fieldName) {
        return mActiveFields.containsKey(fieldName);
    }

    public String getFieldDisplayName(String fieldName) {
        return mActiveFields.get(fieldName);
    }
}
