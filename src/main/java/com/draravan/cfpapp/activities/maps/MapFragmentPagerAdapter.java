/*
 * Supplies one MapFragment page per MapInfo in the given list. Page count and tab titles come
 * straight from the list, which is stored as given and not copied. Every page gets its map's id,
 * the flag true, and the same day and multi-day strings.
 */
package com.draravan.cfpapp.activities.maps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.draravan.cfpapp.custom.SmartFragmentStatePagerAdapter;

import java.util.ArrayList;

public class MapFragmentPagerAdapter extends SmartFragmentStatePagerAdapter<MapFragment> {

    private ArrayList<MapInfo> mMapInfoArrayList;
    private String mDay;
    private String mIsMultiDay;

    public MapFragmentPagerAdapter(FragmentManager fragmentManager,
                                   ArrayList<MapInfo> mapInfosArrayList,
                                   String day,
                                   String isMultiDay) {
        super(fragmentManager);
        mMapInfoArrayList = mapInfosArrayList;
        mDay = day;
        mIsMultiDay = isMultiDay;
    }

    @Override
    public Fragment getItem(int position) {
        // Position indexes directly into the list, so it must be below getCount().
        return MapFragment.newInstance(
                mMapInfoArrayList.get(position).getMapID(),
                true,
                mDay,
                mIsMultiDay);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mMapInfoArrayList.get(position).getMapName();
    }

    @Override
    public int getCount() {
        return mMapInfoArrayList.size();
    }

}
