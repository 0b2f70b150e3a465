/*
 * Shows the details of one event. onViewCreated reads an "eventId" from the fragment arguments,
 * queries that single row from the events content provider and fills the name, details, formatted
 * time and location views, with header colors taken from ColorOverrides. The name, the start and
 * end dates and the location are copied into fields, so the two click listeners can still build a
 * calendar intent and a maps intent after the cursor is closed. A calendar add started here comes
 * back through onActivityResult, which logs it only for the matching request code and an OK
 * result. Screen views are reported to Localytics in onActivityCreated and to the analytics
 * tracker in onResume.
 */
package com.draravan.cfpapp.activities.events;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EventDetailsFragment extends NavTabFragment {
    // Defines a tag for identifying log entries
    private static final String TAG = "EVENT_DETAILS_FRAGMENT";
    private static final String BACKSTACK_NAME = EventDetailsFragment.class.getName();
    private Cursor mCursor;
    private Bundle mExtras;
    String[] mSelectionArgs = {""};
    String mSelectionClause;
    long mStartDate;
    long mEndDate;
    String mLocation;
    String mName;
    private final String EVENTS_INTENT_BUNDLE_KEY = "bundle";

    // ImageButton for the Favorite Icon
    ImageButton mFavoriteButton;

    public EventDetailsFragment() {
        // Name and location start as empty strings, so logLocalyticsEvents still logs a non-null
        // name when no arguments or no cursor were available.
        mName = "";
        mLocation = "";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In the fragment lifecycle this runs after onViewCreated, so mName already holds the
        // loaded event name when a row was found.
        logLocalyticsEvents();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_details, container, false);
    }

    // Called when view is created - attached to window and fetches data to display
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolBar = (Toolbar) view.findViewById(R.id.eventDetailsToolbar);
        setupToolBar(toolBar, "");

        String[] projection = {
                "_id",
                "name",
                "start_date",
                "end_date",
                "formatted_time",
                "location",
                "details"
        };

        // Attempt to get the arguments passed to this fragment
        mExtras = getArguments();

        // Verify objects exist otherwise just load empty page
        if (mExtras != null) {
            // Bundle.getLong returns 0 when the key is absent, so a missing id queries the URI
            // ending in /0 rather than failing here.
            long eventId = mExtras.getLong("eventId");

            // The row is picked by the id in the URI path alone, so no selection clause or
            // arguments are needed.
            mSelectionClause =  "";

            // The id is appended to the content URI, so eventId 42 queries CONTENT_URI/42 with the
            // seven projected columns.
            mCursor = getActivity().getContentResolver().query(
                    ContentUris.withAppendedId(Server.Events.CONTENT_URI, eventId),   // Uri
                    projection,       // Projection
                    mSelectionClause, // Selection
                    null,             // Selection Args - Null if not needed
                    null              // Sort Order
            );

            // Ensure cursor is valid
            if (mCursor != null) {
                // Need to move to first because of getColumnIndex below
                mCursor.moveToFirst();
                // The header background and text colors come from ColorOverrides rather than
                // straight from resources, so the event name header matches the themed action bar.
                ColorOverrides colorOverrides = ColorOverrides.getInstance();

                /*
                 * Set the header colors of the actionbar
                 */
                final int actionBarColor = colorOverrides.getColor(R.color.actionbar_background_color);
                LinearLayout nameLayout = (LinearLayout) view.findViewById(R.id.eventDetailsNameLayout);
                nameLayout.setBackgroundColor(actionBarColor);
                final int nameColor = colorOverrides.getColor(R.color.actionbar_text_color);
                TextView nameText = (TextView) view.findViewById(R.id.eventDetailsName);
                nameText.setTextColor(nameColor);

                // Sets the event name
                int col = mCursor.getColumnIndex("name");
                // The name is kept in a field because the calendar and map listeners,
                // onActivityResult and logLocalyticsEvents all read it after the cursor is closed.
                mName = mCursor.getString(col);
                nameText.setText(mName);

                // Sets event details
                TextView detailsText = (TextView) view.findViewById(R.id.eventDetailsDetails);
                col = mCursor.getColumnIndex("details");
                detailsText.setText(mCursor.getString(col));


                // Get dates for calendar handling
                mStartDate = mCursor.getLong(mCursor.getColumnIndex("start_date"));
                mEndDate = mCursor.getLong(mCursor.getColumnIndex("end_date"));

                // Sets event date
                TextView dateText = (TextView) view.findViewById(R.id.eventDetailsDate);
                col = mCursor.getColumnIndex("formatted_time");
                dateText.setText(mCursor.getString(col));

                // Sets the event location
                TextView locationText = (TextView) view.findViewById(R.id.eventDetailsLocation);
                col = mCursor.getColumnIndex("location");
                mLocation = mCursor.getString(col);
                locationText.setText(mLocation);

                RelativeLayout calendarButton = (RelativeLayout) view.findViewById(R.id.eventDetailsAddEventLayout);
                calendarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap is logged before the intent is checked, so it is counted even
                        // when no calendar app can handle it.
                        CFPLocalytics.logLocalyticsEventAddTapped(mName);
                        // Initialize the Calendar intent
                        Intent calIntent = new Intent(Intent.ACTION_EDIT);
                        // ACTION_EDIT with the calendar event item type opens a prefilled
                        // new-event editor. Title, location and times come from the fields copied
                        // out of the cursor, and an alarm is requested.
                        calIntent.setType("vnd.android.cursor.item/event");
                        calIntent.putExtra("beginTime", mStartDate);
                        calIntent.putExtra("endTime", mEndDate);
                        calIntent.putExtra("title", mName);
                        calIntent.putExtra("eventLocation", mLocation);
                        calIntent.putExtra("hasAlarm", true);
                        // The resolveActivity check avoids an ActivityNotFoundException. With no
                        // matching calendar app the tap does nothing further.
                        if (calIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            // ADD_EVENT_REQUEST_CODE is matched in onActivityResult to log a
                            // successful add.
                            startActivityForResult(calIntent, CFPLocalytics.ADD_EVENT_REQUEST_CODE);
                        }
                    }
                });

                RelativeLayout locationButton = (RelativeLayout) view.findViewById(R.id.eventDetailsMapEventLayout);
                locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CFPLocalytics.logLocalyticsEventLocationTapped(mName);
                        // Initialize the Maps intent
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(mLocation));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The intent is limited to the Google Maps package. When that app is
                        // missing, resolveActivity returns null and the tap opens nothing.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }
                    }
                });

                // The cursor is closed as soon as the views are filled. Nothing reads it after
                // this point, because the listeners use the copied fields.
                mCursor.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one passed to startActivityForResult by the calendar listener,
        // so results from other launches are ignored.
        if ( requestCode == CFPLocalytics.ADD_EVENT_REQUEST_CODE ) { // Calendar came from this fragment
            if ( resultCode == Activity.RESULT_OK ) {
                CFPLocalytics.logLocalyticsEventAdded(mName);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The application context is cast to DraraVan to reach its shared analytics tracker. The
        // screen name is set before the hit is built, so the view is attributed to "Event
        // Details".
        Tracker tracker = ((DraraVan)DraraVan.getAppContext()).getDefaultTracker();
        tracker.setScreenName("Event Details");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public String getBackstackName() {
        // The fully qualified class name identifies this fragment's back stack entry.
        return BACKSTACK_NAME;
    }

    @Override
    public void logLocalyticsEvents() {
        // The guard matters because getString can return null for a null name column.
        if ( mName != null ) {
            CFPLocalytics.logLocalyticsEventScreenViewed(mName);
        }
    }

    @Override
    public void handleSelection() {
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTabName() {
        return null;
    }

    @Override
    public void updateTitleTextViews() {

    }

    @Override
    public void updateDrawablesColors() {

    }
}
