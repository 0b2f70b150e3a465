/*
 * Gives each screen its titles, preferring text sent by the server for the selected fair over the
 * app's bundled string resources. A single eagerly created instance first builds a fixed map from
 * string resource IDs to server element names. It then loads the active overrides for the selected
 * fair from the title-overrides content provider into a second map. getTitle resolves a resource
 * ID through both maps in turn. loadTitleOverrides replaces the loaded overrides as a whole and
 * then sends a local broadcast so screens can ask for their titles again.
 */
package com.draravan.cfpapp.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles getting title override data from the database and
 * sending out updates when a change to the overrides takes place.
 */
public class TitleOverrides {

    private static final String TAG = "TitleOverrides";
    /**
     * Created when the class is initialised, so the first getInstance call already queries the
     * provider and broadcasts; the app context from DraraVan must be available by then.
     */
    private static TitleOverrides ourInstance = new TitleOverrides();
    /**
     * Fixed once in the constructor and only read afterwards; keys are R.string IDs and values are
     * server element names.
     */
    private Map<Integer, String> mServerToAndroidTitleMap = new HashMap<>();
    /**
     * Keyed by server element name; holds only rows that passed the filters in loadTitleOverrides.
     */
    private Map<String, String> mServerTitleOverrides;

    public static TitleOverrides getInstance() {
        return ourInstance;
    }

    private TitleOverrides() {
        // Must exist before loadTitleOverrides runs, because that method clears it first.
        mServerTitleOverrides =  new HashMap<>();
        buildServerToAndroidTitleMap();
        loadTitleOverrides();
    }

    /**
     * Returns title override for the given android label item, if there is one,
     * otherwise return the default.
     * @param titleConstant label item to retrieve title for.
     * @return title to display
     */
    public String getTitle(int titleConstant) {
        // Two lookups: resource ID to element name, then element name to server text. For example,
        // dashboard_tips_button_text maps to cf101_bottom_nav_bar_title; if a loaded row has that
        // element with value "Tips", the result is "Tips".
        if (mServerToAndroidTitleMap.containsKey(titleConstant)) {
            String serverLabel = mServerToAndroidTitleMap.get(titleConstant);
            if (mServerTitleOverrides.containsKey(serverLabel)) {
                return mServerTitleOverrides.get(serverLabel);
            }
        }
        // Reached when the ID has no element name, or the element has no override for this fair.
        return DraraVan.getAppContext().getResources().getString(titleConstant);
    }

    /**
     * Retrieves all of the currently applicable title overrides from the database
     * and stores them in a Map.
     */
    public void loadTitleOverrides() {
        final SharedPreferences sharedPreferences = DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // The selected fair path is compared with the fair_id column; "0" is used when no fair has
        // been chosen yet.
        final String currentFairPath = sharedPreferences.getString("selectedFairPath", "0");
        // Cleared first so that overrides from a previously selected fair do not linger after a
        // fair change.
        mServerTitleOverrides.clear();

        Uri contentUri = Server.Title_Overrides.CONTENT_URI;
        String[] projection = {"element", "value"};
        // The build flag picks which audience column must be "true", so employer and student
        // builds can see different overrides.
        String employerStudentVisible = BuildConfig.EMPLOYER_APP ? "employer_visible" : "student_visible";
        String selectionClause = "android = ? AND fair_id = ? AND is_active = ? AND " + employerStudentVisible + " = ?";
        // Compared as text because the retriever stores these flags as the strings taken from the
        // JSON.
        String[] selectionArgs = {"true", currentFairPath, "true", "true"};
        Cursor c = DraraVan.getAppContext().getContentResolver().query(contentUri, projection, selectionClause, selectionArgs, null);

        if (c != null && c.moveToFirst()) {
            int cursorCount = c.getCount();
            // The loop runs a fixed number of times, set by the row count. If two rows share an
            // element name, the later row replaces the earlier one.
            for (int i = 0; i < cursorCount; ++i) {
                int colIndex = c.getColumnIndex("element");
                String elementName = c.getString(colIndex);
                colIndex = c.getColumnIndex("value");
                String titleValue = c.getString(colIndex);

                mServerTitleOverrides.put(elementName, titleValue);
                c.moveToNext();
            }

            c.close();
            // Listeners are told only after the map has been rebuilt. If the cursor is null, no
            // broadcast is sent and the map stays empty.
            sendTitleOverridesUpdate();
        } else if (c != null) {
            c.close();
            // Clearing down to none is a change too: screens drop the previous fair's titles.
            sendTitleOverridesUpdate();
        }
    }

