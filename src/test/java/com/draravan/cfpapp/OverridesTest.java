/*
 * A single test serves edited app data with a renamed button title and a new toolbar colour,
 * checks them on the fair list and fair info screens, then edits the served copy again, raises the
 * revision and syncs through DataSyncTest.sync so the open screen must show the newer title and
 * icon colour. Each pair replaces one exact text and StartTest.change fails when it is absent, so
 * the JSON spacing written here must match the sample file.
 */
package com.draravan.cfpapp;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.draravan.cfpapp.StartTest.change;
import static com.draravan.cfpapp.StartTest.sampleData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9: the server's colour and title overrides on the screens, also when they change while shown. */
@RunWith(RobolectricTestRunner.class)
public class OverridesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void serveSampleData() {
        AppHost.serve(new File("stubs/data"));
    }

    @Test
    public void serverColoursAndTitlesShowAndTheirChangesReachTheOpenScreens() throws Exception {
        // Two pairs: the first turns a sponsor title override into an override of the calendar
        // button's title, the second gives the toolbar a new colour.
        File data = change(sampleData(tmp), "exampleu/mobile_app.json",
                "\"element\": \"featured_sponsor_title\",\n     \"value\": \"Featured Sponsors\"",
                "\"element\": \"event_info_add_to_calendar_button_title\",\n     \"value\": \"Save the Date\"",
                "\"element\": \"actionbar_background_color\",\n   \"color\": \"#0D47A1\"",
                "\"element\": \"actionbar_background_color\",\n   \"color\": \"#FF5722\"");
        AppHost.serve(data);
        AppHost host = new AppHost();
        host.launch();
        Toolbar toolbar = host.current().findViewById(R.id.fairListToolBar);
        // 0xFFFF5722 is the served #FF5722 with full alpha, since Android colour ints carry alpha
        // in the top byte.
        assertEquals(0xFFFF5722, ((ColorDrawable) toolbar.getBackground()).getColor());
        host.tap("Winter Career Fair");
        String shown = AppHost.texts();
        assertTrue(shown, shown.contains("Save the Date | Get Directions"));
        // the override of the Employers tab is not for Android
        assertTrue(shown, shown.contains("Fair Info | Employers | Fair Map | More"));

        // Both edits go into the copy already being served, so nothing is served again; only the
        // revision bump below makes the sync take them.
        change(data, "exampleu/mobile_app.json", "Save the Date", "Add to My Calendar",
                "\"element\": \"dashboard_icon_color\",\n   \"color\": \"#0D47A1\"", "\"element\": \"dashboard_icon_color\",\n   \"color\": \"#2E7D32\"");
        change(data, "exampleu/api_level.json", "\"mobile_app_rev\": 1", "\"mobile_app_rev\": 2");
        DataSyncTest.sync(host);
        shown = AppHost.texts();
        assertTrue(shown, shown.contains("Add to My Calendar | Get Directions"));
        assertFalse(shown, shown.contains("Save the Date"));
        ImageView calendarIcon = host.current().findViewById(R.id.fairInfoEventImageView);
        // PorterDuffColorFilter equality compares colour and mode, so this checks the icon is
        // tinted with the new colour using MULTIPLY.
        assertEquals(new PorterDuffColorFilter(0xFF2E7D32, PorterDuff.Mode.MULTIPLY), calendarIcon.getColorFilter());
    }
}
