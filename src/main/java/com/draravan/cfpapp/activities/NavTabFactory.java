/*
 * Builds the top-level navigation tab fragments from string keys. getFragment switches on one of
 * the seven NAV_ constants and creates the matching parent fragment. For example, NAV_EMPLOYERS
 * gives a CompanyParentFragment and NAV_CAREER_FAIRS_101 gives a TipsParentFragment. Every
 * fragment it returns is marked as not being in the More section.
 */
package com.draravan.cfpapp.activities;

import android.util.Log;

import com.draravan.cfpapp.activities.announcementsTwitter.AnnouncementsParentFragment;
import com.draravan.cfpapp.activities.company.CompanyParentFragment;
import com.draravan.cfpapp.activities.events.EventParentFragment;
import com.draravan.cfpapp.activities.fairlist.FairInfoParentFragment;
import com.draravan.cfpapp.activities.maps.MapParentFragment;
import com.draravan.cfpapp.activities.more.MoreParentFragment;
import com.draravan.cfpapp.activities.tips.TipsParentFragment;

public class NavTabFactory {

    private static final String TAG = "NavTabFactory -";

    //NavTab Fragment Classes
    public static final String NAV_FAIR_INFO = "NAV_FAIR_INFO";
    public static final String NAV_EMPLOYERS = "NAV_EMPLOYERS";
    public static final String NAV_EVENTS = "NAV_EVENTS";
    public static final String NAV_MAPS = "NAV_MAPS";
    public static final String NAV_ANNOUNCEMENTS = "NAV_ANNOUNCEMENTS";
    public static final String NAV_CAREER_FAIRS_101 = "NAV_CAREER_FAIRS_101";
    public static final String NAV_MORE = "NAV_MORE";


    public NavTabFactory() {
    }

    /**
     * Each call returns a new fragment instance. Asking twice for the same key gives two separate
     * fragments.
     */
    public NavTabFragment getFragment(final String fragmentType) {
        NavTabFragment navTabFragment;
        switch (fragmentType){
            case NAV_FAIR_INFO:
                navTabFragment = new FairInfoParentFragment();
                break;
            case NAV_EMPLOYERS:
                navTabFragment = new CompanyParentFragment();
                break;
            case NAV_MAPS:
                navTabFragment = new MapParentFragment();
                break;
            case NAV_MORE:
                navTabFragment = new MoreParentFragment();
                break;
            case NAV_EVENTS:
                navTabFragment = new EventParentFragment();
                break;
            case NAV_ANNOUNCEMENTS:
                navTabFragment = new AnnouncementsParentFragment();
                break;
            case NAV_CAREER_FAIRS_101:
                navTabFragment = new TipsParentFragment();
                break;
            // Any other key is logged and yields null, so callers must check the result. A null
            // key throws NullPointerException from the String switch instead.
            default:
                Log.e(TAG,"Invalid NavTabFragment type: " + fragmentType);
                return null;
        }

        //Updates the isInMoreSection value
        navTabFragment.setIsInMoreSection(false);

        // Because of the flag cleared above, these fragments hide their toolbar in setupToolBar.
        // The NavTabFragment default is true.
        return navTabFragment;
    }

}
