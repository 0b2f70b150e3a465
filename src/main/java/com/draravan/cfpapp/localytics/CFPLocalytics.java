/*
 * Sends app analytics to Localytics through static helpers. Each public log method picks an
 * event-name constant, builds a new String-to-String metadata map with one of the private helpers,
 * and passes both to Localytics.tagEvent. The screen-view methods may also call
 * Localytics.tagScreen first. The only state outside Localytics is the last custom dimension, kept
 * in the app's SharedPreferences. setLocalyticsCustomDimension reads that value to decide whether
 * to set dimension 0 again.
 */
package com.draravan.cfpapp.localytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.draravan.cfpapp.DraraVan;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

public class CFPLocalytics {

    public static final int ADD_EVENT_REQUEST_CODE = 100;

    // Events and Sub-Events
    public static final String COMPANY_LIST = "Company List";
    /**
     * Event names passed as the first argument to tagEvent or tagScreen; changing a value changes
     * the name under which the event is reported.
     */
    public static final String COMPANY_DETAILS = "Company Details";
    public static final String COMPANY_FAVORITE = "Favorite";
    public static final String COMPANY_UNFAVORITE = "Unfavorite";
    public static final String COMPANY_VISITED = "Visited";
    public static final String COMPANY_WEBSITE_CLICKED = "Website Click";
    public static final String COMPANY_NOTE_CREATED = "Note Created";
    public static final String COMPANY_LIST_SPONSOR = "Company List Sponsor";
    public static final String FILTERS_LIST = "Filters List";
    public static final String FILTER_SELECTED = "Filter Selected";
    public static final String COMPANY_DETAILS_VIEWED = "Company Details Viewed";
    public static final String COMPANY_DETAILS_BOOTH_TAPPED = "Company Details Booth Tapped";
    public static final String MORE_MENU = "More Menu";
    public static final String EVENT_DETAILS = "Event Details";
    public static final String EVENT_ADD_TAPPED = "Event Add Tapped";
    public static final String EVENT_LOCATION_TAPPED = "Event Location Tapped";
    public static final String EVENT_ADDED = "Event Added";
    public static final String EVENT_INFO = "Event Info";
    public static final String EVENT_INFO_ADD_TO_CALENDAR = "Event Info Add to Calendar";
    public static final String EVENT_INFO_GET_DIRECTIONS = "Event Info Get Directions";
    public static final String EVENT_INFO_CONTACT_ORGANIZER = "Event Info Contact Organizer";
    public static final String EVENT_INFO_TAKE_SURVEY = "Event Info Take Survey";
    public static final String EVENT_LIST = "Event List";
    public static final String FAIR_LIST = "Fair List";
    public static final String ANNOUNCEMENTS_LIST = "Announcements List";
    public static final String CAREER_FAIR_TIPS = "Career Fair Tips";
    public static final String FAIR_TIP_DETAIL = "Fair Tip Detail";
    public static final String FAIR_MAP = "Fair Map";
    public static final String FAIR_TIP_VIDEO = "Fair Tip Video";
    public static final String SPLASH_SCREEN = "Splash Screen";
    public static final String SPLASH_SCREEN_SPONSOR = "Splash Screen Sponsor";
    public static final String MORE_MENU_VIEWED = "More Menu Viewed";
    public static final String MORE_SUB_MENU_CLICKED = "More Sub Menu Clicked";
    public static final String BANNER_AD_IMPRESSION = "Banner Ad Impression";
    public static final String BANNER_AD_TAP = "Banner Ad Tap";
    public static final String SCREEN_VIEWED = "Screen Viewed";

    // KEYS
    public static final String CATEGORY = "Category";
    /**
     * Metadata keys; each helper below puts values under these names.
     */
    public static final String COMPANY_NAME = "Company Name";
    public static final String COMPANY_SELECTED_TAB = "Selected Tab";
    public static final String ACTION = "Action";

    public static final String COMPANY_IS_FEATURED = "Is Featured";

