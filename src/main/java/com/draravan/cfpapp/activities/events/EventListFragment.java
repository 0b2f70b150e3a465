package com.draravan.cfpapp.activities.events;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.activities.more.MoreDashFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.localytics.LocalyticsSelectionInterface;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.commonsware.cwac.merge.MergeAdapter;

/**
 * Lists the selected fair's events in two parts: current and upcoming events sorted by start date,
 * then a header, then past events with the newest first. Both parts are joined in one
 * MergeAdapter.
 */
public final class EventListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        LocalyticsSelectionInterface {

    // The designated Uri
    private Uri contentUri;

    // The Cursor Adapters that bind the cursor loader to the View
    private SimpleCursorAdapter mCurrentEventsCursorAdapter;
    private SimpleCursorAdapter mPastEventsCursorAdapter;
    private MergeAdapter mCombinedEventListAdapter;

    // Separator to delineate between upcoming & past events
    private LinearLayout mPastEventsHeader;

    // Listener implemented by the host activity
    MoreDashFragment.OnMoreResourceSelectedListener moreResourceSelectedListener;


    /*
     * Defines the array to indicate which columns to display
     * Columns must match results returned by the server, to avoid cursor exceptions
     */
    private String[] mProjection =
    {
        "_id",
        "name",
        "formatted_time",
        "end_date"
    };

    // Columns to pull and their holding arrays
    private String[] mColumns = {
            "name",
            "formatted_time"
    };
    /**
     * Each view ID matches the entry at the same index in mColumns: name goes to eventName, and
     * formatted_time goes to eventStartDate.
     */
    protected int[] mEventListItems = {
            R.id.eventName,
            R.id.eventStartDate
    };

    // Defines a tag for identifying log entries
    private final String TAG = "EVENT_LIST_ACTIVITY";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verifies the host activity has implemented the listener interface
        try {
            // The host must implement the listener, because clicks pass the detail fragment to it
            // to be shown.
            moreResourceSelectedListener = (MoreDashFragment.OnMoreResourceSelectedListener) activity;
        } catch (ClassCastException e) {
            // The host activity doesn't implement the interface.
            throw new ClassCastException(activity.toString() + "must implement OnEventListClickedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach so the fragment does not keep the old activity.
        moreResourceSelectedListener = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    // Called when the view is created
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Defines uniform resource identifier
        contentUri = Server.Events.CONTENT_URI;

        // Initialize the merge adapter
        mCombinedEventListAdapter = new MergeAdapter();

        // Initialize the cursor loader
        getLoaderManager().initLoader(1, null, this);
        // Loader 1 holds current events and loader 2 holds past events. The IDs must match the
        // cases in onCreateLoader, onLoadFinished and onLoaderReset.
        getLoaderManager().initLoader(2, null, this);

        // Instantiate the CursorAdapter
        mCurrentEventsCursorAdapter =
                new SimpleCursorAdapter(
                        getActivity(),
                        R.layout.event_list_item,
                        null,
                        mColumns,
                        mEventListItems,
                        0);

        // Both adapters start with no cursor and get one through swapCursor when their loader
        // finishes.
        mPastEventsCursorAdapter =
                new SimpleCursorAdapter(
                        getActivity(),
                        R.layout.event_list_item,
                        null,
                        mColumns,
                        mEventListItems,
                        0);

        setEmptyText(getString(R.string.events_empty_list));

        // Instantiate the past events header
        mPastEventsHeader = (LinearLayout) View.inflate(getActivity(),R.layout.list_header_w_out_logo, null);

        // Set attributes for the past events header
        TitleOverrides titleOverrides = TitleOverrides.getInstance();
        TextView headerTextView = (TextView) mPastEventsHeader.findViewById(R.id.list_header_title);
        headerTextView.setText(titleOverrides.getTitle(R.string.event_list_segment_header));

        // The order of these calls sets the list order: current events, then the header, then past
        // events. The header is added as not clickable.
        mCombinedEventListAdapter.addAdapter(mCurrentEventsCursorAdapter);
        mCombinedEventListAdapter.addView(mPastEventsHeader, false);
        mCombinedEventListAdapter.addAdapter(mPastEventsCursorAdapter);

        // Focusable child views would take focus and block onListItemClick, so focus is kept on
        // the rows.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setListAdapter(mCombinedEventListAdapter);
    }


    @Override
    // Called by system when user clicks an item in the list
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.v(TAG, "Event clicked, row %d" + Integer.toString(position));

        // Open the detail fragment for the clicked event
        NavTabFragment eventDetailsFragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        // In a MergeAdapter, id is the row ID of the sub-adapter. For cursor rows this is the
        // event's _id, which the detail fragment queries.
        args.putLong("eventId", id);
        eventDetailsFragment.setArguments(args);
        moreResourceSelectedListener.onMoreSubmenuResourceSelected(eventDetailsFragment);
    }

