package com.draravan.cfpapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.animation.RenderNodeAnimator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowRenderNodeAnimatorR;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.DataServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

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
    /**
     * This app's activities in the order started, top last.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents aimed at other apps are recorded here instead of being started.
     */
    public final List<Intent> outside = new ArrayList<>();
    private String lastScreen = "";
    /** The log tags of the analytics stand-ins. */
    public static final String ANALYTICS_TAGS = "Localytics|Tracker|OneSignal|Crashlytics";
    /**
     * Counts already printed, so shown() prints only new toasts and log lines.
     */
    private int toastsShown, logsShown;
    /**
     * A set, so each WebView's address prints only once.
     */
    private final Set<WebView> pagesShown = new HashSet<>();

    /** The running server's stop, kept in the system properties, which every Robolectric sandbox shares. */
    private static final String SERVER = "stubserver.stop";

    /** Runs the data server stand-in at the address the app's setting names, which the Twitter feed follows. */
    public static void startServer() {
        // Started once per JVM; later tests reuse the running server.
        if (!System.getProperties().containsKey(SERVER)) serve(new File("stubs/data"));
    }

    /** Serves dataDir at that address instead (a test's changed copy of stubs/data); null stops the server. */
    public static void serve(File dataDir) {
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        // url + "twitter/tweets.json" relies on server_url ending with "/".
        System.setProperty("twitter.feed.url", url + "twitter/tweets.json");
        // The previous server is stopped first, because the new one binds the same port.
        Runnable stop = (Runnable) System.getProperties().remove(SERVER);
        if (stop != null) stop.run();
        if (dataDir == null) return;
        // server_url must name a port, because getPort returns -1 otherwise.
        DataServer server = DataServer.start(url.getPort(), dataDir);
        // Stored as a java.lang.Runnable because that class is shared by every sandbox, while
        // classes such as DataServer are loaded separately in each one.
        System.getProperties().put(SERVER, (Runnable) server::stop);
    }

    @Test
    public void run() throws Exception {
        launch();
        String taps = System.getProperty("taps", "");
        // Empty entries are skipped, and the taps stop once the app has closed.
        for (String tap : taps.split(";")) {
            if (tap.trim().isEmpty()) continue;
            if (current() == null) break;
            System.out.println("== tap: " + tap);
            if (!tap(tap.trim())) System.out.println("   (nothing shows \"" + tap + "\")");
        }
        savePng(new File("target/screen.png"));
    }

    public Activity launch() {
        startServer();
        Context c = RuntimeEnvironment.getApplication();
        startProviders(c);
        // Gives the app's calendar, map and link intents an activity to resolve to, so they are
        // sent and recorded as leaving the app.
        install("calendar", Intent.ACTION_INSERT, null, "vnd.android.cursor.item/event");
        install("calendar", Intent.ACTION_EDIT, null, "vnd.android.cursor.item/event");
        install("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo", null);
        install("browser", Intent.ACTION_VIEW, "http", null);
        install("browser", Intent.ACTION_VIEW, "https", null);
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

    /** An app of the phone's own that handles the action for the scheme or type. */
    private static void install(String pkg, String action, String scheme, String type) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        try {
            if (type != null) filter.addDataType(type);
            pm.addIntentFilterForActivity(app, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and becoming visible.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        print(); // the screen as it first shows (the splash screen moves on by itself)
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /** The top activity's controller, to take it through its lifecycle (left, shown again). */
    public ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs the main looper until the app and its background tasks are quiet, following started activities. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet: 3 s of the looper's clock and some real time with no work seen, so that a task just
        // handed to a pool thread or finishing is seen too
        for (int n = 0, quiet = 0; n < 6000 && quiet < 120; n++) {
            // Checked before idling, so work that finishes during the idle still counts as busy
            // for this round.
            boolean busy = working(AsyncTask.THREAD_POOL_EXECUTOR) || working(LOADER_EXECUTOR);
            main.idleFor(Duration.ofMillis(25));
            for (View root : windows()) frame(root);
            RenderThread.endDue();
            Activity top = current();
            Intent next = top == null ? null : shadowOf(top).getNextStartedActivity();
            if (next != null) {
                busy = true;
                // Only this package's activities are started here; anything else goes to outside.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(top.getPackageName())) {
                    // An activity that finished while starting the next one is closed, not kept
                    // underneath it.
                    if (top.isFinishing()) close();
                    else hide(true);
                    start(next);
                } else {
                    outside.add(next);
                    System.out.println("-> outside the app: " + describe(next));
                }
            } else if (top != null && top.isFinishing()) {
                close();
                busy = true;
            }
            shown();
            quiet = busy ? 0 : quiet + 1;
            try {
                // Sleeping in real time lets pool threads pick up and finish tasks the looper
                // handed them.
                Thread.sleep(busy ? 10 : 2);
            } catch (InterruptedException e) {
                return;
            }
        }
        print();
    }

    /** The intent sent to another app; of a chooser, the intent it offers. */
    public static Intent offered(Intent sent) {
        return Intent.ACTION_CHOOSER.equals(sent.getAction()) ? sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
    }

    /** The action, data and main extras of the intent offered. */
    private static String describe(Intent next) {
        Intent in = offered(next);
        StringBuilder sb = new StringBuilder(in.getAction()).append(in.getData() == null ? "" : " " + in.getDataString());
        for (String key : new String[]{"title", "beginTime", Intent.EXTRA_EMAIL, Intent.EXTRA_SUBJECT}) {
            Object v = in.getExtras() == null ? null : in.getExtras().get(key);
            if (v != null) sb.append(' ').append(key).append('=')
                    .append(v instanceof String[] ? Arrays.toString((String[]) v) : v instanceof Long ? Instant.ofEpochMilli((Long) v) : v);
        }
        return sb.toString();
    }

    /** Prints the toasts shown and the analytics stand-ins' log lines since the last call. */
    private void shown() {
        if (ShadowToast.shownToastCount() > toastsShown) System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++)
            if (logs.get(logsShown).tag.matches(ANALYTICS_TAGS))
                System.out.println("(analytics) " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
    }

    /**
     * Stands for the renderer, which on each frame moves scrolling views (a pager going to a tab) and drops a removed
     * view (a replaced fragment's) once its exit animation has ended; Robolectric ends that animation outside any frame.
     * A WebView has no renderer here: the address each shown one was given prints once, as it first shows.
     */
    private void frame(View v) {
        v.computeScroll();
        String url = v instanceof WebView && v.isShown() ? shadowOf((WebView) v).getLastLoadedUrl() : null;
        if (url != null && pagesShown.add((WebView) v)) System.out.println("(web page) " + url);
        if (!(v instanceof ViewGroup)) return;
        List<View> leaving = reflector(Disappearing.class, v).getDisappearingChildren();
        // Cleared only when every leaving child has no animation or one that has ended, so a
        // running exit animation still plays.
        if (leaving != null && !leaving.isEmpty() && leaving.stream().allMatch(c -> c.getAnimation() == null || c.getAnimation().hasEnded()))
            ((ViewGroup) v).clearDisappearingChildren();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
    }

    @ForType(ViewGroup.class)
    interface Disappearing {
        @Accessor("mDisappearingChildren")
        List<View> getDisappearingChildren();
    }

    /**
     * Stands for the render thread, which runs an animation (a badge's circular reveal) and tells the main thread
     * when its time has passed; without it under Robolectric such an animation never ends (robolectric.properties).
     * Only under native graphics: there the animator is native; under legacy graphics Robolectric's own shadow runs it.
     */
    @Implements(value = RenderNodeAnimator.class, isInAndroidSdk = false, callNativeMethodsByDefault = true, shadowPicker = RenderThread.Picker.class)
    public static class RenderThread {
        private static final Map<RenderNodeAnimator, Long> running = new LinkedHashMap<>();
        @RealObject private RenderNodeAnimator animator;

        @Implementation
        protected void start() {
            reflector(Animation.class, animator).start();
            // The end time is on the uptime clock, which idleFor advances, so the animation ends
            // after its duration of looper time.
            running.put(animator, SystemClock.uptimeMillis() + animator.getTotalDuration());
        }

        @Resetter
        public static void reset() {
            running.clear();
        }

        static void endDue() {
            List<RenderNodeAnimator> due = new ArrayList<>();
            running.forEach((a, end) -> { if (end <= SystemClock.uptimeMillis()) due.add(a); });
            running.keySet().removeAll(due);
            // An animator that is no longer running, e.g. one cancelled meanwhile, is not finished
            // a second time.
            for (RenderNodeAnimator a : due) if (a.isRunning()) reflector(Animation.class, a).onFinished();
        }

        public static final class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                // Picks Robolectric's own shadow under legacy graphics and this class under native
                // graphics.
                super(ShadowRenderNodeAnimatorR.class, RenderThread.class);
            }
        }

        @ForType(RenderNodeAnimator.class)
        interface Animation {
            @Direct
            void start();

            void onFinished();
        }
    }

    private static final Executor LOADER_EXECUTOR;
    static {
        try {
            // Loaders run on the support library's own pool, which settle must also watch; it is
            // reached by class name.
            LOADER_EXECUTOR = (Executor) Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static boolean working(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        // Counts as working while any task is running or waiting in the queue.
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** Stands for the window manager: only the top activity's window shows. */
    private void hide(boolean hidden) {
        if (!stack.isEmpty()) current().getWindow().getDecorView().setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /** As the platform does, the activity's windows (dialogs) go with it. */
    private void close() {
        // Taken through pause, stop and destroy as the platform would, then the activity
        // underneath is shown again.
        Activity gone = stack.remove(stack.size() - 1).pause().stop().destroy().get();
        WindowManagerGlobal.getInstance().closeAll(gone.getActivityToken(), gone.getClass().getName(), "Activity");
        hide(false);
    }

    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> all = new ArrayList<>();
            // mViews holds windows in the order they were added, so among the shown ones the
            // topmost is last.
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
        // The current page's left edge equals the pager's scroll offset, and every other page's
        // does not.
        return v.getParent() instanceof ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || offPage(v)) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    private void print() {
        Activity top = current();
        String screen = (top == null ? "(the app has closed)" : top.getClass().getSimpleName()) + ": " + texts();
        if (!screen.equals(lastScreen)) System.out.println("[screen] " + screen);
        lastScreen = screen;
    }

    /** Taps the view that shows this text (exactly, else in part), a toolbar menu item, or types "hint=text". */
    public boolean tap(String what) {
        if (what.equalsIgnoreCase("back")) {
            List<View> roots = windows(); // the key goes to the topmost window: a dialog before its activity
            // Both down and up are sent, because back is acted on only when the key is released.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                roots.get(roots.size() - 1).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            settle();
            return true;
        }
        int eq = what.indexOf('=');
        // Split at the first '=', so the typed text may itself contain '='.
        View v = find(eq >= 0 ? what.substring(0, eq) : what, eq >= 0);
        // If no view shows the text, the toolbar menus are tried next.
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
            // A clickable view counts as tapped even when performClick reports that it had no
            // listener.
            if (c.isClickable()) return c.performClick() || true;
            // Nothing up to the root was clickable, so the original view is clicked anyway.
            if (!(p instanceof View)) return v.performClick();
            c = (View) p;
        }
    }

    private View find(String text, boolean field) {
        List<View> roots = windows();
        // The exact pass covers every window before the partial pass, topmost window first each
        // time.
        for (int exact = 1; exact >= 0; exact--)
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = find(roots.get(i), text.toLowerCase(), exact == 1, field);
                if (v != null) return v;
            }
        return null;
    }

    private static View find(View v, String text, boolean exact, boolean field) {
        if (!v.isShown() || offPage(v)) return null;
        // An empty field is matched by its hint.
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
            // At least 1×1, because createBitmap rejects a zero width or height before layout.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("last screen saved: " + file);
        } catch (Exception | LinkageError e) {
            System.out.println("no PNG: " + e);
        }
    }
}
