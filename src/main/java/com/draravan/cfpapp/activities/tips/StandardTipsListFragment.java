/*
 * Builds a list of tips for the selected fair. A fixed video entry sits at row 0, followed by each
 * active tip row from the tips content provider that is visible to this build's audience. Titles
 * and content URLs go into two parallel lists, so row N's title and URL share index N. Tapping row
 * 0 opens the video screen with overridden title and URL. Any other row opens the custom tip
 * screen, using the title read from the row view and the URL read from the row's tag.
 */
package com.draravan.cfpapp.activities.tips;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;

import java.util.ArrayList;
import java.util.Arrays;

public class StandardTipsListFragment extends ListFragment
{
    private Uri contentUri;
    private Cursor mCursor;
    private String[] mProjection={"_id","title","sort_order", "content_url"};
    private final String TAG = "CUSTOM_TIPS_LIST_ACTIVITY";

    TitleOverrides titleOverrides = TitleOverrides.getInstance();

    /**
     * Seeded with the video tip title so that index 0 is always the video row, ahead of any
     * queried tips.
     */
    ArrayList<String> values = new ArrayList<>(Arrays.asList(new String[]{titleOverrides.getTitle(R.string.tips_list_video_tip_title)}));
    /**
     * Holds an empty placeholder for the video row, which keeps each URL at the same index as its
     * title in values.
     */
    ArrayList<String> urlList = new ArrayList<>(Arrays.asList(new String[] {""}));


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        String employerStudentVisible;

        // The build flag picks the visibility column. It is concatenated into the selection
        // because a column name cannot be bound as a "?" argument.
        if (BuildConfig.EMPLOYER_APP)
            employerStudentVisible="employer_visible";
        else
            employerStudentVisible="student_visible";


        // Falls back to fair ID 0 when no fair has been stored under "selectedFairID".
        int currentFairID = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).getInt("selectedFairID", 0);

        String selectionClause = "is_active = ?  AND fair_id = ?  AND "+employerStudentVisible+" = ?";

        // Bound in order to the three placeholders. The boolean columns are compared against the
        // string "true".
        String[] selectionArgs={"true",String.valueOf(currentFairID),"true"};
        String sortOrder = "sort_order";
        contentUri = Server.Tips.CONTENT_URI;

        mCursor = getActivity().getContentResolver().query
                (
                        contentUri,
                        mProjection,
                        selectionClause,
                        selectionArgs,
                        sortOrder
                );

        int titleCol = mCursor.getColumnIndex("title");
        int urlCol = mCursor.getColumnIndex("content_url");

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and only the video row is listed.
        mCursor.moveToFirst();

        while(!mCursor.isAfterLast())
        {
            values.add(mCursor.getString(titleCol));
            urlList.add(mCursor.getString(urlCol));
            mCursor.moveToNext();
        }
        // Closed as soon as the rows are copied, because the adapter reads only from the two
        // lists.
        mCursor.close();

        TipsListArrayAdapter listAdapter = new TipsListArrayAdapter(getActivity(),values);
        listAdapter.setUrlList(urlList);
        setListAdapter(listAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Position 0 is the seeded video entry. Its title and URL come from the overrides rather
        // than from the row.
        if(position<1){
            Intent tipsVideoIntent = new Intent(getActivity(), TipsVideoActivity.class);
            String titleText = titleOverrides.getTitle(R.string.tips_list_video_tip_title);
            tipsVideoIntent.putExtra("title", titleText);
            String url = titleOverrides.getTitle(R.string.tips_list_video_tip_url);
            tipsVideoIntent.putExtra("url", url);

            getActivity().startActivity(tipsVideoIntent);
        } else {
            Intent tipsCustomIntent = new Intent(getActivity(), TipsCustomActivity.class);
            TextView titleTextView = (TextView) v.findViewById(R.id.listText);
            String titleText = titleTextView.getText().toString();
            tipsCustomIntent.putExtra("title", titleText);
            // The tag is the urlList entry that TipsListArrayAdapter.getView stored on this row.
            String url = (String)v.getTag();
            tipsCustomIntent.putExtra("url", url);
            getActivity().startActivity(tipsCustomIntent);
        }
    }
}