    /*
     * Callback that's invoked when the system has initialized the Loader and
     * is ready to start the query. This usually happens when initLoader is
     * Called. The id argument contains the ID value passed to the
     * initLoader() Call.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The visibility column is chosen by build flavor, so each app only sees events flagged
        // for its audience.
        String employerStudentVisible; //Need to hide events from one group of users that are only for another
        if (BuildConfig.EMPLOYER_APP) {
            employerStudentVisible = "employer_visible";
        } else {
            employerStudentVisible = "student_visible";
        }

        // Get the current fair ID
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // If no fair has been selected yet, the ID defaults to 0.
        int currentFairID = sp.getInt("selectedFairID", 0);

        // Sort and filter clauses
        // Filter out events by the current fair and active status
        String currentEventsSelectionClause = "is_active = ?  AND fair_id = ? AND end_date >= ? AND " + employerStudentVisible + " = ?";
        String pastEventsSelectionClause = "is_active = ?  AND fair_id = ? AND end_date < ? AND " + employerStudentVisible + " = ?";

        String[] currentEventsSelectionArgs = new String[4];
        String[] pastEventsSelectionArgs = new String[4];

        // Set the arguments for the current fair and active events query
        currentEventsSelectionArgs[0] = "true";
        pastEventsSelectionArgs[0] = "true";

        // Selection args must be strings. The provider must compare "true" and the fair ID in the
        // form it stores them.
        currentEventsSelectionArgs[1] = String.valueOf(currentFairID);
        pastEventsSelectionArgs[1] = String.valueOf(currentFairID);

        currentEventsSelectionArgs[2] = String.valueOf(System.currentTimeMillis());
        pastEventsSelectionArgs[2] = String.valueOf(System.currentTimeMillis());

        currentEventsSelectionArgs[3] = "true";
        pastEventsSelectionArgs[3] = "true";

        String currentEventsSortOrder = "start_date ASC";
        String pastEventsSortOrder = "start_date DESC";

        CursorLoader loader;

        switch (id)
        {
            case 1:
                // Query for current and future events
                loader = new CursorLoader(
                        getActivity(),
                        contentUri,
                        mProjection,
                        currentEventsSelectionClause,
                        currentEventsSelectionArgs,
                        currentEventsSortOrder);

                break;
            case 2:
                // Query for past events
                loader = new CursorLoader(
                        getActivity(),
                        contentUri,
                        mProjection,
                        pastEventsSelectionClause,
                        pastEventsSelectionArgs,
                        pastEventsSortOrder);
                break;
            default:
                loader = null;

        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch(loader.getId()) {
            case 1:
                mCurrentEventsCursorAdapter.swapCursor(cursor);
                break;
            case 2:
                mPastEventsCursorAdapter.swapCursor(cursor);
                // The past-events header is shown only when at least one past event exists.
                if (cursor.getCount() > 0) {
                    mCombinedEventListAdapter.setActive(mPastEventsHeader, true);
                } else {
                    mCombinedEventListAdapter.setActive(mPastEventsHeader, false);
                }
                // The merge adapter is refreshed so the header's visibility change is applied to
                // the list.
                mCombinedEventListAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /*
     * Invoked when the CursorLoader is being reset. For example called when
     * the last Cursor is about to be closed.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch(loader.getId()) {
            case 1:
                // The adapters release the cursor before the loader closes it, so no closed cursor
                // stays bound.
                mCurrentEventsCursorAdapter.swapCursor(null);
                break;
            case 2:
                mPastEventsCursorAdapter.swapCursor(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void logLocalyticsEvents() {
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.EVENT_LIST, true);
    }
}
