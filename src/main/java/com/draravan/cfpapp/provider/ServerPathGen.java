package com.draravan.cfpapp.provider;

import android.content.Context;
import android.content.res.Resources;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the data server addresses from the settings in res/values/settings.xml, e.g.
 * http://host/exampleu/api_level.json, http://host/exampleu/fairs/101.json and
 * http://host/mobile_apps.json; also holds the filter tabs' display name to field name table.
 */
public class ServerPathGen {

    /**
     * Empty until initialize runs. Every path is built from these values, so initialize must run
     * before any path is built.
     */
    private static String sServerUrl = "";
    private static String sUser = "";
    private static String sPass = "";
    private static String sSchoolSubPath = "";
    private static Map<String, String> sFilterTable = new LinkedHashMap<>();

    public static void initialize(Context context) {
        Resources r = context.getResources();
        // Concatenated directly with file names, so server_url must end with "/".
        sServerUrl = r.getString(R.string.server_url);
        sUser = r.getString(R.string.server_user);
        sPass = r.getString(R.string.server_password);
        // The employer build has no school until one is picked from the app list
        if (!BuildConfig.EMPLOYER_APP) {
            sSchoolSubPath = r.getString(R.string.server_school_sub_path);
        }
    }

    public static void setSchoolSubPath(String schoolSubPath) {
        // An empty value makes school paths fall back to the server root.
        sSchoolSubPath = schoolSubPath;
    }

    public static String getShortName() {
        return sSchoolSubPath;
    }

    public static String getUser() {
        return sUser;
    }

    public static String getPass() {
        return sPass;
    }

    // The list of schools sits at the server root, everything else under the school
    public static String getSchoolSubPath(Server.DataType dataType) {
        String base = (dataType == Server.DataType.MOBILE_APPS) ? sServerUrl : schoolUrl();
        return base + fileName(dataType) + ".json";
    }

    public static String getFairPath(Server.DataType dataType, String fairPath) {
        return schoolUrl() + fileName(dataType) + "/" + fairPath + ".json";
    }

    public static String getFairSubPath(Server.DataType dataType, String fairPath) {
        return schoolUrl() + "fairs/" + fairPath + "/" + fileName(dataType) + ".json";
    }

    public static void addFilter(String displayName, String fieldName) {
        // LinkedHashMap keeps tabs in their first-added order. Adding a display name again
        // replaces its field name without moving it.
        sFilterTable.put(displayName, fieldName);
    }

    public static void clearFilterTable() {
        sFilterTable.clear();
    }

    public static String getFilterFieldName(String displayName) {
        return sFilterTable.get(displayName);
    }

    public static Map<String, String> getFilteredFieldNames() {
        // The live map is returned, not a copy, so callers see later adds and clears.
        return sFilterTable;
    }

    private static String schoolUrl() {
        return sSchoolSubPath.isEmpty() ? sServerUrl : sServerUrl + sSchoolSubPath + "/";
    }

    private static String fileName(Server.DataType dataType) {
        // Locale.US keeps the lower-cased name the same on every device locale, e.g. Turkish would
        // turn "I" into a dotless i.
        return dataType.name().toLowerCase(Locale.US);
    }
}