    public static final String COMPANY_IS_SPONSOR = "Is Sponsor";
    public static final String COMPANY_BANNER_SHOWN = "Banner Shown";
    public static final String COMPANY_STATE_ALL = "All";
    public static final String COMPANY_STATE_FAVORITES = "Favorites";
    public static final String COMPANY_STATE_NOTES = "Notes";
    public static final String COMPANY_STATE_FILTERED = "Filtered";

    public static final String event_title = "event_title";
    public static final String FILTER_TYPE = "Filter Type";
    public static final String FILTER_NAME = "Filter Name";
    public static final String EVENT_NAME = "Event Name";
    public static final String TIP_NAME = "Tip Name";
    public static final String LOCATION = "Location";

    // Values:
    public static final String UI_ACTION = "ui_action";
    public static final String SCREEN_NAME = "Screen Name";
    /**
     * One of the two Category values used here: screen-view events get "screen view", taps and
     * clicks get UI_ACTION ("ui_action").
     */
    public static final String SCREEN_VIEW_ACTION = "screen view";

    /**
     * Sets Localytics custom dimension 0 only when forceUpdate is true or no dimension has been
     * stored yet. The stored value is never compared with the new one, so without forceUpdate a
     * different value is ignored once any value is saved.
     */
    public static void setLocalyticsCustomDimension(String customDimension, Context applicationContext, String TAG, boolean forceUpdate) {

        // DraraVan.getSP() supplies the preferences file name, so the stored dimension lives in
        // the same private file the rest of the app reads through that name.
        SharedPreferences sp = applicationContext.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        String lastCustomDimension = sp.getString("localyticsCustomDimension", null);

        // Example: a first call with "Student" finds null, so it sets and stores "Student". A
        // later call with "Alumni" and forceUpdate false finds "Student" stored and does nothing.
        if (forceUpdate || lastCustomDimension == null) {

            Localytics.setCustomDimension(0, customDimension);
            Log.d("CFP_LOCALYTICS", TAG + " Setting custom dimension: " + customDimension);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("localyticsCustomDimension", customDimension);
            // commit writes synchronously, so the value is on disk before the method returns and a
            // following call sees it.
            editor.commit();
        }

    }

    /**
     * Always tags a "Screen Viewed" event. The Localytics screen itself is tagged only when
     * shouldTagScreen is true, so a caller that tags the screen elsewhere does not record it
     * twice.
     */
    public static void logLocalyticsScreenViewed(String screenName, boolean shouldTagScreen) {

        if (shouldTagScreen) {
            Localytics.tagScreen(screenName);
        }

        Map<String, String> eventMetadata = getLocalyticsScreenViewedMetaData(screenName);
        Localytics.tagEvent(SCREEN_VIEWED, eventMetadata);
    }


    /**
     * The screen name is fixed to
     * "Event Details", and the event's own name goes under "Event Name".
     */
    public static void logLocalyticsEventScreenViewed(String eventName) {

        // Unlike logLocalyticsScreenViewed, this always tags the screen, so callers must not also
        // tag "Event Details" themselves.
        Localytics.tagScreen(EVENT_DETAILS);
        Map<String, String> eventMetadata = getLocalyticsScreenViewedMetaData(EVENT_DETAILS);
        // Added after the two base keys, giving {"Category":"screen view","Screen Name":"Event
        // Details","Event Name":eventName}.
        eventMetadata.put(EVENT_NAME, eventName);
        Localytics.tagEvent(SCREEN_VIEWED, eventMetadata);
    }


    /**
     * The screen name comes from the caller and the tip name goes under "Tip Name"; the screen is
     * always tagged here too.
     */
    public static void logLocalyticsTipsScreenViewed(String screen, String tipName) {

        Localytics.tagScreen(screen);
        Map<String, String> eventMetadata = getLocalyticsScreenViewedMetaData(screen);
        eventMetadata.put(TIP_NAME, tipName);
        Localytics.tagEvent(SCREEN_VIEWED, eventMetadata);
    }

