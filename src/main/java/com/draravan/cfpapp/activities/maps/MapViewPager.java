package com.draravan.cfpapp.activities.maps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This class adds functionality to enable/disable swiping in the ViewPager used to display maps and
 * facilitates communication across multiple fragments (e.g. between fragments that host the ViewPager
 * and the fragments rendered by the viewpager)
 */
public class MapViewPager extends ViewPager {

    /**
     * State is static so the hosting fragments and the page fragments share one copy without
     * holding a reference to the pager; it is shared by all instances.
     */
    private static String mCurrentDay;
    private static boolean mShowFavorites = false;
    private static boolean mIsSwipeEnabled = false;
    /**
     * Zero is the default when no map was requested through an intent.
     */
    private static int mMapFromIntent = 0;

    public MapViewPager(Context context) {
        super(context);
    }

    public MapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String getCurrentDay() {
        return mCurrentDay;
    }

    public static void setCurrentDay(String currentDay) {
        mCurrentDay = currentDay;
    }

    public static boolean isShowFavorites() {
        return mShowFavorites;
    }

    public static void setShowFavorites(boolean showFavorites) {
        mShowFavorites = showFavorites;
    }

    public static boolean isSwipeEnabled() {
        return mIsSwipeEnabled;
    }

    public static void setIsSwipeEnabled(boolean isSwipeEnabled) {
        mIsSwipeEnabled = isSwipeEnabled;
    }

    public static int getMapFromIntent() {
        return mMapFromIntent;
    }

    public static void setMapFromIntent(int mapFromIntent) {
        mMapFromIntent = mapFromIntent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With swiping disabled, touches are not consumed, so child views still receive them.
        return mIsSwipeEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsSwipeEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                // touch handling errors are ignored and the event is not intercepted
            }
        }
        return false;
    }

}
