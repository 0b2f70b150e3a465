package com.draravan.cfpapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.fairlist.FairListActivity;
import com.draravan.cfpapp.custom.CFPSearchView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerContentProvider;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

/**
 * The Fragment for choosing a School
 */
public final class AppListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    //Search
    private CFPSearchView mSearchView;
    private MenuItem mSearchMenuItem;
    private String mCurFilter;

    //Uri and Cursor loader
    private Uri contentUri;
    /**
     * One loader ID is shared by initLoader and restartLoader, so each new filter replaces the
     * previous query instead of adding a second loader.
     */
    private static final int sAppListCursorLoaderID = 1;
    private SimpleCursorAdapter mAppsCursorAdapter;
    /**
     * The projection must include "_id" because SimpleCursorAdapter needs it, and the click
     * handler reads short_name, app_id and name from these columns.
     */
    private String[] mProjection = {"_id","name", "short_name", "is_active", "has_active_fairs",
            "employer_visible","app_id","fair_list_screen_title"};
    private String[] mColumns = {"name"};
    protected int[] mAppsListItems = {R.id.listText};

    /**
     * The flags are compared as the quoted string "true", not as booleans, so the provider must
     * store them as text for any school to appear.
     */
    protected String mAppsSelectionClause = "is_active = \"true\" AND has_active_fairs = \"true\" AND employer_visible = \"true\"";
    protected String mAppsSortOrder = "name ASC";

    private final String TAG = "APP_LIST_FRAGMENT";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contentUri = Server.Mobile_Apps.CONTENT_URI;
        getLoaderManager().initLoader(sAppListCursorLoaderID, null, this);
        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loader's
        // result.
        mAppsCursorAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.single_line_list_item,
                null,
                mColumns,
                mAppsListItems,
                0);

        //Set the ListView to not obtain focus. Otherwise the search field's cancel button lose focus
        //when there is a click event on the ListView
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mCurFilter = "";//Doesn't allow the filter to automatically be null if the onQueryTextChange method isn't called after creation

        setListAdapter(mAppsCursorAdapter);
    }

    @Override
    public boolean onQueryTextChange(String newFilter) {
        //Will sometimes get called when "mCurFilter" is null producing a NullPointerException,
        //also prevents unnecessary reloading if the query string hasn't changed
        if (mCurFilter != null && newFilter !=null && !mCurFilter.equals(newFilter)) {
            mCurFilter = newFilter;
            getLoaderManager().restartLoader(sAppListCursorLoaderID, null, this);
        }
        return true;
    }

    @Override
    public boolean onClose() {
        if (!TextUtils.isEmpty(mSearchView.getQuery())) {
            // Clearing with submit set to true triggers onQueryTextChange with an empty string,
            // which restores the full list.
            mSearchView.setQuery(null, true);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked and the search item is never
        // added.
        setHasOptionsMenu(true);

        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        //The onQueryTextChange method is responsible for updating the listview everytime a character is added
        //or removed, so submitting only hides the keyboard.
        mSearchView.clearFocus();//Hide the keyboard
        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Could add some color overrides to the searchview if needbe

        mSearchMenuItem = menu.add("Search");

        int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);

        //Make sure the icon gets the appropriate color, assumes a white icon
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //Use the support library as vector drawable support was only added in 21
            Drawable searchIconVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_search_24dp, null);
            searchIconVectorDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconVectorDrawable);
        } else {
            Drawable searchIconDrawable =  getResources().getDrawable(R.drawable.ic_search_24dp);
            searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconDrawable);
        }

        //Always show the Search Icon
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.appListToolBar);

        //The search view is created with the activity
        mSearchView = new CFPSearchView(getActivity());

        //Set the listener
        mSearchView.setOnQueryTextListener(this);

        //Tell the searchView some info
        mSearchView.setupSearchView(menu,mSearchMenuItem, toolbar, getString(R.string.search_organizations));

        // Assign the SearchView to the menu item
        mSearchMenuItem.setActionView(mSearchView);
    }


    @Override
    public void
        onListItemClick(ListView l, View v, int position, long id) {

        // The row is looked up again by its _id because the adapter only shows the name column.
        final Cursor cursor = getActivity().getContentResolver().query(
                contentUri,
                mProjection,
                BaseColumns._ID + " = ?",
                new String[]{String.valueOf(id)},
                null);


        if(cursor.moveToFirst()) {
            int shortNameColumn = cursor.getColumnIndex("short_name");
            String shortName = cursor.getString(shortNameColumn);

            int appIdColumn = cursor.getColumnIndex("app_id");
            int appID = cursor.getInt(appIdColumn);

            int fullNameColumn = cursor.getColumnIndex("name");
            String fullName = cursor.getString(fullNameColumn);

            SharedPreferences spMain = v.getContext()
                            .getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
            SharedPreferences.Editor spMainEditor = spMain.edit();

            //New School Selected
            spMainEditor.putBoolean("appSelected", true);

            spMainEditor.putString("selectedAppShortName", shortName);
            spMainEditor.putString("selectedAppFullName", fullName);
            // The server sub-path is switched before getData runs so the refresh requests the
            // newly chosen school's data.
            ServerPathGen.setSchoolSubPath(shortName);

            spMainEditor.putInt("selectedAppID", appID);
            // commit writes synchronously, so the selection is stored before FairListActivity
            // starts and reads it.
            spMainEditor.commit();

            //Set that the user has yet to be shown the app needs an update dialog
            DraraVan.setAppNeedsUpdateDisplayed(false);

            //Update the local storage
            ServerContentProvider.getData(true, null);

            //Tag the user in oneSignal
            OneSignal.sendTag("MOBILE_APP_" + appID, "TRUE");

            //Start Fair List Activity
            Intent fairListIntent = new Intent(v.getContext(), FairListActivity.class);
            fairListIntent.putExtra("update", true);//User selected this school so it needs to get data
            v.getContext().startActivity(fairListIntent);

            //Send a screenview hit and set the custom dimension for the selected school
            Tracker tracker = ((DraraVan) getActivity().getApplication()).getDefaultTracker();
            // The first hit starts a new session so the custom dimension below is attributed to
            // the new school's session.
            tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, fullName)
                    .build());

            //Locally Set the custom Dimension with Localytics
            String customDimension = shortName + " : No Fair";
            // No fair is chosen yet, so the dimension records the school with "No Fair".
            CFPLocalytics.setLocalyticsCustomDimension(customDimension, getContext(),TAG,true);
        }
        cursor.close();

        //Collapse the searchview
        mSearchMenuItem.collapseActionView();
    }

    private void showEmptyListDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setCancelable(true)
                .setMessage("Data may still be downloading. Please try again in 30 seconds")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.show();
    }

//---------------------------------------------------------------------
//--------------------- Cursor Loader Methods --------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String finalSearchSelectionClause;
        if (mCurFilter != null && !mCurFilter.isEmpty()) {
            //Strip quotes from the string
            mCurFilter = mCurFilter.replaceAll("\"","");

            //Append the search query to the current selection clause
            finalSearchSelectionClause = mAppsSelectionClause + " AND name Like \"%" + mCurFilter + "%\"";
        } else {
            finalSearchSelectionClause = mAppsSelectionClause;
        }

        return new CursorLoader(getActivity(),
                contentUri,
                mProjection,
                finalSearchSelectionClause,
                null,
                mAppsSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAppsCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is dropped so the adapter holds no reference to data the loader is about
        // to close.
        mAppsCursorAdapter.swapCursor(null);
    }


}
