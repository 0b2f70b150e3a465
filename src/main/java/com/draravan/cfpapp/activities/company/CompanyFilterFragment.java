/*
 * Shows the selectable filter values for one category of the company list, for the fair whose id
 * is stored in shared preferences. A CursorLoader queries Server.Filters rows that match the fair,
 * the category's field name and is_active "true", and each result is swapped into the list
 * adapter. Tapping a row flips its is_selected value in the provider and restarts the loader. The
 * toolbar buttons clear selections for this category or for the whole fair, or apply them by
 * calling the host activity back and dismissing the parent dialog. The host activity must
 * implement OnFiltersAppliedListener, and the parent fragment must be a DialogFragment.
 */
package com.draravan.cfpapp.activities.company;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerPathGen;

/**
 * Fragment to show filters for the company list
 * 
 */
@SuppressWarnings("rawtypes")
public final class CompanyFilterFragment extends ListFragment implements
  LoaderManager.LoaderCallbacks<Cursor> {
  private static final String KEY_CONTENT = "TestFragment:Content";
  /**
   * Argument key for the category title. The title is displayed, and it is also mapped through
   * ServerPathGen.getFilterFieldName to the field_name value used in queries and updates.
   */
  private static final String KEY_TAB_TITLE = "key.tab.num";
  private String mContent = "???";
  private static final String TAG = "COMPANY_FILTERS_ACTIVITY";
  private static final int CLEAR_SELECTIONS_ID = 1;
  private static final int APPLY_ID = 2;

  /**
   * The query fields below are built once in onActivityCreated and read again by onCreateLoader on
   * every restart, so a restarted loader repeats the same query.
   */
  private String[] selectionArgs = null;
  private String selectionClause = null;
  private Uri contentUri;
  private String[] projection;
  private String[] columns;
  /**
   * Static, so it is shared by every instance. newInstance sets it, but onActivityCreated and
   * onListItemClick set it back to 0, so the loader actually used always has id 0.
   */
  private static int loaderID = 0;
  private CustomFilterListCursorAdapter mAdapter=null;
  private Integer currentFairID;

  int[] filterListViews = new int[] {
                                     R.id.FilterItemName
  };

  /**
   * The _id column is needed by the cursor adapter. value, is_selected and field_name are read
   * back by onListItemClick when it toggles a row.
   */
  String[] filtersProjection = new String[] {
                                             "_id",
                                             "value",
                                             "is_selected",
                                             "field_name"
  };

  /**
   * Paired by position with filterListViews, so the value column is shown in R.id.FilterItemName.
   */
  String[] filtersColumns = new String[] {
                                          "value",
  };

  OnFiltersAppliedListener mFiltersAppliedCallback;

  /**
   * Create a new instance, providing the tab content as an argument.
   */
  public static CompanyFilterFragment newInstance(int id, String tabTitle) {
    CompanyFilterFragment f = new CompanyFilterFragment();

    // Supply the tab title as an argument.
    Bundle args = new Bundle();
    // The title goes into the arguments Bundle so the framework restores it when it recreates the
    // fragment.
    args.putString(KEY_TAB_TITLE, tabTitle);
    f.setArguments(args);

    loaderID = id;
    return f;
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // This makes sure that the container activity has implemented
    // the callback interface. If not, it throws an exception
    try {
      // Fails fast at attach time if the activity does not implement the callback, instead of
      // failing later when Apply is pressed.
      mFiltersAppliedCallback = (OnFiltersAppliedListener) activity;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
        + " must implement OnCompanySelectedListener");
    }
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.ListFragment#onDetach()
   */
  @Override
  public void onDetach() {
    super.onDetach();
    // Dropped so the fragment holds no reference to the old activity once it is detached.
    mFiltersAppliedCallback = null;
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mContent = "???";
    // Without arguments the title stays "???", and that value is what gets mapped to a field name.
    if (getArguments() != null) {
      mContent = getArguments().getString(KEY_TAB_TITLE);
    }
    SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
    // Defaults to 0 when no fair has been selected. The id is sent to the provider as a string
    // argument.
    currentFairID = sp.getInt("selectedFairID", 0);
    String id = currentFairID.toString();

    // Init Loader
    projection = filtersProjection;
    columns = filtersColumns;
    contentUri = Server.Filters.CONTENT_URI;

    loaderID = 0;

    // Example: with fair id 7, the query matches rows where fair_id = "7", field_name = the tab's
    // mapped name and is_active = "true".
    selectionClause = "fair_id = ? AND field_name = ? AND is_active = ?";
    selectionArgs = new String[3];
    selectionArgs[0] = id;
    selectionArgs[1] = ServerPathGen.getFilterFieldName(mContent);
    selectionArgs[2] = "true";

    // Results arrive asynchronously in onLoadFinished, which swaps them into mAdapter.
    getLoaderManager().initLoader(loaderID, null, this);

    // The adapter starts with no cursor and shows nothing until the loader delivers one. It also
    // receives the tab title.
    mAdapter = new CustomFilterListCursorAdapter(getActivity(), R.layout.filter_list_item, null,
      columns, filterListViews,
      SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, mContent);
    setListAdapter(mAdapter);

    // Runs here rather than in onAttach because initToolbar needs getView(), which exists only
    // after onCreateView.
    initToolbar();
  }

  /*
   * (non-Javadoc)
   * @see
   * android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_CONTENT, mContent);
  }

  /*
   * (non-Javadoc)
   * @see
   * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
   * android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // This layout must contain the toolbar and the three button ids that initToolbar looks up.
    return inflater.inflate(R.layout.filter_list, container, false);

  }

  /**
   * Initialize filter list toolbar button control
   */
  private void initToolbar() {
    LinearLayout toolbarBottom = (LinearLayout) getView().findViewById(
      R.id.filters_toolbar_bottom);
    ColorOverrides colorOverrides = ColorOverrides.getInstance();
    // The toolbar uses the action bar colours from ColorOverrides so it matches the app's themed
    // colours.
    int backgroundColor = colorOverrides.getColor(R.color.actionbar_background_color);
    int textColor = colorOverrides.getColor(R.color.actionbar_text_color);

    toolbarBottom.setBackgroundColor(backgroundColor);
    Button clear_all = (Button) getView().findViewById(R.id.companyFilterFragmentClearAll);
    Button clear_selections = (Button) getView().findViewById(
      R.id.companyFilterFragmentClearSelections);
    Button apply = (Button) getView().findViewById(R.id.companyFilterFragmentApply);


    clear_all.setTextColor(textColor);
    clear_selections.setTextColor(textColor);
    apply.setTextColor(textColor);
    // setup the button to clear all selections in every filter category
    clear_all.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // true clears every selected filter of the current fair, in all categories.
          clearFilters(true);
        }
      });

    clear_selections.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // false clears only the filters of this tab's category.
          clearFilters(false);
        }
      });

    apply.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The activity is notified first, then the enclosing dialog is closed. The cast throws
          // ClassCastException if the parent is not a DialogFragment.
          mFiltersAppliedCallback.onFiltersApplied();
          ((DialogFragment) getParentFragment()).dismiss();
        }
      });

  }

  /**
   * Clear all filters or filters in category
   * @param allFilters - if true will clear all filters in all categories
   */
  private void clearFilters(boolean allFilters) {
    ContentValues values = new ContentValues();
    // Selection is stored as the text "true" or "false", which matches how onListItemClick reads
    // it with Boolean.parseBoolean.
    values.put("is_selected", "false");
    final Uri contentURI = Server.Filters.CONTENT_URI;
    SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
    // Re-read from preferences at click time, so the current fair is used even if it has changed
    // since the query was built.
    int currentFairID = sp.getInt("selectedFairID", 0);
    String where;
    String[] args;
    if (allFilters) {
      where = "fair_id = ?";
      args = new String[] {
                           String.valueOf(currentFairID)
        };
    }
    else {
      where = "fair_id = ? AND field_name =  ?";
      args = new String[] {
                           String.valueOf(currentFairID), ServerPathGen.getFilterFieldName(mContent)
        };
    }
    // Only the provider rows are updated here. Unlike onListItemClick, no loader restart is
    // requested.
    getActivity().getContentResolver().update(contentURI, values, where, args);
  }


  /*
  * (non-Javadoc)
  * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.
  * ListView, android.view.View, int, long)
  */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    String queryStr;
    // Re-derives the category title from the arguments, as onActivityCreated does.
    mContent = "???";
    if (getArguments() != null) {
      mContent = getArguments().getString(KEY_TAB_TITLE);
    }
    // id is the row's _id supplied by the cursor adapter, appended to the filters URI so that a
    // single row is fetched.
    Cursor cursor = getActivity().getContentResolver().query(
      Uri.withAppendedPath(contentUri, String.valueOf(id)), projection, null, null, null);
    if (cursor.moveToFirst()) {
      String selectedColumnName = "is_selected";
      String idColumnName = "_id";
      Uri contentUri = Server.Filters.CONTENT_URI;
      // Boolean.parseBoolean returns true only for "true" in any case, so a null or any other
      // stored value counts as unselected and becomes "true".
      boolean currentState = Boolean.parseBoolean(cursor.getString(cursor
        .getColumnIndex(selectedColumnName)));
      String filterName = cursor.getString(cursor.getColumnIndex("value"));
      String filterType = cursor.getString(cursor.getColumnIndex("field_name"));

      ContentValues values = new ContentValues();
      if (currentState) {
        values.put(selectedColumnName, "false");
      }
      else {
        values.put(selectedColumnName, "true");
        // The analytics event is logged only when a filter is selected, not when it is deselected.
        CFPLocalytics.logLocalyticsFilterSelected(filterName, filterType);
      }
      // Builds a where clause from the row's _id. Example: id 15 gives _id = "15", with no
      // separate selection args.
      queryStr = idColumnName + " = \"" + cursor.getString(cursor.getColumnIndex(idColumnName)) + "\"";
      v.getContext().getContentResolver().update(contentUri, values, queryStr, null);

      loaderID = 0;
      // Restarting re-runs onCreateLoader with the unchanged selection, so the list re-queries and
      // shows the toggled state.
      getLoaderManager().restartLoader(loaderID, null, this);
    }
    cursor.close();

  }

  private void displayToastWithText(String text) {
    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
  }

  // CALLBACKS

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(getActivity(), contentUri, projection,
      selectionClause, selectionArgs, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    mAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    mAdapter.swapCursor(null);
  }

  /**
   * When the filters are applied we call back to the activity so it can display
   * them
   */
  public interface OnFiltersAppliedListener {
    public void onFiltersApplied();
  }
}
