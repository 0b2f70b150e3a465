package com.draravan.cfpapp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** Job 10: screens and events reach the analytics stand-ins, tagged with the fair. */
public class AnalyticsTest extends FairScreens {
    /**
     * Index into ShadowLog's growing list, so each logged() call returns only the lines added
     * since the previous call.
     */
    private int mRead;

    /** What the stand-ins logged since the last call, one "tag: message" a line. */
    private String logged() {
        StringBuilder sb = new StringBuilder();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mRead < logs.size(); mRead++) {
            ShadowLog.LogItem item = logs.get(mRead);
            if (item.tag.matches(AppHost.ANALYTICS_TAGS))
                sb.append(item.tag).append(": ").append(item.msg).append(' ').append(item.throwable).append('\n');
        }
        return sb.toString();
    }

    private static void assertLogged(String log, String... lines) {
        // A substring check, so the order of lines and any extra text around them do not matter.
        for (String line : lines) assertTrue("\"" + line + "\" not logged in:\n" + log, log.contains(line));
    }

    @Test
    public void screensAndEventsCarryTheFair() {
        open();
        assertLogged(logged(), "Localytics: setCustomDimension 0 exampleu : 11", "OneSignal: sendTag FAIR_11=TRUE",
                "dimension2=Winter Career Fair", "Localytics: tagScreen Event Info");
        tap("Employers", "Got It", "Cedar Health Partners", "Favorite");
        assertLogged(logged(), "Localytics: tagScreen Company List", "Tracker: send screen=Company List",
                "Localytics: tagEvent Company Details Viewed", "Company Name=Cedar Health Partners",
                "dimension3=Cedar Health Partners", "Localytics: tagEvent Favorite {", "action=Favorite");
    }

    /** Only picking a fair replaces the Localytics dimension; the push tag follows the fair too. */
    @Test
    public void changingTheFairRetagsIt() {
        open();
        // Drains what launching logged, so the assertions below see only what changing the fair
        // produced.
        logged();
        tap("More", "Change Fair", "Fall Career Fair");
        assertLogged(logged(), "Localytics: setCustomDimension 0 exampleu : 12", "OneSignal: sendTag FAIR_12=TRUE",
                "dimension2=Fall Career Fair");
    }

    /** A fair the server no longer has: the failed fetch goes to Crashlytics. */
    @Test
    public void failedFetchReachesCrashlytics() {
        open();
        // Points the saved selection at a fair path the served data lacks. commit writes
        // synchronously, so the value is in place before the tap.
        RuntimeEnvironment.getApplication().getSharedPreferences(DraraVan.getSP(), 0).edit()
                .putString("selectedFairPath", "999").commit();
        tap("More", "Check for Updates");
        assertLogged(logged(), "Crashlytics: logException java.io.FileNotFoundException", "exampleu/fairs/999.json");
    }
}
