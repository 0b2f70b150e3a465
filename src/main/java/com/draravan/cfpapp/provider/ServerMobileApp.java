package com.draravan.cfpapp.provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selected school's mobile app file: an object holding the "fairs" array (each fair with its
 * "title_overrides") and the "color_overrides" array.
 */
public class ServerMobileApp {

    private JSONObject mMobileAppJSON;

    public boolean getMobileAppJSON(String path) {
        // The fair retriever's JSON download serves any JSON object file
        mMobileAppJSON = new ServerFairDataRetriever().retrieveJSONData(path);
        // False when no JSON object came back. retrieveSubObjectJSONArray may only be called after
        // this returned true, because the field is null otherwise.
        return mMobileAppJSON != null;
    }

    // An array missing from the file reads as empty
    public JSONArray retrieveSubObjectJSONArray(String name) {
        JSONArray array = mMobileAppJSON.optJSONArray(name);
        return (array != null) ? array : new JSONArray();
    }
}
