package com.draravan.cfpapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.DataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app's host (the README's start command): starts the data server stand-in on this machine, launches the
 * manifest's launcher activity, runs the main looper, follows the activities the app starts and prints
 * each screen reached. -Dtaps="a;b;hint=text" taps views by visible text in turn ("hint=text" types
 * into the field with that hint or text, "back" presses back). The last screen goes to target/screen.png.
 * Tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> outside = new ArrayList<>();
    private String lastScreen = "";

    /** The running server's stop, kept in the system properties, which every Robolectric sandbox shares. */
    private static final String SERVER = "stubserver.stop";

    /** Runs the data server stand-in at the address the app's setting names, which the Twitter feed follows. */
    public static void startServer() {
        if (!System.getProperties().containsKey(SERVER)) serve(new File("stubs/data"));
    }

    /** Serves dataDir at that address instead (a test's changed copy of stubs/data); null stops the server. */
    public static void serve(File dataDir) {
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        System.setProperty("twitter.feed.url", url + "twitter/tweets.json");
        Runnable stop = (Runnable) System.getProperties().remove(SERVER);
        if (stop != null) stop.run();
        if (dataDir == null) return;
        DataServer server = DataServer.start(url.getPort(), dataDir);
        System.getProperties().put(SERVER, (Runnable) server::stop);
    }

    @Test
    public void run() throws Exception {
        launch();
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(";")) {
            if (tap.trim().isEmpty()) continue;
            System.out.println("== tap: " + tap);
            if (!tap(tap.trim())) System.out.println("   (nothing shows \"" + tap + "\")");
        }
        savePng(new File("target/screen.png"));
    }

    public Activity launch() {
        startServer();
        Context c = RuntimeEnvironment.getApplication();
        startProviders(c);
        return start(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
    }

    /** The platform creates the app's content providers as its process starts, before any screen. */
    private static void startProviders(Context c) {
        try {
            for (ProviderInfo p : c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PROVIDERS).providers)
                c.getContentResolver().acquireContentProviderClient(p.authority.split(";")[0]).close();
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        print(); // the screen as it first shows (the splash screen moves on by itself)
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper until the app and its background tasks are quiet, following started activities. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet: 3 s of the looper's clock and some real time with no work seen, so that a task just
        // handed to a pool thread or finishing is seen too
        for (int n = 0, quiet = 0; n < 6000 && quiet < 120; n++) {
            boolean busy = working(AsyncTask.THREAD_POOL_EXECUTOR) || working(LOADER_EXECUTOR);
            main.idleFor(Duration.ofMillis(25));
            for (View root : windows()) scroll(root);
            Activity top = current();
            Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
            if (next != null) {
                busy = true;
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    if (top.isFinishing()) close();
                    else hide(true);
                    start(next);
                } else {
                    outside.add(next);
                    System.out.println("-> outside the app: " + next);
                }
            } else if (top != null && top.isFinishing()) {
                close();
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 10 : 2);
            } catch (InterruptedException e) {
                return;
            }
        }
        print();
    }

    /** Stands for the renderer, which moves scrolling views (a pager going to a tab) on each frame. */
    private static void scroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
    }

    private static final Executor LOADER_EXECUTOR;
    static {
        try {
            LOADER_EXECUTOR = (Executor) Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static boolean working(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Stands for the window manager: only the top activity's window shows. */
    private void hide(boolean hidden) {
        if (!stack.isEmpty()) current().getWindow().getDecorView().setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void close() {
        stack.remove(stack.size() - 1).pause().stop().destroy();
        hide(false);
    }

    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> all = new ArrayList<>();
            for (View v : (List<View>) f.get(WindowManagerGlobal.getInstance())) if (v.isShown()) all.add(v);
            return all;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The visible texts of every shown window, topmost last. */
    public static String texts() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) collect(root, sb);
        return sb.toString();
    }

    /** A pager's pages beside the current one are laid out off screen. */
    private static boolean offPage(View v) {
        return v.getParent() instanceof ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || offPage(v)) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private void print() {
        Activity top = current();
        String screen = (top == null ? "(no activity)" : top.getClass().getSimpleName()) + ": " + texts();
        if (!screen.equals(lastScreen)) System.out.println("[screen] " + screen);
        lastScreen = screen;
    }

    /** Taps the view that shows this text (exactly, else in part), a toolbar menu item, or types "hint=text". */
    public boolean tap(String what) {
        if (what.equalsIgnoreCase("back")) {
            List<View> roots = windows();
            View top = roots.get(roots.size() - 1);
            if (top == current().getWindow().getDecorView()) current().onBackPressed();
            else for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                top.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK)); // a dialog's window
            settle();
            return true;
        }
        int eq = what.indexOf('=');
        View v = find(eq >= 0 ? what.substring(0, eq) : what, eq >= 0);
        if (v == null && eq < 0) return clickMenu(what);
        if (v == null) return false;
        if (eq >= 0) {
            ((EditText) v).setText(what.substring(eq + 1));
        } else if (!click(v)) {
            return false;
        }
        settle();
        return true;
    }

    private static boolean click(View v) {
        for (View c = v; ; ) {
            ViewParent p = c.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(c);
                return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
            }
            if (c.isClickable()) return c.performClick() || true;
            if (!(p instanceof View)) return v.performClick();
            c = (View) p;
        }
    }

    private View find(String text, boolean field) {
        List<View> roots = windows();
        for (int exact = 1; exact >= 0; exact--)
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = find(roots.get(i), text.toLowerCase(), exact == 1, field);
                if (v != null) return v;
            }
        return null;
    }

    private static View find(View v, String text, boolean exact, boolean field) {
        if (!v.isShown() || offPage(v)) return null;
        CharSequence shown = v instanceof EditText && ((EditText) v).getText().length() == 0 ? ((EditText) v).getHint()
                : v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (shown == null && v instanceof EditText) shown = ""; // "=text" types into a field with no hint
        if ((!field || v instanceof EditText) && shown != null) {
            String s = shown.toString().toLowerCase();
            if (exact ? s.equals(text) : s.contains(text)) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), text, exact, field);
                if (found != null) return found;
            }
        return null;
    }

    private boolean clickMenu(String title) {
        List<Toolbar> bars = new ArrayList<>();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) toolbars(roots.get(i), bars);
        for (Toolbar bar : bars)
            for (int i = 0; i < bar.getMenu().size(); i++) {
                MenuItem item = bar.getMenu().getItem(i);
                if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                    ((MenuBuilder) bar.getMenu()).performItemAction(item, 0); // items added by title share id 0
                    settle();
                    return true;
                }
            }
        return false;
    }

    private static void toolbars(View v, List<Toolbar> out) {
        if (!v.isShown()) return;
        if (v instanceof Toolbar) out.add((Toolbar) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) toolbars(((ViewGroup) v).getChildAt(i), out);
    }

    public void savePng(File file) {
        List<View> roots = windows();
        if (roots.isEmpty()) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            View root = roots.get(roots.size() - 1);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("last screen saved: " + file);
        } catch (Exception | LinkageError e) {
            System.out.println("no PNG: " + e);
        }
    }
}
