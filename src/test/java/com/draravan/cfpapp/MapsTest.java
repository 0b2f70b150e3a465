/*
 * Map tab tests that find the visible floor plan among all windows, tap it at image coordinates
 * mapped through the view's image matrix, and check booth details, day and hall switching,
 * favourite stars and a load finished after a pause. Booth taps are real down and up touch events
 * dispatched to the PanZoomImageView, and star overlays are counted by reading its private
 * mOverlays list by reflection. One test holds back the AsyncTask work that loads a floor plan to
 * check it still completes after the app is paused and resumed.
 */
package com.draravan.cfpapp;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.custom.PanZoomImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 7: the map dashboard, its pager of halls, booths on the floor plan, favourites as stars. */
public class MapsTest extends FairScreens {

    private void openMaps() {
        open();
        // "That's useful" dismisses the map tab's first-visit tip before the floor plan is used.
        tap("Fair Map", "That's useful");
    }

    /** The floor plan on screen. */
    private static PanZoomImageView map() {
        // Searches the root of each window AppHost lists and returns the first visible floor plan,
        // or null when none shows.
        for (View root : AppHost.windows()) {
            PanZoomImageView found = find(root);
            if (found != null) return found;
        }
        return null;
    }

    private static PanZoomImageView find(View v) {
        // getGlobalVisibleRect is false for a view with no area on screen, so floor plans that
        // exist but are off screen are skipped and the shown hall's plan is picked.
        if (v instanceof PanZoomImageView && v.getGlobalVisibleRect(new Rect())) return (PanZoomImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PanZoomImageView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the floor plan at a point of the map image (the booths' x1, y1). */
    private void tapMap(int x, int y) {
        PanZoomImageView map = map();
        assertNotNull("no floor plan shows", map);
        float[] point = {x, y};
        // The image matrix turns map-image coordinates into view coordinates, so booth positions
        // from the data hold at any zoom or pan; under a scale of 2 with no translation, image
        // point (62, 78) becomes (124, 156) in the view.
        map.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart, form a tap with no movement between
        // them.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, point[0], point[1], 0));
        host.settle();
    }

    private static int overlays() throws ReflectiveOperationException {
        // mOverlays is private, so reflection reads it; renaming that field breaks this helper at
        // run time, not at compile time.
        Field f = PanZoomImageView.class.getDeclaredField("mOverlays");
        f.setAccessible(true);
        return ((List<?>) f.get(map())).size();
    }

    @Test
    public void tappingABoothShowsItsCompany() {
        openMaps();
        assertShows("Hall A", "Hall B", "Day 1", "Day 2", "Hide Favorites");
        tapMap(62, 78);
        assertShows("Northwind Systems", "Day 1 | Booth A1");
        tap("Northwind Systems");
        assertShows("Cloud software for regional utilities.", "Recruiter: Dana Lee");
        tap("back");
        assertShows("Hall A", "Northwind Systems");
    }

    /** Only the chosen day's and hall's booths answer a tap. */
    @Test
    public void boothsFollowTheDayAndTheHall() {
        openMaps();
        tap("Day 2");
        // Point (60, 80) falls on a booth held only on day 1, so on day 2 it must not answer,
        // while (240, 160) is a booth held on both days.
        tapMap(60, 80);
        assertHides("Northwind Systems");
        tapMap(240, 160);
        assertShows("Cedar Health Partners", "Day 1,2 | Booth A3");
        tap("Hall B");
        tapMap(150, 120);
        assertShows("Bluebird Financial", "Day 2 | Booth B2");
    }

    /** A single-day fair with two halls: the booth of a company whose day is not given opens its hall. */
    @Test
    public void boothOfACompanyWithoutADayOpensItsHall() throws Exception {
        // Removing the empty day_attending lines from this fair's data leaves those companies with
        // no day key at all rather than an empty one.
        serveChanged("exampleu/fairs/102.json", "\"day_attending\": \"\",\n", "");
        host.launch();
        tap("Fall Career Fair", "Employers", "Got It", "Harbor Logistics", "Booth B2", "That's useful");
        assertShows("Hall B", "Harbor Logistics");
    }

    /** The app left while a floor plan still loads: it loads when the app shows again. */
    @Test
    public void floorPlanLeftWhileLoadingLoadsOnReturn() {
        openMaps();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted from here on is stored in held instead of running, so the
        // floor plan's load is still pending when the app is paused.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap("Employers", "Got It", "Bluebird Financial", "Booth B2");
        host.top().pause().resume();
        // The override is cleared before the held tasks run, so work they start runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        host.settle();
        assertNotNull(map().getDrawable());
        assertShows("Hall B", "Bluebird Financial");
    }

    @Test
    public void companyWithoutABoothIsNotFound() {
        open();
        tap("Employers", "Got It", "Summit Manufacturing", "Booth not yet assigned");
        assertEquals("Employers location not found.", ShadowToast.getTextOfLatestToast());
        tap("That's useful");
        assertShows("Hall A");
        assertHides("Summit Manufacturing");
    }

    @Test
    public void favouritesShowAsStarsUntilHidden() throws Exception {
        openMaps();
        tapMap(240, 160);
        // The count is 1 with no favourite and 2 after one is added, so the first overlay is not a
        // star; hiding favourites brings it back to 1.
        assertEquals(1, overlays());
        tap("Favorite");
        assertShows("Favorited");
        assertEquals("true", company("Cedar Health Partners", "is_favorite"));
        assertEquals(2, overlays());
        tap("Hide Favorites");
        assertShows("Show Favorites");
        assertEquals(1, overlays());
    }
}
