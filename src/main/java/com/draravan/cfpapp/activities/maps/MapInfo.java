/*
 * Mutable pair of a map's display name and numeric id; the pager adapter uses the name as the tab
 * title and the id to build the page.
 */
package com.draravan.cfpapp.activities.maps;

public class MapInfo {

    private String mMapName;
    private int mMapID;

    public MapInfo(String mapName, int mapID) {
        mMapName = mapName;
        mMapID = mapID;
    }

    public int getMapID() {
        return mMapID;
    }

    public void setMapID(int mapID) {
        mMapID = mapID;
    }

    public String getMapName() {
        return mMapName;
    }

    public void setMapName(String mapName) {
        mMapName = mapName;
    }

}
