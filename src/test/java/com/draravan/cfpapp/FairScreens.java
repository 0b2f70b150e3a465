/*
 * Abstract base for tests that need a fair already open: it keeps one AppHost per test instance,
 * launches the app and taps into a fair, and wraps taps and text checks so a failure message
 * carries every text shown. Tests that serve edited data get a temporary copy through
 * serveChanged, and the @After method serves stubs/data again. value and company read single
 * columns from the app's content provider, so tests can check stored state the screen does not
 * show.
 */
package com.draravan.cfpapp;

import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.draravan.cfpapp.provider.Server;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The student app opened on the Winter Career Fair (a tall screen, so whole lists show). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
abstract class FairScreens {
    /**
     * A field initialiser, so JUnit's fresh instance per test method gives each test its own host.
     */
    protected final AppHost host = new AppHost();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void serveSampleData() {
        AppHost.serve(new File("stubs/data"));
    }

    /** Serves a copy of the sample data with the file's texts changed ("from", "to" pairs). */
    protected void serveChanged(String file, String... fromTo) throws Exception {
        // sampleData copies into the rule's folder, change edits one file and returns that folder,
        // and serve points the app at it.
        AppHost.serve(StartTest.change(StartTest.sampleData(tmp), file, fromTo));
    }

    protected void open() {
        host.launch();
        tap("Winter Career Fair");
    }

    protected void tap(String... taps) {
        // Taps stop at the first that fails, and its message lists all texts shown at that moment.
        for (String what : taps) assertTrue("nothing to tap: " + what + " in " + AppHost.texts(), host.tap(what));
    }

    protected static void assertShows(String... texts) {
        String shown = AppHost.texts();
        for (String text : texts) assertTrue("\"" + text + "\" missing from: " + shown, shown.contains(text));
    }

    protected static void assertHides(String... texts) {
        String shown = AppHost.texts();
        for (String text : texts) assertFalse("\"" + text + "\" shown in: " + shown, shown.contains(text));
    }

    /** A column of the provider's row that matches, or null without one. */
    protected static String value(Uri table, String column, String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[]{column}, where, args, null)) {
            // Only the first matching row is read, and try-with-resources closes the cursor
            // afterwards.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    protected static String company(String name, String column) {
        return value(Server.Companies.CONTENT_URI, column, "name = ?", name);
    }
}
