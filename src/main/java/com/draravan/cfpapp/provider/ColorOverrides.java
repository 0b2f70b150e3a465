package com.draravan.cfpapp.provider;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.draravan.cfpapp.DraraVan;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles getting color override data from the database and
 * sending out updates when a change to the overrides takes place.
 * A server element names the colour resource it replaces, e.g. "actionbar_background_color".
 */
public class ColorOverrides {

    /**
     * Built eagerly with a database query, so the application context must be available when this
     * class loads.
     */
    private static ColorOverrides ourInstance = new ColorOverrides();
    private Map<String, Integer> mServerColorOverrides = new HashMap<>();

    public static ColorOverrides getInstance() {
        return ourInstance;
    }

    private ColorOverrides() {
        loadColorOverrides();
    }

    /**
     * Returns the server's colour for the given colour resource, if there is one,
     * otherwise the resource's own colour.
     */
    public int getColor(int colorRes) {
        Context context = DraraVan.getAppContext();
        // The lookup key is the resource's entry name only, e.g.
        // R.color.actionbar_background_color looks up "actionbar_background_color".
        Integer color = mServerColorOverrides.get(context.getResources().getResourceEntryName(colorRes));
        return (color != null) ? color : ContextCompat.getColor(context, colorRes);
    }

    /**
     * Retrieves the active Android colour overrides (colours like "#1565C0") from the database.
     */
    public void loadColorOverrides() {
        // Cleared first, so an override turned off on the server stops applying. If no row
        // matches, the map stays empty and no broadcast is sent.
        mServerColorOverrides.clear();

        Uri contentUri = Server.Color_Overrides.CONTENT_URI;
        String[] projection = {"element", "color"};
        String selectionClause = "android = ? AND is_active = ?";
        // The flags are stored as the text "true" or "false", so they are compared as strings.
        String[] selectionArgs = {"true", "true"};
        Cursor c = DraraVan.getAppContext().getContentResolver().query(contentUri, projection, selectionClause, selectionArgs, null);

        if (c != null && c.moveToFirst()) {
            do {
                // parseColor takes "#RRGGBB" or "#AARRGGBB", e.g. "#1565C0" becomes the opaque
                // 0xFF1565C0. A later row for the same element replaces an earlier one.
                mServerColorOverrides.put(c.getString(0), Color.parseColor(c.getString(1)));
            } while (c.moveToNext());

            c.close();
            sendColorOverridesUpdate();
        } else if (c != null) {
            c.close();
        }
    }

    private void sendColorOverridesUpdate() {
        // Receivers must register for this action and check this extra key.
        Intent local = new Intent("OVERRIDES_INTENT_FILTER");
        local.putExtra("COLOR_OVERRIDES_INTENT", true);
        LocalBroadcastManager.getInstance(DraraVan.getAppContext()).sendBroadcast(local);
    }
}
