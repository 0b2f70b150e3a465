/*
 * Screen tests on the employer list, built on FairScreens: each opens the fair's screens, taps
 * labels in sequence with tap, and checks visible text with assertShows and assertHides and stored
 * columns with company and value. The mark helper writes flags straight into the provider to set
 * up a state without tapping through the screens. Tests that alter served data call serveChanged
 * before openEmployers, so the altered record is in place when the screens open.
 */
package com.draravan.cfpapp;

import android.content.ContentValues;
import android.content.Intent;

import com.draravan.cfpapp.provider.Server;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the employer dashboard, list, search, favourites, notes, filters and details. */
public class EmployersTest extends FairScreens {

    private void openEmployers() {
        open();
        tap("Employers", "Got It");
    }

    /** Sets the flag column of the named companies to "true" in the provider. */
    private static void mark(String column, String... names) {
        // The update matches by exact name; a name that matches no company changes nothing, and
        // this is not reported.
        ContentValues values = new ContentValues();
        values.put(column, "true");
        for (String name : names)
            RuntimeEnvironment.getApplication().getContentResolver().update(Server.Companies.CONTENT_URI, values,
                    "name = ?", new String[]{name});
    }

    @Test
    public void listSearchDetailsFavouriteAndNotes() {
        openEmployers();
        assertShows("Showing 4 of 4 Employers", "Featured Employer", "Northwind Systems",
                "Cloud software for regional utilities.", "Day 1 | Booth A1", "Day 1,2 | Booth A3",
                "Day 1 | Booth not yet assigned");
        // "Day Day" must not appear, so the day prefix is written once per row.
        assertHides("Day Day", "No filters chosen", "No favorites yet");

        // Lowercase "cedar" finds Cedar Health Partners, so the search ignores case, and the count
        // drops to 1 of 4.
        tap("Search", "Search Employers=cedar");
        assertShows("Showing 1 of 4 Employers", "Cedar Health Partners");
        assertHides("Bluebird Financial");

        tap("Cedar Health Partners");
        assertShows("A network of community clinics.", "Recruiter: Priya Shah", "Booth A3");
        tap("Favorite", "Add your notes=Ask about the lab internship");
        assertShows("Favorited");
        // Both the favourite and the typed note are written through to the company's row in the
        // provider.
        assertEquals("true", company("Cedar Health Partners", "is_favorite"));
        assertEquals("Ask about the lab internship", company("Cedar Health Partners", "notes"));

        tap("back", "Favorites");
        assertShows("Showing 1 of 4 Employers", "Cedar Health Partners", "Favorited");
        // The Notes tab lists only companies with a note, so Bluebird is missing.
        tap("Notes");
        assertShows("Cedar Health Partners");
        assertHides("Bluebird Financial");
    }

    /** Values of one field are ORed, fields are ANDed; Clear All empties the Filtered tab again. */
    @Test
    public void filtersNarrowTheFilteredTab() {
        openEmployers();
        tap("Filtered");
        assertShows("No filters chosen. Tap Filters to choose some.");
        // Finance OR Healthcare matches Bluebird and Cedar; Summit matches neither.
        tap("Filters", "Finance", "Healthcare", "Apply");
        assertShows("Bluebird Financial", "Cedar Health Partners");
        assertHides("Summit Manufacturing");
        // The choice is kept as is_selected on the filter's row in the provider.
        assertEquals("true", value(Server.Filters.CONTENT_URI, "is_selected", "value = ?", "Finance"));

        // A value from a second field is ANDed: only Cedar is also tagged Biology.
        tap("Filters", "MAJORS", "Biology", "Apply");
        assertShows("Cedar Health Partners");
        assertHides("Bluebird Financial");

        tap("Filters", "Mechanical Engineering", "Apply");
        assertShows("Cedar Health Partners");
        // Tapping Biology again deselects it; Mechanical Engineering alone, ANDed with Finance or
        // Healthcare, matches no employer.
        tap("Filters", "Biology", "Apply");
        assertShows("No employers match the chosen filters.");

        tap("Filters", "Clear All", "Apply");
        assertShows("No filters chosen. Tap Filters to choose some.");
    }

    /** The row's star; unfavouring also clears the visited mark. */
    @Test
    public void listStarTogglesTheFavourite() {
        openEmployers();
        // The visited flag is set first so the test can see unfavouring clear it.
        mark("is_visited", "Summit Manufacturing");
        tap("Search", "Search Employers=summit", "Favorite");
        assertEquals("true", company("Summit Manufacturing", "is_favorite"));
        assertShows("Favorited");
        tap("Favorite");
        assertEquals("false", company("Summit Manufacturing", "is_favorite"));
        assertEquals("false", company("Summit Manufacturing", "is_visited"));
        assertHides("Favorited");
    }

    /** A search closes as the page changes, and the page it was made on shows all its rows again. */
    @Test
    public void aSearchIsUndoneOnThePageItWasMadeOn() {
        openEmployers();
        // Two favourites, so the search on the Favorites page has something to hide.
        mark("is_favorite", "Cedar Health Partners", "Summit Manufacturing");
        tap("Favorites", "Search", "Search Employers=cedar");
        assertHides("Summit Manufacturing");
        tap("All", "Favorites");
        assertShows("Cedar Health Partners", "Summit Manufacturing");
    }

    @Test
    public void aFilterValueWithASemicolonIsOneValue() throws Exception {
        // The sample's Finance value becomes "Finance; Banking"; choosing it shows Bluebird, so
        // the value is not split at the semicolon.
        serveChanged("exampleu/fairs/101.json", "Finance", "Finance; Banking");
        openEmployers();
        tap("Filtered", "Filters", "Finance; Banking", "Apply");
        assertShows("Bluebird Financial");
        assertHides("Cedar Health Partners");
    }

    /** A website no app on the phone can open (it has no scheme) is left alone. */
    @Test
    public void aWebsiteNoAppOpensIsLeftAlone() throws Exception {
        serveChanged("exampleu/fairs/101.json", "https://www.example.com/bluebird", "www.example.com/bluebird");
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // can handle a started intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openEmployers();
        tap("Bluebird Financial", "www.example.com/bluebird");
        // No intent is recorded and the details stay on screen.
        assertEquals(0, host.outside.size());
        assertShows("Banking and wealth services");
    }

    @Test
    public void detailsOpenTheWebsiteAndTheBoothOnTheMap() {
        openEmployers();
        tap("Bluebird Financial", "https://www.example.com/bluebird");
        // The newest intent sent out of the app is the website's.
        Intent web = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.com/bluebird", web.getDataString());

        tap("Navigate up");
        assertShows("Showing 4 of 4 Employers");
        // From the details, the booth opens the map for that booth's hall.
        tap("Bluebird Financial", "Booth B2", "That's useful");
        assertShows("Hall B", "Bluebird Financial", "Day 2 | Booth B2");
    }
}
