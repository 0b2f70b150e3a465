/*
 * Robolectric tests of the fair list: the fairs the served sample data yields, a search that
 * narrows the list and is undone once the activity is stopped and restarted, a refresh that
 * refetches only when the served revision rises, the support mail, and the change-fair dialog with
 * its own search. Each test launches a fresh AppHost, and the @After method serves stubs/data
 * again, so a test that served an edited copy leaves the next test the original.
 */
package com.draravan.cfpapp;

import android.content.Intent;

import com.draravan.cfpapp.activities.MainNavigationActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.draravan.cfpapp.StartTest.change;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: the fair list, its search, refresh and support mail, and the change-fair dialog. */
@RunWith(RobolectricTestRunner.class)
public class FairListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void serveSampleData() {
        AppHost.serve(new File("stubs/data"));
    }

    @Test
    public void listsTheServersFairsSearchesThemAndOpensTheChosenOne() {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(AppHost.texts(), AppHost.texts().contains("Winter Career Fair | Dec 15 - 16, 2026, 10:00 AM - 3:00 PM | 100 University Ave, Springfield"
                + " | Example University Career Center | Past Fairs | Fall Career Fair"));
        assertTrue(host.tap("Search"));
        // host.tap returns false when nothing matched, so asserting its result keeps a missed
        // search from passing silently.
        assertTrue(host.tap("Search fairs=campus"));
        String shown = AppHost.texts();
        assertTrue(shown, shown.contains("Past Fairs | Fall Career Fair"));
        assertFalse(shown, shown.contains("Winter Career Fair"));
        // left and shown again: the list is whole again
        host.top().pause().stop().restart().resume();
        // The list is read only after host.settle(), once the restarted activity has had its turn
        // to redraw the whole list.
        host.settle();
        assertTrue(AppHost.texts(), AppHost.texts().contains("Winter Career Fair"));
        host.tap("Fall Career Fair");
        assertTrue(host.current() instanceof MainNavigationActivity);
        assertTrue(AppHost.texts().contains("Fall Career Fair | Oct 14, 2026, 10:00 AM - 4:00 PM | Recreation Center"));
    }

    @Test
    public void refreshFetchesTheFairsOfANewRevisionAndSupportMailGoesOut() throws Exception {
        // The edits below go to a temporary copy, never to stubs/data; serving it before launch
        // makes the first sync read this copy.
        File data = StartTest.sampleData(tmp);
        AppHost.serve(data);
        AppHost host = new AppHost();
        host.launch();
        // Only the name changes while the revision stays 1, so the following refresh must leave
        // the old name on screen.
        change(data, "exampleu/mobile_app.json", "Winter Career Fair", "Winter Jobs Fair");
        host.tap("Check for Updates");
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.texts().contains("Winter Career Fair"));   // same revision: not fetched again
        // Raising the revision from 1 to 2 is what makes the next refresh fetch the app data again
        // and show the new name.
        change(data, "exampleu/api_level.json", "\"mobile_app_rev\": 1", "\"mobile_app_rev\": 2");
        host.tap("Check for Updates");
        assertTrue(AppHost.texts().contains("Winter Jobs Fair"));

        host.tap("Email Support");
        // The support action records a wrapping intent whose EXTRA_INTENT holds the send intent,
        // so the mail is read from that extra.
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("School: " + DraraVan.getAppContext().getString(R.string.school_name)));
    }

    @Test
    public void changeFairDialogSwitchesTheShownFair() {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Winter Career Fair");
        host.tap("Change Fair");
        assertTrue(AppHost.texts(), AppHost.texts().contains("Choose a Fair | Winter Career Fair"));
        assertTrue(host.tap("Search"));
        assertTrue(AppHost.texts(), host.tap("Search fairs=fall"));
        // The search text matches only the past fair, so the dialog's list must no longer begin
        // with the winter fair.
        assertFalse(AppHost.texts().contains("Choose a Fair | Winter Career Fair"));
        host.tap("Fall Career Fair");
        String shown = AppHost.texts();
        assertFalse(shown, shown.contains("Choose a Fair"));
        assertTrue(shown, shown.startsWith("Fall Career Fair | Oct 14, 2026, 10:00 AM - 4:00 PM | Recreation Center | The autumn fair for all majors."));
        // The chosen fair is stored in the app's shared preferences under selectedFairPath; the
        // empty default makes a missing entry fail the comparison.
        assertEquals("102", DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), 0).getString("selectedFairPath", ""));
    }
}
