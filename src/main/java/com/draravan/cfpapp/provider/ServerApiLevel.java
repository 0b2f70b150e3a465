package com.draravan.cfpapp.provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's API level file: the minimum app API level it serves and the current revision of
 * the mobile app data and of each fair, e.g.
 * {"api_level":7,"min_api_level":7,"mobile_app_rev":1,"fair_revs":[{"fair_id":101,"fair_rev":1}]}.
 * Without a download every revision reads 0 and the API level counts as met.
 */
public class ServerApiLevel {

    private String mPath;
    private JSONObject mJson;

    public ServerApiLevel(String path) {
        mPath = path;
    }

    public void getJSON() {
        // The fair retriever's JSON download serves any JSON object file
        mJson = new ServerFairDataRetriever().retrieveJSONData(mPath);
    }

    public boolean meetsMinApi(int appApiLevel) {
        // optInt gives 0 when min_api_level is missing, so such a file accepts every app level.
        return mJson == null || appApiLevel >= mJson.optInt(Server.ApiLevelFields.MIN_API_LEVEL);
    }

    public Integer currentFairRevLevel(int fairId) {
        JSONArray fairRevs = (mJson == null) ? null : mJson.optJSONArray(Server.ApiLevelFields.FAIR_REVS);
        // The first entry whose fair_id matches wins; entries that are not objects are skipped.
        for (int i = 0; fairRevs != null && i < fairRevs.length(); i++) {
            JSONObject fairRev = fairRevs.optJSONObject(i);
            if (fairRev != null && fairRev.optInt(Server.ApiLevelFields.FAIR_ID) == fairId) {
                return fairRev.optInt(Server.ApiLevelFields.FAIR_REV);
            }
        }
        // A fair missing from fair_revs reads 0, the same as having no download. The result is
        // never null.
        return 0;
    }

    public Integer currentMobileAppRevLevel() {
        return (mJson == null) ? 0 : mJson.optInt(Server.ApiLevelFields.MOBILE_APP_REV);
    }
}