    @NonNull
    private static Map<String, String> getLocalyticsScreenViewedMetaData(String screenName) {

        // A new HashMap on every call, so callers can add their own keys without touching other
        // events' metadata.
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, SCREEN_VIEW_ACTION);
        eventMetadata.put(SCREEN_NAME, screenName);
        return eventMetadata;
    }

    public static void logLocalyticsCompanyFavorited(String companyName) {

        // The company methods differ only in event name; each sends
        // {"Category":"ui_action","Company Name":companyName}.
        Localytics.tagEvent(COMPANY_FAVORITE, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyUnfavorited(String companyName) {
        Localytics.tagEvent(COMPANY_UNFAVORITE, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyVisited(String companyName) {
        Localytics.tagEvent(COMPANY_VISITED, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyWebsiteViewed(String companyName) {
        Localytics.tagEvent(COMPANY_WEBSITE_CLICKED, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsNoteAddedToCompany(String companyName) {
        Localytics.tagEvent(COMPANY_NOTE_CREATED, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyDetailsViewed(String companyName, String isSponsor, String isShown,
                                                         String selectedTab, String featured, String location) {

        // The arguments are positional: isShown goes to "Banner Shown", featured to "Is Featured"
        // and location to "Location", with Category "screen view". Swapping two String arguments
        // compiles but mislabels the data.
        Localytics.tagEvent(COMPANY_DETAILS_VIEWED, getLocalyticsCompanyDetailsViewedMetadata(SCREEN_VIEW_ACTION, companyName,
                isSponsor, isShown, selectedTab, featured, location));
    }

    public static void logLocalyticsCompanyDetailsBoothTapped(String companyName) {
        Localytics.tagEvent(COMPANY_DETAILS_BOOTH_TAPPED, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsCompanyListSponsor(String companyName) {
        Localytics.tagEvent(COMPANY_LIST_SPONSOR, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    /**
     * The name comes before the type, in the same order the helper takes them.
     */
    public static void logLocalyticsFilterSelected(String filterName, String filterType) {

        Localytics.tagEvent(FILTER_SELECTED, getLocalyticsFilterSelectedMetadata(filterName, filterType));
    }

    /**
     * These four event-info taps carry only {"Category":"ui_action"} and no event or company name.
     */
    public static void logLocalyticsAddToCalendar() {
        Localytics.tagEvent(EVENT_INFO_ADD_TO_CALENDAR, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsGetDirections() {
        Localytics.tagEvent(EVENT_INFO_GET_DIRECTIONS, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsContactOrganizer() {
        Localytics.tagEvent(EVENT_INFO_CONTACT_ORGANIZER, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsSurveyClicked() {
        Localytics.tagEvent(EVENT_INFO_TAKE_SURVEY, getLocalyticsEventMetadata(UI_ACTION));
    }

    public static void logLocalyticsSplashScreenSponsorShown(String companyName) {
        Localytics.tagEvent(SPLASH_SCREEN_SPONSOR, getLocalyticsCompanyEventMetadata(UI_ACTION, companyName));
    }

    public static void logLocalyticsEventAdded(String eventName) {
        // The three event-tap methods send {"Category":"ui_action","Event Name":eventName} under
        // their own event names.
        Localytics.tagEvent(EVENT_ADDED, getLocalyticsEventClickedMetadata(UI_ACTION, eventName));
    }

    public static void logLocalyticsEventAddTapped(String eventName) {
        Localytics.tagEvent(EVENT_ADD_TAPPED, getLocalyticsEventClickedMetadata(UI_ACTION, eventName));
    }

    public static void logLocalyticsEventLocationTapped(String eventName) {
        Localytics.tagEvent(EVENT_LOCATION_TAPPED, getLocalyticsEventClickedMetadata(UI_ACTION, eventName));
    }

    public static void logLocalyticsMoreSubMenuClicked() {
        // Both More-menu methods tag the same "More Menu" event. The Action key tells them apart,
        // for example {"Category":"ui_action","Action":"More Sub Menu Clicked"}.
        Localytics.tagEvent(MORE_MENU, getLocalyticsMoreEventMetadata(UI_ACTION, MORE_SUB_MENU_CLICKED));
    }

    public static void logLocalyticsMoreMenuViewed() {
        Localytics.tagEvent(MORE_MENU, getLocalyticsMoreEventMetadata(UI_ACTION, MORE_MENU_VIEWED));
    }

    public static void logLocalyticsBannerAdImpression(String screenName, String companyName) {
        // The impression and tap events have the same metadata and differ only in event name.
        Localytics.tagEvent(BANNER_AD_IMPRESSION, getLocalyticsCompanyBannerEventMetadata(screenName, companyName));
    }

    public static void logLocalyticsBannerAdTap(String screenName, String companyName) {
        Localytics.tagEvent(BANNER_AD_TAP, getLocalyticsCompanyBannerEventMetadata(screenName, companyName));
    }


    // Private helper methods for returning metadata
    private static Map<String, String> getLocalyticsCompanyBannerEventMetadata(String screenName, String companyName) {

        // No Category key here; the screen where the banner showed is recorded under "Location".
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(LOCATION, screenName);
        eventMetadata.put(COMPANY_NAME, companyName);
        return eventMetadata;
    }

    /**
     * For example, ("ui_action", "Acme") gives {"Category":"ui_action","Company Name":"Acme"}.
     */
    private static Map<String, String> getLocalyticsCompanyEventMetadata(String category, String companyName) {

        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, category);
        eventMetadata.put(COMPANY_NAME, companyName);
        return eventMetadata;
    }

    private static Map<String, String> getLocalyticsCompanyDetailsViewedMetadata(String category, String companyName,
                                                                                 String isSponsor, String isShown,
                                                                                 String selectedTab, String isFeatured, String screenViewed) {

        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, category);
        eventMetadata.put(COMPANY_NAME, companyName);
        eventMetadata.put(COMPANY_IS_SPONSOR, isSponsor);
        // Flag values arrive as Strings and are stored unchanged, so the reported value is
        // whatever text the caller passes.
        eventMetadata.put(COMPANY_BANNER_SHOWN, isShown);

        // A null or empty tab is left out entirely, so the event has no "Selected Tab" key rather
        // than an empty value.
        if (!TextUtils.isEmpty(selectedTab)) {
            eventMetadata.put(COMPANY_SELECTED_TAB, selectedTab);
        }

        // Unlike the tab, null featured and location values are still put, so these keys are
        // always present.
        eventMetadata.put(COMPANY_IS_FEATURED, isFeatured);
        eventMetadata.put(LOCATION, screenViewed);

        return eventMetadata;
    }

    private static Map<String, String> getLocalyticsFilterSelectedMetadata(String filterName, String filterType) {

        Map<String, String> eventMetadata = new HashMap<>();
        // The category is fixed to "ui_action" rather than passed in as the other helpers do.
        eventMetadata.put(CATEGORY, UI_ACTION);
        eventMetadata.put(FILTER_NAME, filterName);
        eventMetadata.put(FILTER_TYPE, filterType);
        return eventMetadata;
    }

    /**
     * Holds only the Category entry; used by the event-info taps, which have nothing else to
     * report.
     */
    private static Map<String, String> getLocalyticsEventMetadata(String category) {

        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, category);
        return eventMetadata;
    }

    /**
     * Same shape as the company helper, but with the name under "Event Name".
     */
    private static Map<String, String> getLocalyticsEventClickedMetadata(String category, String eventName) {

        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, category);
        eventMetadata.put(EVENT_NAME, eventName);
        return eventMetadata;
    }

    /**
     * The action value is one of the More-menu event-name constants, reused here as metadata.
     */
    private static Map<String, String> getLocalyticsMoreEventMetadata(String category, String action) {

        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put(CATEGORY, category);
        eventMetadata.put(ACTION, action);
        return eventMetadata;
    }
}
