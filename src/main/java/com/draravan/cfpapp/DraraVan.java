package com.draravan.cfpapp;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the app context, the shared preferences name, the analytics tracker and
 * the once-per-process dialog flags.
 */
public class DraraVan extends Application {

    /**
     * The file name for getSP(). Changing it points the app at a new, empty preferences file.
     */
    private static final String SHARED_PREFERENCES_NAME = "spMain";

    private static DraraVan sInstance;
    /**
     * These flags are static, so they last only as long as the process and reset when it is
     * recreated.
     */
    private static boolean sAppNeedsUpdateDisplayed = false;
    private static boolean sFairIsStaleDisplayed = false;

    private Tracker mTracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here because the content provider starts before onCreate and already needs it
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImagePipelineConfig.Builder frescoConfig = ImagePipelineConfig.newBuilder(this);
        // Without a native library directory (as under Robolectric) Fresco runs on Java code only
        if (getApplicationInfo().nativeLibraryDir == null) {
            SoLoader.setInTestMode();
            frescoConfig.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .experiment().setNativeCodeDisabled(true);
        }
        // Must run before any drawee view is inflated, since Fresco needs to be initialized before
        // its views are used.
        Fresco.initialize(this, frescoConfig.build());
    }

    public static Context getAppContext() {
        // Null until attachBaseContext has run.
        return sInstance;
    }

    public static String getSP() {
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Synchronized so that concurrent first calls share one Tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }

    public static boolean getAppNeedsUpdateDisplayed() {
        return sAppNeedsUpdateDisplayed;
    }

    public static void setAppNeedsUpdateDisplayed(boolean displayed) {
        sAppNeedsUpdateDisplayed = displayed;
    }

    public static boolean getFairIsStaleDisplayed() {
        return sFairIsStaleDisplayed;
    }

    public static void setFairIsStaleDisplayed(boolean displayed) {
        sFairIsStaleDisplayed = displayed;
    }
}
