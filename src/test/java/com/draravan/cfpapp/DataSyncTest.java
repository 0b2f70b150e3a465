/*
 * Robolectric tests that run the content provider's sync against files served by AppHost, then
 * read the stored rows back through the content resolver with the count and value helpers. A test
 * either uses the stub data directory or a temporary copy from sampleData, which it edits with
 * change or Files.write before calling sync, so the next refresh sees a different server answer.
 * Revisions kept in shared preferences (selectedFairRev101, selectedAppRev) decide what is fetched
 * again, and several tests set or check them. After each test the default time zone and the stub
 * data directory are put back, so one test's edits do not reach the next.
 */
package com.draravan.cfpapp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerContentProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.TimeZone;

import static com.draravan.cfpapp.StartTest.change;
import static com.draravan.cfpapp.StartTest.sampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: the provider's sync from the data server, its revisions, queue, failures and user marks. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    /**
     * A fresh folder for each test, handed to sampleData so that test can edit its own copy of the
     * served files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when the test instance is created, before any test changes the default, so the
     * after-method can restore the device's zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void serveSampleData() {
        TimeZone.setDefault(zone);
        // Tests may have served a temporary copy or null; this points the host back at the shared
        // stub data.
        AppHost.serve(new File("stubs/data"));
    }

    /**
     * Queries with every column and no sort order and returns the row count; args fill the ?
     * placeholders of selection in order, and try-with-resources closes the cursor.
     */
    static int count(Uri uri, String selection, String... args) {
        try (Cursor c = DraraVan.getAppContext().getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Projects only the named column and returns the first row's value as text, or null when no
     * row matches; with several matches only the first is read, in whatever order the provider
     * returns them.
     */
    static String value(Uri uri, String column, String selection, String... args) {
        try (Cursor c = DraraVan.getAppContext().getContentResolver().query(uri, new String[]{column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the sync's revision counters and the fair selection are read and
        // written in this file.
        return DraraVan.getAppContext().getSharedPreferences(DraraVan.getSP(), 0);
    }

    /** A refresh as the screens ask for one, run to its end. */
    static void sync(AppHost host) {
        // The boolean result is dropped here; another test shows it is true when a run starts and
        // false when one is already running.
        ServerContentProvider.getData(false, null);
        host.settle();
    }

    /** The app, with the Winter Career Fair chosen and synced; returns the fair's row id. */
    static String winterFair(AppHost host) {
        host.launch();
        host.tap("Winter Career Fair");
        // The fair's server id is 101, but its local _id can differ, so it is looked up and
        // returned as text for the fair_id selections.
        return value(Server.Fairs.CONTENT_URI, "_id", "server_id = ?", "101");
    }

    @Test
    public void choosingAFairFillsItsTablesFromTheServer() {
        // A fixed zone makes the announcement's text time checkable: 8:30 AM in Chicago in
        // December (UTC−6) is 14:30 UTC in the server's data.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));   // the device's, restored after
        String fair = winterFair(new AppHost());
        assertEquals(2, count(Server.Fairs.CONTENT_URI, null));
        assertEquals(4, count(Server.Companies.CONTENT_URI, "fair_id = ?", fair));
        assertEquals(3, count(Server.Announcements.CONTENT_URI, "fair_id = ?", fair));
        assertEquals(3, count(Server.Events.CONTENT_URI, "fair_id = ?", fair));
        assertEquals(12, count(Server.Fields.CONTENT_URI, "fair_id = ?", fair));
        assertEquals(15, count(Server.Filters.CONTENT_URI, "fair_id = ?", fair));
        assertEquals(4, count(Server.Tips.CONTENT_URI, "fair_id = ?", fair));
        // Title overrides are matched on the server id "101", not on the local row id that the
        // other tables use.
        assertEquals(4, count(Server.Title_Overrides.CONTENT_URI, "fair_id = ?", "101"));
        // No selection, so this counts color overrides across the whole table.
        assertEquals(4, count(Server.Color_Overrides.CONTENT_URI, null));
        // the floor plans and the fair's splash screens are downloaded
        assertEquals("true", value(Server.Fairs.CONTENT_URI, "local_splash_screens_downloaded", "_id = ?", fair));
        // Only maps whose logo path is set are counted.
        assertEquals(2, count(Server.Maps.CONTENT_URI, "fair_id = ? AND server_logo_path IS NOT NULL", fair));
        // Revision 1 is stored under a key ending in the fair's server id, and separately for the
        // app; later tests raise these on the server to force a refetch.
        assertEquals(1, prefs().getInt("selectedFairRev101", 0));
        assertEquals(1, prefs().getInt("selectedAppRev", 0));

        // Server dates (UTC) are kept as epoch milliseconds, announcements' also as text in the device's zone
        assertEquals(String.valueOf(Instant.parse("2026-12-15T15:00:00Z").toEpochMilli()),
                value(Server.Fairs.CONTENT_URI, "start_date", "_id = ?", fair));
        // Dates are kept as the decimal text of epoch milliseconds, so the comparison is of
        // strings, not numbers.
        assertEquals(String.valueOf(Instant.parse("2026-12-15T17:00:00Z").toEpochMilli()),
                value(Server.Events.CONTENT_URI, "start_date", "app_id = ?", "10102"));
        assertEquals("Sat, Dec 12, 8:30 AM", value(Server.Announcements.CONTENT_URI, "updated_at_string", "app_id = ?", "10101"));
    }

    @Test
    public void aFairIsFetchedAgainOnlyAtANewRevisionAndKeepsTheUsersMarks() throws Exception {
        File data = sampleData(tmp);
        AppHost.serve(data);
        AppHost host = new AppHost();
        winterFair(host);
        // Appends the company's _id to the collection URI, so the update and queries below touch
        // only this one row.
        Uri northwind = ContentUris.withAppendedId(Server.Companies.CONTENT_URI,
                Long.parseLong(value(Server.Companies.CONTENT_URI, "_id", "name = ?", "Northwind Systems")));
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals but still needs to record the call.
        final boolean[] notified = {false};
        // notifyForDescendants is true, so a change made on the single-row URI also reaches an
        // observer on the collection URI.
        DraraVan.getAppContext().getContentResolver().registerContentObserver(Server.Companies.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        ContentValues marks = new ContentValues();
        marks.put("is_favorite", "true");
        marks.put("is_visited", "true");
        marks.put("notes", "Ask about co-ops");
        // Exactly one row is changed, which shows the item URI selects only Northwind.
        assertEquals(1, DraraVan.getAppContext().getContentResolver().update(northwind, marks, null, null));
        assertTrue(notified[0]);

        // The fair file changes but its revision does not, so the sync below does not fetch it
        // again and the old name stays.
        change(data, "exampleu/fairs/101.json", "Northwind Systems", "Northwind Labs");
        sync(host);
        assertEquals("Northwind Systems", value(northwind, "name", null));
        // The match includes the fair_id line, so only fair 101's revision moves from 1 to 2; now
        // the new name is taken.
        change(data, "exampleu/api_level.json", "\"fair_id\": 101,\n   \"fair_rev\": 1", "\"fair_id\": 101,\n   \"fair_rev\": 2");
        sync(host);
        assertEquals("Northwind Labs", value(northwind, "name", null));
        assertEquals(2, prefs().getInt("selectedFairRev101", 0));
        // The favourite, visited and note columns survive the refetch even though the company's
        // row was rewritten with the new name.
        try (Cursor c = DraraVan.getAppContext().getContentResolver().query(northwind, new String[]{"is_favorite", "is_visited", "notes"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("true", c.getString(0));
            assertEquals("true", c.getString(1));
            assertEquals("Ask about co-ops", c.getString(2));
        }
    }

    @Test
    public void anUpdateAskedForWhileOneRunsIsQueuedAndRunsAfterIt() {
        AppHost host = new AppHost();
        host.launch();
        String fair = value(Server.Fairs.CONTENT_URI, "_id", "server_id = ?", "101");
        // The first request starts an update while no fair is chosen, so it cannot fill fair
        // tables yet.
        assertTrue(ServerContentProvider.getData(false, null));
        // the fair is chosen while that update (without a fair) runs
        prefs().edit().putBoolean("fairSelected", true).putInt("selectedFairID", Integer.parseInt(fair))
                .putString("selectedFairPath", "101").commit();
        // A request made while one runs is not started at once (false); after settle the queued
        // run uses the new choice and fills the companies.
        assertFalse(ServerContentProvider.getData(false, null));
        host.settle();
        assertEquals(4, count(Server.Companies.CONTENT_URI, "fair_id = ?", fair));
    }

    @Test
    public void aServerThatIsDownLeavesTheStoredDataAsItWas() {
        AppHost host = new AppHost();
        String fair = winterFair(host);
        // Nothing is served, so every fetch fails.
        AppHost.serve(null);
        // Zero is below any stored revision, so the fair and the app both count as due and the
        // sync tries to fetch them.
        prefs().edit().putInt("selectedFairRev101", 0).putInt("selectedAppRev", 0).commit();   // everything is due
        sync(host);
        assertEquals(2, count(Server.Fairs.CONTENT_URI, null));
        assertEquals(4, count(Server.Companies.CONTENT_URI, "fair_id = ?", fair));
        assertEquals(4, count(Server.Color_Overrides.CONTENT_URI, null));
        // The default passed is true, so this passes only if the key was actually written as
        // false.
        assertFalse(prefs().getBoolean("appNeedsUpgrade", true));
    }

    @Test
    public void anEmptyOrBrokenAnswerKeepsTheStoredDataAndTheNextGoodOneIsTaken() throws Exception {
        File data = sampleData(tmp);
        AppHost.serve(data);
        AppHost host = new AppHost();
        String fair = winterFair(host);
        change(data, "exampleu/api_level.json", "\"fair_rev\": 1", "\"fair_rev\": 2");

        File fairFile = new File(data, "exampleu/fairs/101.json");
        String good = new String(Files.readAllBytes(fairFile.toPath()), StandardCharsets.UTF_8);
        Files.write(fairFile.toPath(), new byte[0]);   // an empty answer: nothing taken, the revision stays due
        sync(host);
        assertEquals(4, count(Server.Companies.CONTENT_URI, "fair_id = ?", fair));
        // The empty answer leaves the revision at 1, so the next sync asks for the fair again.
        assertEquals(1, prefs().getInt("selectedFairRev101", 0));

        // a company without a name: the companies stay as they were, the other sections are taken
        Files.write(fairFile.toPath(), good.replace("\"name\": \"Bluebird Financial\",", "")
                .replace("Northwind Systems", "Northwind Labs").replace("Parking is free", "Parking costs").getBytes(StandardCharsets.UTF_8));
        sync(host);
        // Companies keep their old names because one record was bad, but announcements still take
        // the new text; the revision stays at 1 since a section failed.
        assertEquals(4, count(Server.Companies.CONTENT_URI, "fair_id = ?", fair));
        assertEquals(1, count(Server.Companies.CONTENT_URI, "name = ?", "Northwind Systems"));
        assertEquals(1, count(Server.Announcements.CONTENT_URI, "message LIKE ?", "Parking costs%"));
        assertEquals(1, prefs().getInt("selectedFairRev101", 0));

        // the same revision is fetched again and its good answer taken
        Files.write(fairFile.toPath(), good.replace("Northwind Systems", "Northwind Labs").getBytes(StandardCharsets.UTF_8));
        sync(host);
        assertEquals(1, count(Server.Companies.CONTENT_URI, "name = ?", "Northwind Labs"));
        assertEquals(2, prefs().getInt("selectedFairRev101", 0));

        // a fair without its title overrides: the mobile app's revision stays due until a good answer
        change(data, "exampleu/api_level.json", "\"mobile_app_rev\": 1", "\"mobile_app_rev\": 2");
        // Renaming the key makes the app answer lack title_overrides, so the app revision stays at
        // 1 until the key is back.
        change(data, "exampleu/mobile_app.json", "\"title_overrides\": []", "\"overrides\": []");
        sync(host);
        assertEquals(1, prefs().getInt("selectedAppRev", 0));
        change(data, "exampleu/mobile_app.json", "\"overrides\": []", "\"title_overrides\": []");
        sync(host);
        assertEquals(2, prefs().getInt("selectedAppRev", 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes for real
    public void aSplashImageThatIsNoImageIsLeftForALaterDownload() throws Exception {
        File data = sampleData(tmp);
        AppHost.serve(data);
        // A PNG path now holds HTML text, which fails to decode in native graphics mode.
        Files.write(new File(data, "exampleu/images/splash/101/splash_screen_text.png").toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
        String fair = winterFair(new AppHost());
        // The fair is flagged for a later splash download and not marked as downloaded.
        assertEquals("true", value(Server.Fairs.CONTENT_URI, "splash_screen_needs_update", "_id = ?", fair));
        assertEquals("false", value(Server.Fairs.CONTENT_URI, "local_splash_screens_downloaded", "_id = ?", fair));
        // The failed image does not hold back the rest: title overrides are stored and the app
        // revision still reaches 1.
        assertEquals(4, count(Server.Title_Overrides.CONTENT_URI, "fair_id = ?", "101"));
        assertEquals(1, prefs().getInt("selectedAppRev", 0));
    }

    /** Keys a record may lack: a fair without splash screen keys, a company without a banner. */
    @Test
    public void recordsWithoutTheirOptionalKeysAreStoredAndUpdated() throws Exception {
        File data = sampleData(tmp);
        AppHost.serve(data);
        // Removes both splash screen keys from the app answer.
        change(data, "exampleu/mobile_app.json", "\"splash_screen_override\": \"false\",\n   \"splash_screen_path\": \"\",", "");
        // Removes the banner image key from the fair answer, leaving only its background color.
        change(data, "exampleu/fairs/101.json", "\"banner_ad_background_color\": \"\",\n   \"banner_ad_image_url\": \"\"",
                "\"banner_ad_background_color\": \"\"");
        AppHost host = new AppHost();
        String fair = winterFair(host);
        // Both fairs are stored even though keys are missing.
        assertEquals(2, count(Server.Fairs.CONTENT_URI, null));
        change(data, "exampleu/fairs/101.json", "Cedar Health Partners", "Cedar Health Group");
        change(data, "exampleu/api_level.json", "\"fair_id\": 101,\n   \"fair_rev\": 1", "\"fair_id\": 101,\n   \"fair_rev\": 2");
        sync(host);
        // A refetch at revision 2 updates a record that lacks the same keys.
        assertEquals(1, count(Server.Companies.CONTENT_URI, "name = ? AND fair_id = ?", "Cedar Health Group", fair));
    }
}
