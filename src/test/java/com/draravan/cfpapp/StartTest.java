/*
 * Tests where the splash screen sends the app: to the fair list until a fair is chosen, to the
 * main screen with a sponsor logo afterwards, back to the list when the chosen fair is stale and
 * another is near, and to an update notice when the server's minimum API level is above the app's.
 * Its static helpers serve the other test classes too: sampleData copies stubs/data to a temporary
 * folder, change edits exact texts in one of its files, and splash and next start a splash
 * activity, wait for its layout and read which activity it opens.
 */
package com.draravan.cfpapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.SplashScreenActivity;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the splash screen's routes, sponsor splash, API level check and stale-fair notice. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void serveSampleData() {
        // Both flags are set through static methods and reset here, so a notice shown once in one
        // test can show again in the next.
        DraraVan.setAppNeedsUpdateDisplayed(false);
        DraraVan.setFairIsStaleDisplayed(false);
        AppHost.serve(new File("stubs/data"));
    }

    /** A copy of stubs/data to serve and change. */
    static File sampleData(TemporaryFolder tmp) throws Exception {
        // dst is a new, empty folder from the rule, which JUnit deletes after the test.
        Path src = new File("stubs/data").toPath(), dst = tmp.newFolder().toPath();
        try (Stream<Path> all = Files.walk(src)) {
            // Files.walk yields a directory before its contents, so each folder exists before its
            // files are copied; try-with-resources closes the walk's directory handles.
            for (Path p : (Iterable<Path>) all::iterator) {
                if (Files.isDirectory(p)) Files.createDirectories(dst.resolve(src.relativize(p).toString()));
                else Files.copy(p, dst.resolve(src.relativize(p).toString()));
            }
        }
        return dst.toFile();
    }

    /** Changes the data's file: each text "from" reads "to" (pairs); returns the data folder. */
    static File change(File data, String file, String... fromTo) throws Exception {
        Path changed = new File(data, file).toPath();
        String text = new String(Files.readAllBytes(changed), StandardCharsets.UTF_8);
        // fromTo is read in pairs, and each from text must occur; every occurrence is replaced
        // before the next pair applies, so change(data, f, "a", "b", "b", "c") turns "a" into "c".
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(file + " holds " + fromTo[i], text.contains(fromTo[i]));
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        // The whole file is written back in UTF-8, the encoding it was read in.
        Files.write(changed, text.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** Server date (as the server writes it) this many hours from now. */
    static String hoursFromNow(int hours) {
        // Truncating to seconds makes Instant.toString end in whole seconds and Z with no
        // fraction, the same form as the timestamps it replaces in the sample data.
        return Instant.now().plus(Duration.ofHours(hours)).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static Intent launcher() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    }

    /** Starts the splash screen and waits for its layout, which waits for the chosen fair's data. */
    static Activity splash() throws InterruptedException {
        // setup() takes the activity through its start-up lifecycle to visible before the wait for
        // its layout begins.
        return laidOut(Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup().get());
    }

    static Activity laidOut(Activity splash) throws InterruptedException {
        ViewGroup content = splash.findViewById(android.R.id.content);
        // Polls at most 500 times with 10 ms sleeps, about five seconds, draining the main looper
        // each time because the data arrive from work off the main thread; the splash is returned
        // even if nothing was laid out.
        for (int i = 0; i < 500 && content.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return splash;
    }

    /** The activity the splash screen opens once its delay is over; the host then lets the app settle. */
    static String next(Activity splash, AppHost host) {
        // Advancing the main looper by two seconds lets the splash's delayed start run; its delay
        // must end within that time or no started activity is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String next = shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
        host.settle();
        return next;
    }

    @Test
    public void routesToFairListUntilAFairIsChosenThenToItWithSponsorSplash() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.current() instanceof FairListActivity);
        assertTrue(AppHost.texts().contains("Winter Career Fair"));
        host.tap("Winter Career Fair");
        assertTrue(host.current() instanceof MainNavigationActivity);

        // Started again: the chosen fair shows a sponsor's logo on its splash, then opens
        Activity splash = splash();
        assertNotNull(splash.findViewById(R.id.splashScreenSponsorLogo));
        assertEquals(MainNavigationActivity.class.getName(), next(splash, host));

        // Turned while it shows: its loaders hand in their data again
        ActivityController<SplashScreenActivity> turned = Robolectric.buildActivity(SplashScreenActivity.class, launcher()).setup();
        laidOut(turned.get());
        // recreate() puts a new instance behind turned.get(), so laidOut waits again on that new
        // one.
        turned.recreate();
        assertNotNull(laidOut(turned.get()).findViewById(R.id.splashScreenSponsorLogo));
    }

    @Test
    public void staleFairShowsItsNoticeAndAfterItsEndTheFairListOpens() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Fall Career Fair");
        assertTrue(host.current() instanceof MainNavigationActivity);
        assertTrue(AppHost.texts().contains("The Fall Career Fair is over. Choose the Winter Career Fair from the fair list."));
        // Tapping "Fairs" closes the notice and opens the fair chooser over the main screen.
        host.tap("Fairs");
        assertFalse(AppHost.texts().contains("The Fall Career Fair is over"));
        assertTrue(AppHost.texts().contains("Choose a Fair | Winter Career Fair"));

        // This fair shows no logos on its splash, and it ended more than 48 hours ago
        Activity splash = splash();
        assertNull(splash.findViewById(R.id.splashScreenSponsorLogo));
        assertNotNull(splash.findViewById(R.id.splashScreenBackground));
        assertEquals(FairListActivity.class.getName(), next(splash, host));
    }

    /** Where the app starts when the chosen Fall fair ended a day ago and the Winter fair starts as given. */
    private String startAfterFallFairEndedADayAgo(int winterStartsInHours) throws Exception {
        // Three pairs move the Fall fair's end to 24 hours ago and the Winter fair's start and end
        // to the given hours from now, 8 hours apart; with 12 the Winter fair starts within 48
        // hours and the splash opens the fair list, with 72 it does not and the Fall fair stays
        // chosen.
        AppHost.serve(change(sampleData(tmp), "exampleu/mobile_app.json", "2026-10-14T20:00:00Z", hoursFromNow(-24),
                "2026-12-15T15:00:00Z", hoursFromNow(winterStartsInHours), "2026-12-16T20:00:00Z", hoursFromNow(winterStartsInHours + 8)));
        AppHost host = new AppHost();
        host.launch();
        host.tap("Fall Career Fair");
        assertTrue(host.current() instanceof MainNavigationActivity);
        return next(splash(), host);
    }

    @Test
    public void fairEndedADayAgoStaysChosenWhenNoOtherFairIsActiveWithin48Hours() throws Exception {
        assertEquals(MainNavigationActivity.class.getName(), startAfterFallFairEndedADayAgo(72));
    }

    @Test
    public void fairEndedADayAgoGivesWayToAnotherFairActiveWithin48Hours() throws Exception {
        assertEquals(FairListActivity.class.getName(), startAfterFallFairEndedADayAgo(12));
    }

    @Test
    public void serverAboveTheAppsApiLevelAsksForAnUpdateAndSyncsNothing() throws Exception {
        // The sample's 7 is accepted and 8 is refused, so 8 is the first level above the app's
        // own.
        AppHost.serve(change(sampleData(tmp), "exampleu/api_level.json", "\"min_api_level\": 7", "\"min_api_level\": 8"));
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.current() instanceof FairListActivity);
        String shown = AppHost.texts();
        assertTrue(shown, shown.contains(RuntimeEnvironment.getApplication().getString(R.string.app_update_title)));
        // The empty-list text and the missing fair name show that nothing was synced.
        assertTrue(shown, shown.contains(RuntimeEnvironment.getApplication().getString(R.string.fair_empty_list)));
        assertFalse(shown.contains("Winter Career Fair"));
    }
}
