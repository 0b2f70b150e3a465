/*
 * Shows a Twitter search timeline for the selected fair inside the announcements pager. In
 * onCreate it reads the fair's twitter_enabled flag and search string from the Fairs table, then
 * attaches a timeline adapter only when the flag is true. Otherwise no adapter is set and the list
 * stays empty.
 */
package com.draravan.cfpapp.activities.announcementsTwitter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Server;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

public class TwitterListFragment extends ListFragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before the view is created, so the adapter is in place by the time the list is
        // shown.
        TwitterVars twitterVars = getTwitterVars();
        if (twitterVars.twitterEnabled) {
            // The fair's stored search string is used as the timeline query.
            final SearchTimeline searchTimeline = new SearchTimeline.Builder()
                    .query(twitterVars.twitterGenericSearchString)
                    .build();

            final TweetTimelineListAdapter adapter =
                    new TweetTimelineListAdapter.Builder(getActivity())
                            .setTimeline(searchTimeline)
                            .build();

            setListAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.twitter_list_fragment, container,
                false);
    }

    /**
     * Reads the Twitter settings of the fair whose id is stored under "selectedFairID" in shared
     * preferences, with 0 when none is stored.
     */
    private TwitterVars getTwitterVars() {
        TwitterVars twitterVars = new TwitterVars();

        // Get fair info from Fairs table
        int fairId = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
                .getInt("selectedFairID", 0);
        Uri contentUri = Server.Fairs.CONTENT_URI;
        String[] projection = new String[]{"_id", "server_id", "app_id",
                "twitter_enabled", "twitter_generic_search_string"};
        Cursor cursor = getActivity().getContentResolver()
                .query(contentUri, projection,
                        "_id = ?",
                        new String[]{String.valueOf(fairId)}, null);

        // A null cursor or no matching row falls back to Twitter disabled with an empty query, and
        // the cursor is closed on both paths.
        if (cursor != null && cursor.moveToFirst()) {
            int twitterEnabledColumn =
                    cursor.getColumnIndex("twitter_enabled");
            // The flag is parsed with Boolean.parseBoolean, so only "true" in any letter case
            // enables the feed.
            twitterVars.twitterEnabled = Boolean.parseBoolean(cursor.getString(twitterEnabledColumn));

            int twitterGenericSearchStringColumn =
                    cursor.getColumnIndex("twitter_generic_search_string");
            twitterVars.twitterGenericSearchString = cursor.getString(twitterGenericSearchStringColumn);

            cursor.close();
        } else {
            twitterVars.twitterEnabled = false;
            twitterVars.twitterGenericSearchString = "";
            if (cursor != null) {
                cursor.close();
            }
        }
        return twitterVars;
    }

    /**
     * Holds the two values read from one fair row so getTwitterVars can return them together.
     */
    private final class TwitterVars {
        Boolean twitterEnabled;
        String twitterGenericSearchString;
    }
}
