package com.twitter.sdk.android.tweetui;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

/**
 * Small working replacement for the tweet-ui search timeline: reads a JSON tweet feed from the
 * address in the system property "twitter.feed.url" and keeps the tweets matching the query.
 * Words of a query must all occur (in the text or the user), "OR" separates alternatives.
 */
public class SearchTimeline {

    private static final String TAG = "SearchTimeline";

    private final String mQuery;

    private SearchTimeline(String query) {
        mQuery = query == null ? "" : query;
    }

    /**
     * Blocking: call it off the main thread.
     */
    List<JSONObject> load() {
        List<JSONObject> tweets = new ArrayList<>();
        // Reads a local JSON feed, unlike the real timeline, which queries the Twitter search API.
        String address = System.getProperty("twitter.feed.url", "http://localhost:8642/twitter/tweets.json");
        try (InputStream in = new URL(address).openStream()) {
            JSONArray feed = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < feed.length(); i++) {
                JSONObject tweet = feed.getJSONObject(i);
                if (matches(tweet)) {
                    tweets.add(tweet);
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not load the tweets from " + address, e);
        }
        return tweets;
    }

    private boolean matches(JSONObject tweet) {
        Set<String> words = new HashSet<>();
        String all = tweet.optString("user") + " " + tweet.optString("text");
        for (String word : all.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}#@_]+")) {
            words.add(word);
            // a plain term also finds its hashtag or mention
            words.add(word.replaceFirst("^[#@]", ""));
        }
        for (String alternative : mQuery.trim().split("\\s+OR\\s+")) {
            if (!alternative.isEmpty()
                    && words.containsAll(Arrays.asList(alternative.toLowerCase(Locale.US).split("\\s+")))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private String mQuery;

        public Builder query(String query) {
            mQuery = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(mQuery);
        }
    }
}
