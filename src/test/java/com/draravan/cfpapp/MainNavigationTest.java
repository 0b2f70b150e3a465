/*
 * Tests of the main screen's four tabs built on FairScreens: each opens the sample fair, then
 * walks tabs, Back presses, the announcement badge and the first-visit tips through text taps. The
 * assertions rely on a tab keeping its inner screen while another tab shows, and on a tab's tip
 * button appearing only on its first visit.
 */
package com.draravan.cfpapp;

import android.os.Bundle;
import android.view.View;

import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.draravan.cfpapp.custom.CFPBadgeView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the four tabs, each with its own back history, the announcement badge, first-time tips. */
public class MainNavigationTest extends FairScreens {

    /** Reselecting a tab goes back to its first screen; Back goes through the tabs visited. */
    @Test
    public void tabsKeepTheirScreensAndBackWalksTheirHistory() {
        open();
        assertShows("Fair Info", "Employers", "Fair Map", "More", "Add to Calendar");
        // "Got It" dismisses the employers tab's first-visit tip before a company is opened.
        tap("Employers", "Got It", "Bluebird Financial");
        assertShows("Banking and wealth services");
        tap("Fair Map", "That's useful", "Employers");
        assertShows("Banking and wealth services");
        // Tapping the tab already shown returns it to its list, which counts all of the fair's
        // employers.
        tap("Employers");
        assertShows("Showing 4 of 4 Employers");
        // Back walks the visited tabs in reverse: the map, then the info tab, then out of the main
        // screen to the fair list.
        tap("back");
        assertShows("Hall A", "Hide Favorites");
        tap("back");
        assertShows("Add to Calendar");
        tap("back");
        assertTrue(host.current() instanceof FairListActivity);
    }

    /** A fair chosen after the screen's state was saved (the app in the background) still rebuilds the tabs. */
    @Test
    public void fairChangedAfterItsStateWasSavedRebuildsTheTabs() {
        open();
        MainNavigationActivity main = (MainNavigationActivity) host.current();
        // main is kept before the lifecycle calls so the reset is made on that same activity while
        // it is stopped with its state saved.
        host.top().pause().saveInstanceState(new Bundle()).stop();
        main.resetMainNavigationActivity();
        host.top().restart().resume();
        host.settle();
        assertShows("Add to Calendar", "Employers", "Fair Map", "More");
    }

    @Test
    public void badgeCountsUnreadStudentAnnouncementsAndClearsWhenRead() {
        open();
        CFPBadgeView badge = host.current().findViewById(R.id.badgeView);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        tap("More");
        CFPBadgeView row = host.current().findViewById(R.id.moreAnnouncementsBadgeView);
        assertEquals("2", row.getText().toString());
        tap("Announcements");
        assertShows("Parking is free in Lot C");
        tap("back");
        // INVISIBLE rather than GONE is expected, so the badge keeps its layout space once every
        // announcement is read.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        row = host.current().findViewById(R.id.moreAnnouncementsBadgeView);
        assertEquals(View.INVISIBLE, row.getVisibility());
    }

    @Test
    public void firstTimeTipShowsOncePerScreen() {
        open();
        tap("Employers");
        assertShows("Tap the star beside one of the employers to make it a favorite. Favorites are marked on the fair map.");
        tap("Got It", "Fair Map");
        assertShows("Stars on the fair map mark your favorite employers.");
        tap("That's useful", "Employers");
        // Neither tip button shows on the second visit to its tab.
        assertHides("Got It");
        tap("Fair Map");
        assertHides("That's useful");
    }
}