    /**
     * Sends an update that the title overrides have changed.
     */
    public void sendTitleOverridesUpdate() {
        // A local broadcast stays inside this app's process; receivers must register for this
        // action string.
        Intent local = new Intent("OVERRIDES_INTENT_FILTER");
        local.putExtra("TITLE_OVERRIDES_INTENT", true);
        LocalBroadcastManager.getInstance(DraraVan.getAppContext()).sendBroadcast(local);
    }


    private void buildServerToAndroidTitleMap() {
        // Keys are string resource IDs and values are server element names.
        mServerToAndroidTitleMap.put(R.string.event_info_tab_title, "event_info_bottom_nav_bar_title");
        mServerToAndroidTitleMap.put(R.string.dashboard_companies_button_text, "companies_bottom_nav_bar_title");
        mServerToAndroidTitleMap.put(R.string.dashboard_announcements_button_text, "announcements_bottom_nav_bar_title");
        mServerToAndroidTitleMap.put(R.string.dashboard_events_button_text, "events_bottom_nav_bar_title");
        mServerToAndroidTitleMap.put(R.string.dashboard_floor_plan_button_text, "fair_map_bottom_nav_bar_title");
        mServerToAndroidTitleMap.put(R.string.dashboard_tips_button_text, "cf101_bottom_nav_bar_title");
        mServerToAndroidTitleMap.put(R.string.announcements_activity_name, "announcements_screen_title");
        mServerToAndroidTitleMap.put(R.string.tips_list_activity_name, "cf101_screen_title");
        mServerToAndroidTitleMap.put(R.string.company_list_activity_name, "company_list_screen_title");
        // Several resource IDs share company_list_screen_title. A single server override therefore
        // changes all three texts, and the same happens with fair_map_screen_title.
        mServerToAndroidTitleMap.put(R.string.listCountMessageEnd, "company_list_screen_title");
        mServerToAndroidTitleMap.put(R.string.ScreenTipEmployerName, "company_list_screen_title");
        mServerToAndroidTitleMap.put(R.string.event_list_activity_name, "event_list_screen_title");
        mServerToAndroidTitleMap.put(R.string.fair_floorplan_activity_name, "fair_map_screen_title");
        mServerToAndroidTitleMap.put(R.string.ScreenTipFloorPlanName, "fair_map_screen_title");
        mServerToAndroidTitleMap.put(R.string.company_details_activity_name, "company_details_screen_title");
        mServerToAndroidTitleMap.put(R.string.event_details_activity_name, "event_details_screen_title");

        mServerToAndroidTitleMap.put(R.string.company_list_segment_header, "featured_sponsor_title");
        mServerToAndroidTitleMap.put(R.string.event_list_segment_header, "past_events_title");
        mServerToAndroidTitleMap.put(R.string.fair_list_segment_header, "past_fairs_title");
        mServerToAndroidTitleMap.put(R.string.tips_list_events_to_cal, "cf101_add_events_title");
        mServerToAndroidTitleMap.put(R.string.tips_list_fair_map, "cf101_fair_map_title");
        mServerToAndroidTitleMap.put(R.string.tips_list_favorite_companies, "cf101_filters_title");
        mServerToAndroidTitleMap.put(R.string.tips_list_research_companies, "cf101_research_title");
        mServerToAndroidTitleMap.put(R.string.tips_list_video_tip_title, "cf101_video_tip_title");
        mServerToAndroidTitleMap.put(R.string.tips_list_video_tip_url, "cf101_video_tip_url");
        mServerToAndroidTitleMap.put(R.string.fair_info_add_to_calendar, "event_info_add_to_calendar_button_title");
        mServerToAndroidTitleMap.put(R.string.fair_info_get_directions, "event_info_get_directions_button_title");
        mServerToAndroidTitleMap.put(R.string.fair_info_contact_organizer, "event_info_contact_button_title");
        mServerToAndroidTitleMap.put(R.string.fair_info_take_survey, "event_info_survey_button_title");
        mServerToAndroidTitleMap.put(R.string.event_info_change_events, "event_info_change_events_button_title");
        mServerToAndroidTitleMap.put(R.string.more_other_resources, "more_modules_section_title");
        mServerToAndroidTitleMap.put(R.string.more_actions, "more_actions_section_title");
        mServerToAndroidTitleMap.put(R.string.more_refresh_title, "refresh_fair_button_title");
        mServerToAndroidTitleMap.put(R.string.more_change_fairs_title, "change_fair_button_title");
        mServerToAndroidTitleMap.put(R.string.more_support_email_button_title, "email_support_button_title");
        mServerToAndroidTitleMap.put(R.string.company_booth_not_yet_assigned, "booth_not_yet_assigned");
    }
}
