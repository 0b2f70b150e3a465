/*
 * The constructor starts a thread that loads the timeline and posts the tweets back to the main
 * looper, which swaps in the list and notifies observers; until then the list is empty. Each row
 * is a vertical layout built in code, with a bold "@user" line over the tweet text.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the tweet-ui timeline list adapter: loads its timeline on a
 * background thread and lists the tweets (user and text) once they are delivered on the main
 * thread.
 */
public class TweetTimelineListAdapter extends BaseAdapter {

    private final Context mContext;
    private List<JSONObject> mTweets = new ArrayList<>();

    private TweetTimelineListAdapter(Context context, final SearchTimeline timeline) {
        mContext = context;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<JSONObject> tweets = timeline.load();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTweets = tweets;
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public int getCount() {
        return mTweets.size();
    }

    @Override
    public Object getItem(int position) {
        return mTweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mTweets.get(position).optLong("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            TextView user = new TextView(mContext);
            user.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(user);
            row.addView(new TextView(mContext));
        }
        JSONObject tweet = mTweets.get(position);
        ((TextView) row.getChildAt(0)).setText("@" + tweet.optString("user"));
        ((TextView) row.getChildAt(1)).setText(tweet.optString("text"));
        return row;
    }

    public static class Builder {
        private final Context mContext;
        private SearchTimeline mTimeline;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTimeline(SearchTimeline timeline) {
            mTimeline = timeline;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(mContext, mTimeline);
        }
    }
}
