package com.draravan.cfpapp.activities.maps;

/**
 * Holds a map's display name and its id, which the pager passes on when building map fragments.
 */
public class MapInfo {

    private String mMapName;
    private int mMapID;

    public MapInfo(String mapName, int mapID) {
        mMapName = mapName;
        mMapID = mapID;
    }

    public int getmMapID() {
        return mMapID;
    }

    public void setmMapID(int mMapID) {
        this.mMapID = mMapID;
    }

    public String getmMapName() {
        return mMapName;
    }

    public void setmMapName(String mMapName) {
        this.mMapName = mMapName;
    }

}
