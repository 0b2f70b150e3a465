package com.draravan.cfpapp.activities.company;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.eventbusevents.UpdateFeaturedSponsorCompanyListEvent;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerPathGen;
import com.draravan.cfpapp.provider.TitleOverrides;
import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompanyListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "CompanyListFragment-";

    private Uri contentUri;

    // These are the Adapters being used to display the list's data.
    private CompanyListCursorAdapter mSponsorsCursorAdapter;
    private CompanyListCursorAdapter mAllCompaniesAdapter;


    private Integer currentFairID;
    private int currentTabIndex;

    // Current search text.
    private String mCurFilter;

    // These are unique IDs for each loader that we use.
    private static final int sSponsorCompanyListCursorLoaderID = 2;
    private static final int sAllCompanyListCursorLoaderID = 3;

    // Base selection clauses for sponsors, the featured sponsor, all companies and no companies.
    protected String SPONSORS_SELECTION_STRING = "fair_id = ? AND is_active =  \"true\"  AND is_sponsor = \"true\"";
    protected String FEATURED_SPONSORS_SELECTION_STRING = "fair_id = ? AND is_active =  \"true\"  AND _id = ? AND is_sponsor = \"true\"";
    protected String ALL_COMPANIES_SELECTION_STRING = "fair_id = ? AND is_active =  \"true\"";
    protected String NO_COMPANIES_SELECTION_STRING = "fair_id = ? AND is_active =  \"error\"";

    // Things that will be used to build the primary query.
    protected String mSponsorsSelectionClause = SPONSORS_SELECTION_STRING;
    protected String mFeaturedSponsorsSelectionClause = FEATURED_SPONSORS_SELECTION_STRING;
    protected String mAllCompaniesSelectionClause = ALL_COMPANIES_SELECTION_STRING;
    protected String mSortOrder = "name COLLATE NOCASE ASC";
    protected String[] mSelectionArgs = new String[1];
    protected String[] mFeaturedSponsorSelectionArgs = new String[2];
    private String mFilterString = "";
    private String filtersSelectionString = "is_selected = \"true\"";
    private int mListCount = 0;
    private boolean mShouldShowFeaturedEmployer = false;

    // Columns of company data we are interested in collecting from cursor, plus _id (required default column)
    String[] mProjection = {
            "_id",
            "is_sponsor",
            "booth_number",
            "name",
            "logo_path",
            "is_active",
            "is_favorite",
            "is_visited",
            "day_attending",
            "description",
            "banner_ad_image_url",
            "show_banner_ad",
            "banner_ad_background_color"
    };

    String[] filtersProjection = {
            "_id",
            "value"
    };

    // For the cursor adapter, specify which columns go into which views.
    // Includes both source columns from Cursor and destination views.
    String[] mCompanyListColumns = {
            "name",
            "booth_number"
    };

    // LinearLayout that serves as header
    private LinearLayout mSponsorsHeader;

    // Row for displaying # companies in list
    private TextView mListCountMessage;

    private MergeAdapter mCombinedCompanyListAdapter = new MergeAdapter();

    // Resources for the list view cells: company name and day/booth.
    protected int[] mCompanyListItems = {
            R.id.companyListCompanyNameData,
            R.id.companyListDayAndBooth
    };

    private class TAB_TYPE{
        public final static int All = 0;
        public final static int Filtered =1;
        public final static int Favorites = 2;
        public final static int Notes = 3;
    }

    // newInstance constructor for creating fragment with arguments
    public static CompanyListFragment newInstance(int page) {
        CompanyListFragment fragment = new CompanyListFragment();
        Bundle args = new Bundle();
        args.putInt("num", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentUri = Server.Companies.CONTENT_URI;

        // Tab indexes follow TAB_TYPE. Without arguments, the Filtered tab is used.
        currentTabIndex = getArguments() != null ? getArguments().getInt("num") : TAB_TYPE.Filtered;  // Default to filtered
        // Start with an empty filter string.
        mCurFilter = "";

        // Set Listener for overrides updates
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(OverridesUpdateReceiver,
                new IntentFilter("OVERRIDES_INTENT_FILTER"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here pairs with the registration in onCreate, so the receiver is not left
        // registered after the fragment leaves its context.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(OverridesUpdateReceiver);
    }

    private BroadcastReceiver OverridesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts that arrive after the view is gone, because reloading needs the
            // list views.
            if (getView()==null)
                return;
            // Get extra data included in the Intent
            if (intent.hasExtra("TITLE_OVERRIDES_INTENT")) {
                reloadListViewData();
            }
        }
    };

    private Tracker mTracker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load the tracker used for Google Analytics.
        mTracker = ((DraraVan)DraraVan.getAppContext()).getDefaultTracker();

        SharedPreferences settings = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        currentFairID = settings.getInt("selectedFairID", 0);

        mFeaturedSponsorSelectionArgs[1] = "0"; //temporary value while we load row data to get id.

        int sponsorListItemLayout = R.layout.sponsor_company_list_item_w_logo;
        int companyListItemLayout = R.layout.company_list_item_w_logo;

        if (!ActiveFairAccessor.getInstance().showLogosInList()) {
            sponsorListItemLayout = R.layout.sponsor_company_list_item_w_out_logo;
            companyListItemLayout = R.layout.company_list_item_w_out_logo;
        }

        // Setup afterwhich we start the cursor loaders.
        setViewData();

        // For the cursor adapter, specify which columns go into which views.
        // Includes both source columns from Cursor and destination views.
        // Give it null for cursor until later
        mSponsorsCursorAdapter = new CompanyListCursorAdapter(getActivity(), sponsorListItemLayout,
                null, mCompanyListColumns, mCompanyListItems, mTracker,this);
        mAllCompaniesAdapter = new CompanyListCursorAdapter(getActivity(), companyListItemLayout,
                null, mCompanyListColumns, mCompanyListItems, mTracker,this);

        // Row to review # companies in list and total #
        mListCountMessage= (TextView) View.inflate(getActivity(), R.layout.list_header_message, null);

        // Header for sponsors list
        mSponsorsHeader = (LinearLayout) View.inflate(getActivity().getApplicationContext(),
                R.layout.list_header_w_out_logo, null);
        TitleOverrides titleOverrides = TitleOverrides.getInstance();
        TextView textView = (TextView) mSponsorsHeader.findViewById(R.id.list_header_title);
        mSponsorsHeader.setBackgroundColor(ColorOverrides.getInstance().getColor(R.color.highlight_company_list_cell_background_color));
        textView.setText(titleOverrides.getTitle(R.string.company_list_segment_header));
        textView.setTextColor(ColorOverrides.getInstance().getColor(R.color.highlight_company_list_cell_text_color));

        // Finally setup the combined list adapter, a new one for this view.
        mCombinedCompanyListAdapter = new MergeAdapter();
        if ((currentTabIndex != TAB_TYPE.Favorites) && (currentTabIndex != TAB_TYPE.Notes))
            mCombinedCompanyListAdapter.addAdapter(mSponsorsCursorAdapter);

        mCombinedCompanyListAdapter.addAdapter(mAllCompaniesAdapter);

        // Add option to display # items in list still underneath fragment name
        mListCountMessage.setTextColor(getResources().getColor(R.color.dark_grey));

        // The header must be added before setListAdapter, because older ListView versions reject
        // header views once an adapter is set.
        getListView().addHeaderView(mListCountMessage);

        setListAdapter(mCombinedCompanyListAdapter);

        // Lets the list take focus before its row children, so that rows can still be clicked when
        // they contain focusable views.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Need this since will be capturing refs to imageview handles in some cases...
        setListAdapter(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with the registration in onStart, so events only reach the
        // fragment while it is visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompanyListUpdateEvent(UpdateFeaturedSponsorCompanyListEvent event){
        reloadListViewData();
    }


    /*
     * Handle events when the user selects an item from the list
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Negative ids come from header rows such as the count message, which have no company to
        // open.
        if (id >= 0) {
            onCompanySelected(id,v.getTag(R.id.NAME_TAG).toString());

            // Log event to localytics
            String companyName = v.getTag(R.id.NAME_TAG).toString();
            String onList = CFPLocalytics.COMPANY_LIST;
            String isSponsor = v.getTag(R.id.SPONSOR_TAG).toString();
            String isBannerShown = v.getTag(R.id.BANNER_SHOWN_TAG).toString();
            String isFeatured = v.getTag(R.id.IS_FEATURED_TAG).toString();

            String selectedTab;
            switch (currentTabIndex) {
                case TAB_TYPE.All:
                    selectedTab = "All";
                    break;
                case TAB_TYPE.Filtered:
                    selectedTab = "Filtered";
                    break;
                case TAB_TYPE.Favorites:
                    selectedTab = "Favorites";
                    break;
                case TAB_TYPE.Notes:
                    selectedTab = "Notes";
                    break;
                default:
                    Log.d(TAG, "Invalid tab index");
                    selectedTab = "All";
            }

            CFPLocalytics.logLocalyticsCompanyDetailsViewed(companyName, isSponsor, isBannerShown, selectedTab, isFeatured, onList);
        }
    }

    public void onCompanySelected(long companyID, String companyName) {

        // Find fragment for the parent class, since we have to launch a new fragment at
        // the same level as where this fragment sits....
        CompanyParentFragment parentFrag = (CompanyParentFragment)getParentFragment().getParentFragment();
        FragmentManager childFragMan = parentFrag.getChildFragmentManager();

        // Get Large payload fragment with correct params
        CompanyDetailsFragment detailsFragment = getCompanyDetailsFragment(companyID);
        if (parentFrag.getView() != null){
            Toolbar toolbar = (Toolbar) parentFrag.getView().findViewById(R.id.companyListToolBar);
            toolbar.collapseActionView();
        }

        // Finally launch the detail fragment, unless one is already shown
        if(childFragMan.findFragmentByTag(CompanyDetailsFragment.class.getName()) == null) {
            FragmentTransaction ft = childFragMan.beginTransaction();

            // Display company frag on layout top-level
            ft.add(R.id.companyFragmentContainer, detailsFragment, detailsFragment.getClass().getName());

            // Launch new company detail fragment attached to the old one
            ft.addToBackStack(detailsFragment.getClass().getName());
            // Hide host fragment
            ft.hide(getParentFragment());
            // Show company details fragment
            ft.show(detailsFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
            // Runs the transaction right away, so a second click finds the tag and does not add
            // another detail fragment.
            childFragMan.executePendingTransactions();
        }
    }

    @NonNull
    private CompanyDetailsFragment getCompanyDetailsFragment(long companyID) {
        CompanyDetailsFragment detailsFragment = new CompanyDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("COMPANY_ID", companyID);

        detailsFragment.setArguments(bundle);
        return detailsFragment;
    }

    // Add any filters to the cursor loaders (especially what we do to the string)
    private void setViewData()
    {
        mSponsorsSelectionClause = SPONSORS_SELECTION_STRING;
        mAllCompaniesSelectionClause = ALL_COMPANIES_SELECTION_STRING;

        // Fresh arrays are needed because setFilterString may have replaced them with longer ones
        // on an earlier run. Reusing those would leave stale filter arguments behind.
        mFeaturedSponsorSelectionArgs = new String[2];
        // This uses the current featured sponsor id, which replaces the "0" placeholder set in
        // onActivityCreated.
        mFeaturedSponsorSelectionArgs[1] =CompanyParentFragment.getFeaturedSponsorID();

        mSelectionArgs=new String[1];

        switch (currentTabIndex)
        {
            // All
            case TAB_TYPE.All:
                mSelectionArgs[0] = currentFairID.toString();
                mFeaturedSponsorSelectionArgs[0] = currentFairID.toString();
                mSponsorsSelectionClause = SPONSORS_SELECTION_STRING;
                mAllCompaniesSelectionClause = ALL_COMPANIES_SELECTION_STRING;
                setEmptyText(getString(R.string.default_empty_list));
                break;

            // Filtered
            case TAB_TYPE.Filtered:
                setFilterString();
                mFeaturedSponsorsSelectionClause = FEATURED_SPONSORS_SELECTION_STRING + mFilterString;
                mSponsorsSelectionClause = SPONSORS_SELECTION_STRING + mFilterString;

                //  If no filters
                if (mFilterString.equals("")) {
                    // With no filters selected, the "error" clause matches no companies, so the
                    // Filtered tab shows the filters_empty text instead of every company.
                    mAllCompaniesSelectionClause =  NO_COMPANIES_SELECTION_STRING + mFilterString;
                    setEmptyText(getString(R.string.filters_empty));
                }
                else {
                    mAllCompaniesSelectionClause =  ALL_COMPANIES_SELECTION_STRING +mFilterString;
                    setEmptyText(getString(R.string.filters_empty_list));
                }
                break;

            // Favorites
            case TAB_TYPE.Favorites:
                mSelectionArgs[0] = currentFairID.toString();
                mFeaturedSponsorSelectionArgs[0] = currentFairID.toString();
                // "_id IS NULL" never matches a row, so no sponsors are shown on the Favorites
                // tab.
                mSponsorsSelectionClause = SPONSORS_SELECTION_STRING + " AND _id IS NULL";
                mAllCompaniesSelectionClause = ALL_COMPANIES_SELECTION_STRING + " AND is_favorite = \"true\"";
                setEmptyText(getString(R.string.favorites_empty_list));
                break;

            // Notes
            case TAB_TYPE.Notes:
                mSelectionArgs[0] = currentFairID.toString();
                mFeaturedSponsorSelectionArgs[0] = currentFairID.toString();
                mSponsorsSelectionClause = SPONSORS_SELECTION_STRING + " AND _id IS NULL";
                mAllCompaniesSelectionClause = ALL_COMPANIES_SELECTION_STRING + " AND notes IS NOT NULL";
                setEmptyText(getString(R.string.notes_empty_list));
                break;
        }
    }

    /*
     * Processes through the filters and builds a string containing parts formed by "AND"s and "OR"s.
     * Selected filters of different fields are "AND"ed together, while multiple selected options
     * within one field are "OR"ed, so that an item is shown when any one of the options within
     * a particular field matches.
     */
    private void setFilterString ()
    {

            mFilterString = "";

            // Accumulates values across all filter fields, not per field, so after each field the
            // argument arrays hold every value collected so far.
            List<String> filterSelectionArgs = new ArrayList<>();

            String fair_id = currentFairID.toString();
            mSelectionArgs[0] = fair_id;
            mFeaturedSponsorSelectionArgs[0] = fair_id;

            Map<String, String> filterFieldNames = ServerPathGen.getFilteredFieldNames();
            for (Map.Entry<String, String> entry : filterFieldNames.entrySet()){
                String filterField = entry.getValue();
                // The field name and fair id are concatenated into the filter query itself. Only
                // the values found here are bound later as arguments.
                filtersSelectionString = "is_selected = \"true\"  AND is_active = \"true\"  AND field_name = \"" + filterField + "\" AND fair_id = \"" + fair_id + "\"";
                Cursor filtersMatch = getActivity().getContentResolver().query(Server.Filters.CONTENT_URI, filtersProjection, filtersSelectionString, null, null);

                Log.d("TEST", "Cursor Size =  " + filtersMatch.getCount());
                filtersMatch.moveToFirst();

                for (int i =0; i < filtersMatch.getCount(); i++) {
                    int colValue = filtersMatch.getColumnIndex("value");
                        // The first row of a field opens a parenthesised group joined with AND,
                        // and later rows are ORed inside it. For example, two values for one field
                        // give " AND (f LIKE ?  OR f LIKE ? )".
                        if (filtersMatch.isFirst()){
                            mFilterString += " AND (";
                        }
                        else {
                            mFilterString += " OR ";
                        }

                        mFilterString += filterField + " LIKE ? ";
                        filterSelectionArgs.add("%" + filtersMatch.getString(colValue) + "%");

                    // Closes the group on the last row. A field with no selected rows adds nothing
                    // to the clause.
                    if (filtersMatch.isLast()){
                        mFilterString += ")";
                    }
                    filtersMatch.moveToNext();
                }
                // if there are no filters selected so far, only the fair id is bound.
                if (filterSelectionArgs.isEmpty()){
                    mSelectionArgs[0] = fair_id;
                }
                else {
                    // Rebuilds the bound arguments: the fair id first, then one "%value%" per LIKE
                    // placeholder, in the same order the placeholders were appended to
                    // mFilterString.
                    List<String> args = new ArrayList<>(filterSelectionArgs);
                    args.add(0, fair_id);
                    mSelectionArgs = args.toArray(new String[0]);
                    // Keeps the fair id and featured sponsor id as the first two arguments so they
                    // line up with the two '?' marks in FEATURED_SPONSORS_SELECTION_STRING,
                    // followed by the filter values.
                    args = new ArrayList<>(filterSelectionArgs);
                    args.addAll(0, Arrays.asList(mFeaturedSponsorSelectionArgs[0], mFeaturedSponsorSelectionArgs[1]));
                    mFeaturedSponsorSelectionArgs = args.toArray(new String[0]);
                }

                Log.d("TEST", "Filter String = " + mFilterString);
                Log.d("TEST", "Selection Args = " + filterSelectionArgs);

                filtersMatch.close();
            }
    }

    public boolean restartLoadersWithQueryText(String searchText)
    {
        // Restarts the loaders only when the text actually changed, which avoids repeating the
        // query on every call. A null search text is ignored.
        if ((mCurFilter != null) && (searchText != null) && (!mCurFilter.equals(searchText))) {
            mCurFilter = searchText;
            getLoaderManager().restartLoader(sSponsorCompanyListCursorLoaderID, null, this);
            getLoaderManager().restartLoader(sAllCompanyListCursorLoaderID, null, this);
        }

        return true;
    }

    /**
     * Shows a dialog telling the user data may still be downloading; closing it finishes the activity.
     * @param ctx
     */
    private void showEmptyListDialog(Context ctx)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setMessage("Data may still be downloading. Please try again in 30 seconds");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();

            }
        });
        builder.show();
    }

    public Integer getTotalCompanies()
    {
        Integer totalCompanies=0;

        // Local arguments, not the fields, so the total always counts all active companies of
        // the fair and ignores filters.
        String[] selectionArgs = {currentFairID.toString()};

        String selectionClause = "fair_id = ? AND is_active =  \"true\" ";

        Cursor cursor = getActivity().getContentResolver().query(
                Server.Companies.CONTENT_URI,
                mProjection,
                selectionClause,
                selectionArgs,
                mSortOrder
        );

        if (cursor != null) {
            totalCompanies = cursor.getCount();
            cursor.close();
        }

        return totalCompanies;
    }
    /*
     * Callback that's invoked when the system has initialized the Loader and
     * is ready to start the query.  This usually happens when initLoader() is
     * called.  The loaderID argument contains the ID value passed to the
     * initLoader() call.
     */
    @Override
    // Use a switch to set up and return different loaders based on the loaderID
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        String finalSearchSelectionClause;
        String selectedSearchClause;
        String[] finalSelectionArgs;
        switch (loaderID) {
            case sSponsorCompanyListCursorLoaderID:
                // The sponsor loader uses the featured sponsor clause, so it returns at most the
                // one featured row, not every sponsor.
                selectedSearchClause = mFeaturedSponsorsSelectionClause;
                finalSelectionArgs = mFeaturedSponsorSelectionArgs;
                break;

            case sAllCompanyListCursorLoaderID:
                selectedSearchClause = mAllCompaniesSelectionClause;
                finalSelectionArgs = mSelectionArgs;
                break;

            default:
                return null;
        }
        // A search adds one extra LIKE placeholder, so its argument is appended last to a copied
        // array, matching the order of the '?' marks.
        if ((mCurFilter != null) && !mCurFilter.isEmpty()) {
            finalSearchSelectionClause = selectedSearchClause + " AND name LIKE ?";
            String[] searchSelectionArgs = new String[finalSelectionArgs.length + 1];
            System.arraycopy(finalSelectionArgs, 0, searchSelectionArgs, 0, finalSelectionArgs.length);
            searchSelectionArgs[finalSelectionArgs.length] = "%" + mCurFilter + "%";
            finalSelectionArgs = searchSelectionArgs;
        }
        else {
            finalSearchSelectionClause = selectedSearchClause;
        }

        // Reset before getFirstCompanyId may set it to -1, so the count shown in onLoadFinished
        // does not keep a correction from an earlier query.
        mListCount = 0;

        // Only for the All and Filtered tabs, because only those show the sponsor section: if the
        // first company in the main list is the featured sponsor, it is excluded so it does not
        // appear both in the sponsor section and in the main list.
        if(loaderID == sAllCompanyListCursorLoaderID  && !finalSearchSelectionClause.equals(NO_COMPANIES_SELECTION_STRING) && (currentTabIndex == TAB_TYPE.All || currentTabIndex == TAB_TYPE.Filtered)){
            String firstCompanyID = getFirstCompanyId(finalSelectionArgs, finalSearchSelectionClause);
            if (firstCompanyID != null && firstCompanyID.equals(CompanyParentFragment.getFeaturedSponsorID())){
                finalSearchSelectionClause = finalSearchSelectionClause + " AND _id != " + firstCompanyID;
            }
        }

        // Create a new CursorLoader with the following query parameters.
        return new CursorLoader(getActivity(), contentUri, mProjection,
                finalSearchSelectionClause, finalSelectionArgs, null);
    }

    /*
     * Callback that's invoked when the system has finished the query.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            switch (loader.getId()) {
                case sSponsorCompanyListCursorLoaderID:
                    mSponsorsCursorAdapter.swapCursor(cursor);
                    break;
                case sAllCompanyListCursorLoaderID:
                    mAllCompaniesAdapter.swapCursor(cursor);

                    // Show or hide header depending if list empty
                    if ((cursor.getCount() <= 0) && (mShouldShowFeaturedEmployer == false)) {
                        mCombinedCompanyListAdapter.setActive(mSponsorsCursorAdapter, false);
                    } else {
                        mShouldShowFeaturedEmployer = false;
                        mCombinedCompanyListAdapter.setActive(mSponsorsCursorAdapter, true);
                    }
                    break;
                default:
                    Log.e(TAG, "Invalid cursorloader ID");
            }

        // Show number of results in list view
        Integer totalCompanies = getTotalCompanies();
        TitleOverrides titleOverrides = TitleOverrides.getInstance();
        // The shown count is the number of merged adapter rows plus the mListCount correction,
        // against the total number of active companies in the fair.
        mListCountMessage.setText(getString(R.string.listCountMessageStart) + " " + String.valueOf(mCombinedCompanyListAdapter.getCount() + mListCount) + " of " + totalCompanies + " "+titleOverrides.getTitle(R.string.listCountMessageEnd));
    }

    /*
     * Invoked when the CursorLoader is being reset.  For example, this is
     * called if the data in the provider changes and the Cursor becomes stale.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Do this because the Cursor that was being used is being destroyed.
        switch (loader.getId()) {
            case sSponsorCompanyListCursorLoaderID:
                mSponsorsCursorAdapter.swapCursor(null);
                break;
            case sAllCompanyListCursorLoaderID:
                mAllCompaniesAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // update company list when data set is refreshed
        setViewData();
        getLoaderManager().initLoader(sSponsorCompanyListCursorLoaderID, null, this);
        getLoaderManager().initLoader(sAllCompanyListCursorLoaderID, null, this);

        if (!CompanyDashFragment.isFiltersAvailable() && currentTabIndex == TAB_TYPE.Filtered) {
            setEmptyText(getString(R.string.filters_disabled_empty_list));
        }
    }

    public void reloadListViewData()
    {
        setViewData();
        getLoaderManager().restartLoader(sSponsorCompanyListCursorLoaderID, null, this);
        getLoaderManager().restartLoader(sAllCompanyListCursorLoaderID, null, this);
    }

    public void applyFilter()
    {
        setViewData();
        // Destroy then recreate the loaders, so they will pull any changes
        getLoaderManager().destroyLoader(sSponsorCompanyListCursorLoaderID);
        getLoaderManager().destroyLoader(sAllCompanyListCursorLoaderID);
        getLoaderManager().initLoader(sSponsorCompanyListCursorLoaderID, null, this);
        getLoaderManager().initLoader(sAllCompanyListCursorLoaderID, null, this);
    }

    /*
    Get the first company id in the list to determine whether featured has to be an exception to filters
     */
    private String getFirstCompanyId(String[] finalSelectionArgs, String searchSelectionClause){
        String id = null;
        String[] projection = {
                "_id"};
        Cursor cursor = getActivity().getContentResolver().query(
                Server.Companies.CONTENT_URI,
                projection,
                searchSelectionClause,
                finalSelectionArgs,
                null
        );

        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getString(cursor.getColumnIndex("_id"));
            // A main list that holds only the featured sponsor would be empty once it is excluded.
            // This flag keeps the sponsor section visible in onLoadFinished anyway.
            if (cursor.getCount() ==1 && id.equals(CompanyParentFragment.getFeaturedSponsorID()))
                mShouldShowFeaturedEmployer = true;
            // If the featured sponsor appears later in the list, it is not counted.
           while (cursor.moveToNext()) {
               String compID = cursor.getString(cursor.getColumnIndex("_id"));
               if (compID.equals(CompanyParentFragment.getFeaturedSponsorID()) )
                   mListCount = -1;
           }
        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }



}
