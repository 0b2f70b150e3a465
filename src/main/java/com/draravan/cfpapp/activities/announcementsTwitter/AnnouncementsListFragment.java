package com.draravan.cfpapp.activities.announcementsTwitter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.provider.Server;

public final class AnnouncementsListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private CustomAnnouncementsListAdapter mCursorAdapter;

    /**
     * has_been_viewed is not shown as a column; the adapter reads it in bindView to choose bold or
     * normal text, so removing it from the projection breaks that lookup.
     */
    private String[] projection = {"_id",
            "message",
            "updated_at_string",
            "has_been_viewed"};
    private Uri contentUri;

    // Fields list
    private String[] columns = new String[] {"message",
            "updated_at_string"};

    // Fields to which content from the above List should be mapped to (by position)
    int[] mAnnouncementsListItems = new int[] {R.id.message, R.id.updatedAt};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        contentUri = Server.Announcements.CONTENT_URI;

        // Initialize a loader
        getLoaderManager().initLoader(1, null, this);

        // The adapter starts with no cursor; onLoadFinished swaps the loaded one in, so rows
        // appear only after the first load.
        mCursorAdapter = new CustomAnnouncementsListAdapter(getActivity(),R.layout.announcements_list_item,
                null,
                columns,
                mAnnouncementsListItems,
                0);

        setEmptyText(getString(R.string.announcements_empty_list));

        setListAdapter(mCursorAdapter);
    }

    // Only loads active announcements of the selected fair visible to this app's audience
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Booleans are stored as text, so each flag is compared with the string "true"; the
        // audience column is fixed per build, employer_visible in the employer app and
        // student_visible otherwise.
        String selectionClause = "is_active = ?  AND fair_id = ? AND " +
                (BuildConfig.EMPLOYER_APP ?
                        "employer_visible" :
                        "student_visible") +
                " = ?";
        // A missing preference gives fair id 0, so the query still runs and matches only rows with
        // fair_id 0.
        final int currentFairID = getActivity().
                getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE).
                getInt("selectedFairID", 0);

        // Order must follow the three placeholders: is_active, fair_id, then the audience flag.
        String[] selectionArgs = new String[] {"true", String.valueOf(currentFairID), "true"};

        return new CursorLoader(
                getActivity(),
                contentUri,
                projection,
                selectionClause,
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  The framework will take care of closing the
        // old cursor once we return.
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Data not available anymore, delete reference
        mCursorAdapter.swapCursor(null);
    }
}
