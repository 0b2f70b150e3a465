/*
 * Shows active career fairs as one scrolling list: fairs that have not yet ended, then a header,
 * then fairs that have ended. Each half is fed by its own CursorLoader over the fairs content URI,
 * and a MergeAdapter joins the two halves. updateFairList builds the selection clauses, adapters
 * and header and restarts both loaders. It runs on every onResume, so the current/past split uses
 * the time of that resume. Typing in the search view stores the text in mCurFilter and restarts
 * both loaders with an added LIKE filter. A tap re-reads the fair row and may ask for an employer
 * lock code through a dialog answered in onActivityResult; selectFair then saves the fair to
 * shared preferences, reloads the accessor singletons, sends analytics and returns to the main
 * navigation screen.
 */
package com.draravan.cfpapp.activities.fairlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.draravan.cfpapp.BuildConfig;
import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.EmployerLockedDialogFragment;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.custom.CFPSearchView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.FieldsAccessor;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Displays the list of current and past career fairs.
 * Clicking on one stores that fair as the selected fair in the shared preferences.
 */
public final class FairListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	/**
	 * Loader ids. onCreateLoader, onLoadFinished and onLoaderReset all switch on them to pick the
	 * clause, sort order and adapter, so the two values must stay distinct.
	 */
	private static final int sCurrentFairsListCursorLoaderID = 1;
	private static final int sPastFairsListCursorLoaderID = 2;

	/**
	 * Both adapters start with no cursor and are filled by onLoadFinished. They are recreated on
	 * every updateFairList call.
	 */
	private SimpleCursorAdapter mCurrentFairsCursorAdapter, mPastFairsCursorAdapter;
	private LinearLayout mPastFairsHeader;
	/**
	 * Holds the current rows, then the past header, then the past rows, in that order, so list
	 * positions run through the current fairs first.
	 */
	private MergeAdapter mCombinedFairListAdapter;
    private Uri mContentUri;
	/**
	 * Search text read by onCreateLoader. It is reset to empty by updateFairList and otherwise
	 * holds the last text passed to onQueryTextChange, with double quotes removed once a loader
	 * has been built from it.
	 */
	private String mCurFilter;
	private CFPSearchView mSearchView;

	/**
	 * Both list loaders and the row lookup in onListItemClick share this projection. The adapters
	 * bind only name, formatted_time, address and org_name; the other columns are read when a fair
	 * is selected. Both address and location must be present for CustomViewBinder's fallback.
	 */
	private String[] mProjection =
			{
				"_id",
				"server_id",
				"name",
				"formatted_time",
				"is_multi_day",
				"num_days",
				"is_stale",
				"stale_message",
				"employer_locked",
				"employer_lockcode",
				"app_id",
				"location",
                "org_name",
                "address"
			};

    protected String mCurrentFairsSelectionClause;
    /**
     * Each args array has exactly one slot, for the end_date placeholder. updateFairList
     * overwrites that slot before the loaders restart.
     */
    protected String[] mCurrentFairsSelectionArgs = new String[1];
    protected String mPastFairsSelectionClause;
    protected String[] mPastFairsSelectionArgs = new String[1];

	private MenuItem mSearchMenuItem;
	/**
	 * Carries the tapped fair from onListItemClick to selectFair, which may run later once the
	 * lock dialog returns. The same instance is overwritten on every tap.
	 */
	private FairVars mSelectedFairVars = new FairVars();
	/**
	 * Set on a tap and cleared in selectFair. Its context is used for the preferences and for the
	 * restart intent.
	 */
	private View mSelectedFairView;
	/**
	 * Lock code of the tapped fair, compared in onActivityResult with the code the user entered.
	 */
	private String mEmployerLockcode;

	private static final int LOCK_DIALOG_REQUEST_CODE = 0;
	private Tracker mTracker;

    private final String TAG = "FAIR_LIST_FRAGMENT";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tracker is used only in selectFair to send the session and fair-name hits.
		mTracker = ((DraraVan) DraraVan.getAppContext())
				.getDefaultTracker();
        mContentUri = Server.Fairs.CONTENT_URI;

        // When the list is hosted inside a DialogFragment, the search item goes on the toolbar in
        // the parent fragment's view.
        if (getParentFragment() instanceof DialogFragment) {
            setupToolbarMenuForFairListDialog();
        }

		setEmptyText(getString(R.string.fair_empty_list));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume re-splits current and past fairs using the present time and
		// clears any search text.
		updateFairList();
	}

    public void setupToolbarMenuForFairListDialog() {
        // Needs the parent fragment's view to exist already, since the toolbar is looked up there;
        // onActivityCreated satisfies this.
        Toolbar toolbar = (Toolbar)getParentFragment().getView().findViewById(R.id.fairListToolBar);

        toolbar.inflateMenu(R.menu.app_list_menu);

        Menu menu = toolbar.getMenu();
        int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);
        mSearchMenuItem = menu.add("Search");

        // Before Lollipop the vector icon is loaded through VectorDrawableCompat; from Lollipop on
        // the platform drawable is used. Either way it is tinted with the overridden action bar
        // text color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat searchIconVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_search_24dp, null);
            searchIconVectorDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconVectorDrawable);
        } else {
            Drawable searchIconDrawable = getResources().getDrawable(R.drawable.ic_search_24dp);
            searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
            mSearchMenuItem.setIcon(searchIconDrawable);
        }

        // Always shown in the toolbar, and collapsible, so onListItemClick can close the search
        // field.
        mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

        mSearchView = new CFPSearchView(getActivity());
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setupSearchView(menu, mSearchMenuItem, toolbar, getString(R.string.search_fairs));
        mSearchMenuItem.setActionView(mSearchView);
    }

	private void updateFairList() {
		mCombinedFairListAdapter = new MergeAdapter();

		// Both clauses admit only active fairs and split them on end_date against the bound time.
		// An end_date equal to the time counts as current.
		mCurrentFairsSelectionClause = "is_active = \"true\" AND end_date >= ?";

		mPastFairsSelectionClause = "is_active = \"true\" AND end_date < ?";

		// Current fairs are those whose end_date is at or after now, and past fairs are those
		// ending before now. The timestamp is in milliseconds and is bound to the single "?" in
		// each clause.
		mCurrentFairsSelectionArgs[0] = String.valueOf(System.currentTimeMillis());
		mPastFairsSelectionArgs[0] = String.valueOf(System.currentTimeMillis());

		// The employer build also limits both lists to the app id saved under selectedAppID (0
		// when unset) and to fairs marked employer_visible. The id is an int, so it is
		// concatenated straight into the clause.
		if (BuildConfig.EMPLOYER_APP) {
			// Current selected app id (used only for Employer app)
			int currentAppId = this.getActivity()
					.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE)
					.getInt("selectedAppID", 0);

			mCurrentFairsSelectionClause += " AND mobile_app_id = "
					+ currentAppId;

			mCurrentFairsSelectionClause += " AND employer_visible = \"true\"";

			mPastFairsSelectionClause += " AND mobile_app_id = "
					+ currentAppId;

			mPastFairsSelectionClause += " AND employer_visible = \"true\"";
		}

		// Matched to fairListItems by index: name to fairName, formatted_time to fairStartDate,
		// address to fairLocation and org_name to fairOrganizationName.
		String[] columns = new String[] { "name",
                "formatted_time", "address",
				"org_name" };

		int[] fairListItems = new int[] { R.id.fairName, R.id.fairStartDate,
				R.id.fairLocation, R.id.fairOrganizationName };

		// An empty string rather than null lets onQueryTextChange react to the first typed text.
		mCurFilter = "";

        // Ensure loader is started to make sure updated data is shown
        getLoaderManager().restartLoader(sCurrentFairsListCursorLoaderID, null, this);
        getLoaderManager().restartLoader(sPastFairsListCursorLoaderID, null, this);

		// onLoadFinished swaps cursors into whichever adapters these fields hold when the results
		// arrive.
		mCurrentFairsCursorAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.fairs_list_item, null, columns, fairListItems, 0);
		mPastFairsCursorAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.fairs_list_item, null, columns, fairListItems, 0);

		// The binder handles the address and org_name columns itself. For the other columns it
		// returns false, so the adapter's default text binding applies.
		mCurrentFairsCursorAdapter.setViewBinder(new CustomViewBinder());
		mPastFairsCursorAdapter.setViewBinder(new CustomViewBinder());

		mPastFairsHeader = (LinearLayout) View.inflate(getActivity()
				.getApplicationContext(), R.layout.list_header_w_out_logo,
				null);

		TitleOverrides titleOverrides = TitleOverrides.getInstance();

		TextView headerTextView = (TextView) mPastFairsHeader
				.findViewById(R.id.list_header_title);

		headerTextView.setText(titleOverrides
				.getTitle(R.string.fair_list_segment_header));

		mCombinedFairListAdapter.addAdapter(mCurrentFairsCursorAdapter);
		// Passing false makes the header non-clickable. onLoadFinished shows or hides it between
		// the two cursor adapters.
		mCombinedFairListAdapter.addView(mPastFairsHeader, false);
		mCombinedFairListAdapter.addAdapter(mPastFairsCursorAdapter);

		// keep focus on the list rows rather than their child views
		getListView().setDescendantFocusability(
				ListView.FOCUS_BLOCK_DESCENDANTS);
		// Setting a new adapter replaces the merge adapter from the previous call.
		setListAdapter(mCombinedFairListAdapter);
	}

	@Override
	public boolean onQueryTextChange(String newFilter) {
        // Loaders restart only when the text really changes, so repeated callbacks with the same
        // text do not reload. For example, typing "ab" after "a" restarts both loaders with "ab",
        // and clearing the field to "" brings back the unfiltered lists.
        if (mCurFilter != null && newFilter != null && !mCurFilter.equals(newFilter)) {
            mCurFilter = newFilter;

            getLoaderManager().restartLoader(sCurrentFairsListCursorLoaderID, null, this);
            getLoaderManager().restartLoader(sPastFairsListCursorLoaderID, null, this);
        }
		return true;
	}

	@Override
	public boolean onClose() {
		// Only a non-empty query is cleared, and it is cleared with submit set to true.
		if (!TextUtils.isEmpty(mSearchView.getQuery())) {
			mSearchView.setQuery(null, true);
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, the host does not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Toggle soft keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Returning true marks the submit as handled; the only effect is the keyboard toggle.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);
		mSearchMenuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Search");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			VectorDrawableCompat searchIconVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_search_24dp, null);
			searchIconVectorDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
			mSearchMenuItem.setIcon(searchIconVectorDrawable);
		} else {
			Drawable searchIconDrawable = getResources().getDrawable(R.drawable.ic_search_24dp);
			searchIconDrawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
			mSearchMenuItem.setIcon(searchIconDrawable);
		}

		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Here the toolbar is found in the activity's layout rather than in the parent fragment's
		// view.
		Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.fairListToolBar);
		mSearchView = new CFPSearchView(getActivity());
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setupSearchView(menu, mSearchMenuItem, toolbar, getString(R.string.search_fairs));
		mSearchMenuItem.setActionView(mSearchView);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list row id is the "_id" of the fair, taken from the cursor adapters. The row is
		// queried again here to get the columns needed to select the fair.
		Cursor cursor = getActivity().getContentResolver().query(mContentUri,
				mProjection, "_id = ?",
				new String[] { String.valueOf(id) }, null);

		// The search field collapses on every tap, whether or not the row is found.
		mSearchMenuItem.collapseActionView();

		// If no row has this id, nothing is selected and the cursor is only closed.
		if (cursor.moveToFirst()) {
			mSelectedFairView = v;

			int pathColumn = cursor.getColumnIndex("server_id");
			mSelectedFairVars.fairPath = cursor.getString(pathColumn);

			int nameColumn = cursor.getColumnIndex("name");
			mSelectedFairVars.fairName = cursor.getString(nameColumn);

			int multiDayColumn = cursor.getColumnIndex("is_multi_day");
			mSelectedFairVars.fairIsMultiDay = cursor.getString(multiDayColumn);

			int isStaleColumn = cursor.getColumnIndex("is_stale");
			// The column holds text; Boolean.parseBoolean returns true only for "true", ignoring
			// case, so null or any other value means not stale.
			mSelectedFairVars.fairIsStale = Boolean.parseBoolean(cursor.getString(isStaleColumn));

			int staleMessageColumn = cursor.getColumnIndex("stale_message");
			mSelectedFairVars.fairStaleMessage = cursor.getString(staleMessageColumn);

			int numDaysColumn = cursor.getColumnIndex("num_days");
			mSelectedFairVars.fairNumDays = cursor.getInt(numDaysColumn);

			int appIdColumn = cursor.getColumnIndex("app_id");
			mSelectedFairVars.fairAppId = cursor.getInt(appIdColumn);

			// The row id is narrowed to int to match the selectedFairID preference.
			mSelectedFairVars.id = (int) id;

			int employerLockedColumn = cursor.getColumnIndex("employer_locked");
			String employerLocked = cursor.getString(employerLockedColumn);

			int employerLockCodeColumn = cursor.getColumnIndex("employer_lockcode");
			mEmployerLockcode = cursor.getString(employerLockCodeColumn);

			// Only the employer build checks the lock, and only the exact string "true" counts as
			// locked. A locked fair is not selected here; the dialog returns its answer to this
			// fragment's onActivityResult through the target fragment and request code.
			if (BuildConfig.EMPLOYER_APP && employerLocked.equals("true")) {
				EmployerLockedDialogFragment empLockedDialog = new EmployerLockedDialogFragment();
				Bundle args = new Bundle();
				args.putBoolean("firstTry", true);
				empLockedDialog.setArguments(args);
				empLockedDialog.setTargetFragment(this, LOCK_DIALOG_REQUEST_CODE);
				empLockedDialog.show(getActivity().getSupportFragmentManager(), "EMPLOYERLOCK");
			}
			else {
				selectFair();
			}

		}
		// The cursor is closed in both branches; everything needed later has already been copied
		// into fields.
		cursor.close();
	}

	private void selectFair() {
		View selectedFairView = mSelectedFairView;
        // The field is cleared right away, but the local copy still supplies the context for the
        // preferences and the intent below.
        mSelectedFairView = null;

		SharedPreferences spMain = selectedFairView.getContext().getSharedPreferences(
				DraraVan.getSP(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spMain.edit();
		// Every value written here comes from the row read in onListItemClick.
		editor.putBoolean("fairSelected", true);
		editor.putInt("selectedFairID", mSelectedFairVars.id);
		editor.putString("selectedFairPath", mSelectedFairVars.fairPath);
		editor.putString("selectedFairName", mSelectedFairVars.fairName);
		editor.putString("selectedFairIsMultiDay", mSelectedFairVars.fairIsMultiDay);
		editor.putInt("selectedFairNumDays", mSelectedFairVars.fairNumDays);
		editor.putBoolean("selectedFairIsStale", mSelectedFairVars.fairIsStale);

		// Reset Companies View State
		editor.putInt("selectedCompanyTab", 0);
		editor.putString("companyFiltersSavedFilterFieldName", "");

		// Reset Map State
        editor.remove("SP_MAP_FAVORITE_STATUS");
		editor.remove("SP_MAP_SELECTED_DAY");
		editor.remove("SP_MAP_SELECTED_MAP");

		// Forgets the last navigation tab, so the next screen does not restore a tab from the
		// previous fair.
		editor.remove("selectedNavBarTabName");

		// Show the fair stale message, or the default empty string message if
		// no message specified
		if (!TextUtils.isEmpty(mSelectedFairVars.fairStaleMessage)) {
			editor.putString("selectedFairStaleMessage",
					mSelectedFairVars.fairStaleMessage);
		} else {
			editor.putString("selectedFairStaleMessage",
					getString(R.string.empty_server_stale_message));
		}

		// commit writes synchronously, so the new fair is stored before the accessors reload and
		// the main screen starts.
		editor.commit();

		// Both display flags are cleared for the newly selected fair.
		DraraVan.setAppNeedsUpdateDisplayed(false);
		DraraVan.setFairIsStaleDisplayed(false);

		// The accessor singletons reload only after the commit above.
		reloadAccessors();

		// Reset the session so it is started anew
		mTracker.send(new HitBuilders.ScreenViewBuilder()
				.setNewSession()
				.build());

		// Set the Fair name as a custom dimension
		mTracker.send(new HitBuilders.ScreenViewBuilder()
				.setCustomDimension(2, mSelectedFairVars.fairName)
				.build());

        // Set the short name and fair app id as a custom dimension in Localytics
        String customDimension = ServerPathGen.getShortName() + " : " + mSelectedFairVars.fairAppId;
        // For a short name "abc" and app id 7, the dimension is "abc : 7".
        CFPLocalytics.setLocalyticsCustomDimension(customDimension,
                                                getContext(), TAG, true);

		// Inside the dialog, the parent is dismissed and the current activity is reset. Otherwise
		// a new MainNavigationActivity is started with the update extra set to true.
		if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
            ((MainNavigationActivity) getActivity()).resetMainNavigationActivity();
		} else {
			Intent mainActivityIntent = new Intent(selectedFairView.getContext(), MainNavigationActivity.class);
			mainActivityIntent.putExtra("update", true);
			selectedFairView.getContext().startActivity(mainActivityIntent);
		}
	}

	/**
	 * Reloads the titles, then the fields, then the active fair values.
	 */
	private void reloadAccessors() {
		TitleOverrides titleOverrides = TitleOverrides.getInstance();
		titleOverrides.loadTitleOverrides();

		FieldsAccessor fieldsAccessor = FieldsAccessor.getInstance();
		fieldsAccessor.loadFields();

        ActiveFairAccessor activeFairAccessor = ActiveFairAccessor.getInstance();
        activeFairAccessor.loadCurrentValues();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Handle Employer Locked dialog result
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == LOCK_DIALOG_REQUEST_CODE) {
				String lockCodeFromDialog = data.getStringExtra("lockcode");
				// The match is exact and case-sensitive against the code from the tapped row. On a
				// mismatch the dialog reopens with firstTry false and the entered code; this
				// repeats until the codes match or the dialog returns a non-OK result.
				if (lockCodeFromDialog.equals(mEmployerLockcode)) { //Final submit
					selectFair();
				}
				else { //Lockcodes didn't match, try again
					EmployerLockedDialogFragment empLockedDialog = new EmployerLockedDialogFragment();
					Bundle args = new Bundle();
					args.putBoolean("firstTry", false);
					args.putString("lockcode", lockCodeFromDialog);
					empLockedDialog.setArguments(args);
					empLockedDialog.setTargetFragment(this, LOCK_DIALOG_REQUEST_CODE);
					empLockedDialog.show(getActivity().getSupportFragmentManager(), "EMPLOYERLOCK");
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Current fairs come earliest start first; past fairs come most recent start first.
		String currentFairsSortOrder = "start_date ASC";
        String pastFairsSortOrder = "start_date DESC";
        // Starts empty, so without a filter only the base clause is used.
        String finalSelectionClause = "";

		Loader<Cursor> loader = null;

		// The search text must match name, org_name, address or location. The clause is appended
		// to whichever base clause the loader id picks.
		if (mCurFilter != null && !mCurFilter.isEmpty()) {
			// Strip double quotes so the filter cannot close the quoted LIKE pattern
			mCurFilter = mCurFilter.replaceAll("\"", "");
			// For the filter tech, this appends AND (name LIKE "%tech%" OR org_name LIKE "%tech%"
			// OR address LIKE "%tech%" OR location LIKE "%tech%" ).
			finalSelectionClause +=
					" AND (" +
							"name LIKE \"%" + mCurFilter + "%\" OR " +
							"org_name LIKE \"%" + mCurFilter + "%\" OR " +
							"address LIKE \"%" + mCurFilter + "%\" OR " +
							"location LIKE \"%" + mCurFilter + "%\" )";
		}

		// Any other id leaves loader null.
		switch (id) {
			case sCurrentFairsListCursorLoaderID:
                finalSelectionClause = mCurrentFairsSelectionClause + finalSelectionClause;
				loader = new CursorLoader(getActivity(), mContentUri, mProjection,
						finalSelectionClause, mCurrentFairsSelectionArgs, currentFairsSortOrder);
				break;

			case sPastFairsListCursorLoaderID:
                finalSelectionClause = mPastFairsSelectionClause + finalSelectionClause;
				loader = new CursorLoader(getActivity(), mContentUri, mProjection,
						finalSelectionClause, mPastFairsSelectionArgs, pastFairsSortOrder);
				break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
			case sCurrentFairsListCursorLoaderID:
				// swapCursor does not close the old cursor; the loader owns its cursors and closes
				// them.
				mCurrentFairsCursorAdapter.swapCursor(cursor);
				break;

			case sPastFairsListCursorLoaderID:
				mPastFairsCursorAdapter.swapCursor(cursor);
				// The "past" header is shown only when there is at least one past fair.
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						mCombinedFairListAdapter.setActive(mPastFairsHeader, true);
					} else {
						mCombinedFairListAdapter.setActive(mPastFairsHeader, false);
					}
				}
				// Only this branch notifies the merge adapter, so the header change takes effect.
				mCombinedFairListAdapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
			case sCurrentFairsListCursorLoaderID:
				// The cursor is dropped before the loader closes it, so the adapter never reads a
				// closed cursor.
				mCurrentFairsCursorAdapter.swapCursor(null);
				break;

			case sPastFairsListCursorLoaderID:
				mPastFairsCursorAdapter.swapCursor(null);
				break;
		}
	}

	/**
	 * Static, so it holds no reference to the fragment. Both columns it handles hide their view
	 * when no text is available.
	 */
	private static class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean result = false;

			// The column is looked up by name for each bound view and matched against the index
			// the adapter is binding.
			if (columnIndex == cursor.getColumnIndex("address")) {
				String strFairAddress = cursor.getString(columnIndex);

				// If no address is set, fall back to the fair location
				if (strFairAddress == null || strFairAddress.isEmpty()) {
					int locationColumnIndex = cursor.getColumnIndex("location");
					strFairAddress = cursor.getString(locationColumnIndex);
				}

				TextView fairLocationTextView = (TextView)view;

				// If both address and location are null or empty, the view is hidden rather than
				// shown blank.
				if (strFairAddress != null && !strFairAddress.isEmpty()) {
					fairLocationTextView.setText(strFairAddress);
					fairLocationTextView.setVisibility(View.VISIBLE);
				} else {
					fairLocationTextView.setVisibility(View.GONE);
				}

				// Returning true tells the adapter this view is already bound.
				result = true;
			} else if (columnIndex == cursor.getColumnIndex("org_name")) {
				String strFairOrgName = cursor.getString(columnIndex);
				TextView fairOrgNameTextView = (TextView)view;

				if (strFairOrgName != null && !strFairOrgName.isEmpty()) {
					fairOrgNameTextView.setText(strFairOrgName);
					fairOrgNameTextView.setVisibility(View.VISIBLE);
				} else {
					fairOrgNameTextView.setVisibility(View.GONE);
				}

				result = true;
			}

			return result;
		}
	}

	/**
	 * A copy of the tapped row's fields, kept until selectFair runs.
	 */
	private final class FairVars {
		int id;
		String fairPath;
		String fairName;
		/**
		 * Kept as the raw string from the row and written to preferences as a string.
		 */
		String fairIsMultiDay;
		boolean fairIsStale;
		String fairStaleMessage;
		int fairNumDays;
		int fairAppId;
	}
}
