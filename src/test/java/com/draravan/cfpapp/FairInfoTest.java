/*
 * Robolectric tests that launch the app through AppHost, open a fair from the list and check its
 * info tab: the texts shown, the description toggled between a collapsed and a larger line limit,
 * and the intents its action buttons send. Each action tap appends an intent to host.outside, so
 * the tests read the newest entry, and the entry count shows how many intents left the app.
 */
package com.draravan.cfpapp;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 5: the fair info tab, its expandable description and its actions, which open other apps. */
@RunWith(RobolectricTestRunner.class)
public class FairInfoTest {

    /**
     * Reads the newest entry of host.outside and passes it through AppHost.offered; at least one
     * intent must have been recorded, because an empty list gives index -1 and the get call
     * throws.
     */
    private static Intent last(AppHost host) {
        return AppHost.offered(host.outside.get(host.outside.size() - 1));
    }

    @Test
    public void showsTheChosenFairAndHandsItsActionsToOtherApps() {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Winter Career Fair");
        assertTrue(AppHost.texts().startsWith("Winter Career Fair | Dec 15 - 16, 2026, 10:00 AM - 3:00 PM | Student Union Ballroom"
                + " | Meet more than forty employers"));
        assertTrue(AppHost.texts().contains("Featured Employer | Northwind Systems"));

        TextView description = host.current().findViewById(R.id.fairInfoDescriptionExpandableTextView);
        // The limit is read before the first tap so the toggle is checked both ways: the second
        // tap must restore exactly this value.
        int collapsed = description.getMaxLines();
        host.tap("Meet more than forty employers");
        assertTrue(description.getMaxLines() > collapsed);
        host.tap("Meet more than forty employers");
        assertEquals(collapsed, description.getMaxLines());

        host.tap("Add to Calendar");
        Intent event = last(host);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Winter Career Fair", event.getStringExtra("title"));
        // The extras hold epoch milliseconds; the default 0 makes a missing extra fail the
        // comparison rather than throw.
        assertEquals(Instant.parse("2026-12-15T15:00:00Z").toEpochMilli(), event.getLongExtra("beginTime", 0));
        assertEquals(Instant.parse("2026-12-16T20:00:00Z").toEpochMilli(), event.getLongExtra("endTime", 0));
        assertEquals("100 University Ave, Springfield", event.getStringExtra("eventLocation"));

        host.tap("Get Directions");
        assertEquals("geo:0,0?q=100%20University%20Ave%2C%20Springfield", last(host).getDataString());

        host.tap("Contact the Organizer");
        assertArrayEquals(new String[]{"careers@exampleu.example"}, last(host).getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Question about Winter Career Fair", last(host).getStringExtra(Intent.EXTRA_SUBJECT));

        host.tap("Take the Survey");
        assertEquals("https://www.example.com/survey/winter-fair", last(host).getDataString());
        // The four action taps account for every recorded intent, so neither the launch, the fair
        // tap nor the description taps sent one.
        assertEquals(4, host.outside.size());
    }

    @Test
    public void actionsWithoutDataAreHidden() {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Fall Career Fair");
        String shown = AppHost.texts();
        // This fair has no survey data; the remaining actions must still show next to each other
        // in this order.
        assertTrue(shown, shown.contains("Get Directions | Contact the Organizer | Change Fair"));
        assertFalse(shown, shown.contains("Take the Survey"));
    }
}
