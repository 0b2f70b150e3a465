/*
 * Robolectric tests that drive the employer build through an AppHost. Each test makes and launches
 * its own host, taps items by their shown label, and checks both the string AppHost.texts()
 * returns and the type of host.current(). The first test filters the school list and opens a fair.
 * The second enters a locked fair's code through the lock dialog, first wrong and then right.
 */
package com.draravan.cfpapp.employer;

import android.widget.EditText;

import com.draravan.cfpapp.AppHost;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.AppListActivity;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 11 (employer build): the schools, their search, a school's fairs and the code of a locked fair. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void listsAndSearchesTheSchoolsAndOpensTheChosenSchoolsFairs() {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.current() instanceof AppListActivity);
        // Both schools are listed before any search, next to each other in this order in the texts
        // string.
        assertTrue(AppHost.texts().contains("Example University | Lakeside Institute of Technology"));
        assertTrue(host.tap("Search"));
        assertTrue(host.tap("Search schools=lake"));
        assertFalse(AppHost.texts().contains("Example University"));
        host.tap("Lakeside Institute of Technology");
        assertTrue(host.current() instanceof FairListActivity);
        String shown = AppHost.texts();
        // Passing shown as the message makes a failed check print the whole screen text.
        assertTrue(shown, shown.contains("Career Fair (Lakeside Institute of Technology) | Lakeside Employer Showcase"));
        assertTrue(shown, shown.contains("Lakeside Internship Fair"));
        assertFalse(shown, shown.contains("Winter Career Fair"));
        host.tap("Lakeside Employer Showcase");
        assertTrue(host.current() instanceof MainNavigationActivity);
        assertTrue(AppHost.texts().startsWith("Lakeside Employer Showcase"));
    }

    /** Types the code into the lock dialog and confirms it. */
    private static void enter(AppHost host, String code) {
        // Reads the newest dialog, so this only works while the lock dialog is the last one shown.
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.dialogEmplockedLockcode);
        field.setText(code);
        host.tap("OK");
    }

    @Test
    public void aLockedFairAsksForItsCodeUntilTheRightOneIsGiven() {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Lakeside Institute of Technology");
        host.tap("Lakeside Internship Fair");
        assertTrue(AppHost.texts().contains("This event requires a code"));
        assertFalse(AppHost.texts().contains("Incorrect code"));
        // A wrong code keeps the fair list open and shows the error message.
        enter(host, "LAKE2026");
        assertTrue(host.current() instanceof FairListActivity);
        assertTrue(AppHost.texts().contains("Incorrect code. Please try again."));
        // The dialog shown after a wrong code still holds the code that was typed.
        assertEquals("LAKE2026", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialogEmplockedLockcode)).getText().toString());
        enter(host, "LAKE2027");
        assertTrue(host.current() instanceof MainNavigationActivity);
        assertTrue(AppHost.texts().startsWith("Lakeside Internship Fair"));
    }
}
