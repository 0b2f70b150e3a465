/*
 * Tests of the More tab built on FairScreens: announcements and their Twitter tab, the event list
 * with an event's calendar and directions intents, the tips with their web pages and video screen,
 * and the tab's refresh, support mail and change-fair actions. Intents that leave the app are read
 * from the newest entry of host.outside, and tip pages are checked through the URL that
 * Robolectric's WebView shadow last recorded.
 */
package com.draravan.cfpapp;

import android.content.Intent;
import android.webkit.WebView;

import com.draravan.cfpapp.activities.tips.TipsCustomActivity;
import com.draravan.cfpapp.activities.tips.TipsVideoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the More tab's announcements (and tweets), events, tips and actions. */
public class MoreTest extends FairScreens {

    /**
     * Reads the raw newest entry, without AppHost.offered; at least one intent must have been
     * recorded or the index is -1 and get throws.
     */
    private Intent lastOutside() {
        return host.outside.get(host.outside.size() - 1);
    }

    private String tipUrl() {
        // The URL comes from the shadow, which records each requested load since Robolectric's
        // WebView renders nothing.
        return shadowOf((WebView) host.current().findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void announcementsShowTheStudentOnesAndTheFairsTweets() {
        open();
        tap("More", "Announcements");
        assertShows("Doors open at 10:00 AM. Check in at the registration table.", "Parking is free in Lot C on fair days.");
        // A recruiter announcement of the same fair must stay hidden, since this list shows the
        // student ones only.
        assertHides("Recruiters: booth power strips");
        tap("Twitter");
        assertShows("Doors open at 10am in the Student Union ballroom!", "First #CareerFair? Research the employers");
        assertHides("Over 60 employers");
    }

    @Test
    public void eventDetailsGoToTheCalendarAndTheMap() {
        open();
        tap("More", "Events");
        assertShows("Resume Review Drop-in", "8:00 AM - 9:30 AM", "Employer Panel: Your First Year");
        assertHides("Employer Breakfast");
        tap("Employer Panel: Your First Year");
        assertShows("Student Union Ballroom", "Recent graduates talk about their first year on the job.");

        tap("Add to Calendar");
        Intent calendar = lastOutside();
        // Event details send ACTION_EDIT, whereas the fair info tab's calendar action sends
        // ACTION_INSERT.
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Employer Panel: Your First Year", calendar.getStringExtra("title"));
        assertEquals(Instant.parse("2026-12-15T17:00:00Z").toEpochMilli(), calendar.getLongExtra("beginTime", 0));
        assertEquals(Instant.parse("2026-12-15T18:00:00Z").toEpochMilli(), calendar.getLongExtra("endTime", 0));

        tap("Get Directions");
        // The place is URL-encoded into a geo URI with 0,0 as coordinates, so a maps app searches
        // by the query text; each space becomes %20.
        assertEquals("geo:0,0?q=Student%20Union%20Ballroom", lastOutside().getDataString());
    }

    @Test
    public void tipsOpenTheirScreens() {
        open();
        tap("More", "Career Fair Tips");
        assertShows("Video: Working the Room", "Dress the Part", "Prepare Your Pitch", "Questions Recruiters Ask", "Getting There");
        tap("Dress the Part");
        assertTrue(host.current() instanceof TipsCustomActivity);
        // A bundled tip loads from the app's assets, while this one loads from the address in
        // R.string.server_url plus its path.
        assertEquals("file:///android_asset/dress_the_part.html", tipUrl());
        tap("back", "Getting There");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_url) + "exampleu/tips/getting_there.html", tipUrl());
        tap("back", "Video: Working the Room");
        assertTrue(host.current() instanceof TipsVideoActivity);
        assertShows("Video: Working the Room", "Loading...");
    }

    @Test
    public void actionsRefreshMailSupportAndChangeTheFair() {
        open();
        tap("More");
        assertShows("Version 1.0");
        tap("Check for Updates");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.checking_for_updates), ShadowToast.getTextOfLatestToast());

        tap("Email Support");
        Intent mail = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body names the fair open at that time.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Winter Career Fair"));

        tap("Change Fair");
        assertShows("Fall Career Fair");
        tap("Fall Career Fair", "Employers");
        // After the change the Employers tab counts the other fair's three employers, which shows
        // the tabs were rebuilt for it.
        assertShows("Showing 3 of 3 Employers", "Harbor Logistics");
    }

    /** The Fall fair is over and has no Twitter: its events go under Past Events, no Twitter tab. */
    @Test
    public void pastFairListsPastEventsAndNoTweets() {
        open();
        tap("More", "Change Fair", "Fall Career Fair", "More", "Events");
        String shown = AppHost.texts();
        // The heading must exist and come before the first event, so that event is grouped under
        // it; a missing heading gives indexOf -1 and fails the first clause.
        assertTrue(shown, shown.indexOf("Past Events") >= 0 && shown.indexOf("Past Events") < shown.indexOf("Resume Review Drop-in"));
        tap("back", "Announcements");
        assertShows("Parking is free in Lot C on fair days.");
        assertHides("Twitter");
    }
}
