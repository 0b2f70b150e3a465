/*
 * Shows the selected fair's filter categories as scrollable tabs in a full-screen dialog, each
 * backed by a CompanyFilterFragment. getFilters queries the Fields provider for active, filterable
 * fields and keeps only those for which hasActiveFilters finds an active Filters row. For each
 * kept field it records a tab index to field_name entry, registers the title/field pair with
 * ServerPathGen, and collects the tab titles into the static CONTENT array that the static pager
 * adapter reads. CONTENT must therefore be filled in onViewCreated before the adapter is attached.
 * onPause stores the current tab's field name in shared preferences, and onResume selects that tab
 * again by looking the name up in the map.
 */
package com.draravan.cfpapp.activities.company;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.MainNavigationActivity;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.ServerPathGen;

import java.util.ArrayList;

public class FiltersDialogFragment extends DialogFragment {

    private static final String TAG = "FILTERS_DIALOG_FRAGMENT";
    /**
     * Static because the static FiltersPagerAdapter reads it.
     */
    private static String[] CONTENT;

    /**
     * Maps tab positions 0..n-1 to field_name in the same order as CONTENT, so entry i and
     * CONTENT[i] describe the same field.
     */
    private SparseArray<String> mTabsToFilterFieldNamesMap;
    ViewPager mViewPager;
    FiltersPagerAdapter mFiltersPagerAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filters_dialog, container, false);
    }

    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int actionbarColor = ColorOverrides.getInstance().getColor(R.color.actionbar_background_color);
        int actionbarTextColor = ColorOverrides.getInstance().getColor(R.color.actionbar_text_color);

        // The map is recreated before getFilters refills it, so an earlier view's entries never
        // mix with the new ones.
        mTabsToFilterFieldNamesMap = new SparseArray<>();
        CONTENT = getFilters();

        // setup custom toolbar
        final Toolbar toolbar = (Toolbar) getView().findViewById(R.id.companyFiltersToolbar);
        toolbar.setTitle("Filters");
        toolbar.setTitleTextColor(actionbarTextColor);
        toolbar.setBackgroundColor(actionbarColor);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        // MULTIPLY tints the white clear icon toward the toolbar text colour.
        toolbar.getNavigationIcon().setColorFilter(actionbarTextColor, PorterDuff.Mode.MULTIPLY);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ((MainNavigationActivity) getActivity()).resumeLocalytics();
            }
        });

        mFiltersPagerAdapter = new FiltersPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        // Setting the offscreen limit to the tab count keeps every filter page alive while the
        // user swipes, so no page is torn down and rebuilt.
        mViewPager.setOffscreenPageLimit(CONTENT.length);
        mViewPager.setAdapter(mFiltersPagerAdapter);
        final TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.filter_tabs);

        // With no filterable fields, the tab strip is hidden and the "no filters" text stays
        // visible.
        if (CONTENT.length > 0) {
            tabLayout.setupWithViewPager(mViewPager);
            tabLayout.setBackgroundColor(actionbarColor);
            tabLayout.setTabTextColors(actionbarTextColor, actionbarTextColor);
            tabLayout.setSelectedTabIndicatorColor(actionbarTextColor);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            TextView noFiltersEmptyTextView = (TextView) view.findViewById(R.id.noFiltersEmptyTextView);
            noFiltersEmptyTextView.setVisibility(View.GONE);
        }
        else {
            tabLayout.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog's own title bar is removed because the layout's toolbar supplies the title
        // and close button.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            // Treats the Up/home item as a back press and reports the event as handled.
            case android.R.id.home:
                getActivity().onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    public void onPause() {
        super.onPause();
        // Saving on pause means the next onResume, even in a new dialog, can reopen on the same
        // filter tab.
        saveFilterFieldName();
    }

    /**
     * Get filters for this fair from the local database
     * @return the tab titles of the filterable fields that have active filters
     */
    protected String[] getFilters() {

        ArrayList<String> filters = new ArrayList<>();
        // Clears the shared filter table first, so repeated calls do not add duplicate title/field
        // pairs.
        ServerPathGen.clearFilterTable();

        String[] fieldsProjection = {
                "filters_segment_title",
                "field_name",
                "display_name"
        };

        String fieldsSelectionClause = "fair_id = ? AND is_active = ? AND is_filterable = ?";
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        int currentFairID = sp.getInt("selectedFairID", 0);
        String[] fieldsSelectionArgs = { String.valueOf(currentFairID), "true", "true" };

        Cursor fieldsCursor = getActivity().getContentResolver().query(
                Server.Fields.CONTENT_URI,
                fieldsProjection,
                fieldsSelectionClause,
                fieldsSelectionArgs,
                null
        );

        int filterCount = 0;
        // The loop is driven by getCount, so with zero rows moveToFirst fails harmlessly and the
        // body never runs.
        fieldsCursor.moveToFirst();
        for (int i = 0; i < fieldsCursor.getCount(); i++) {

            if (hasActiveFilters(fieldsCursor)) {
                int colIndex = fieldsCursor.getColumnIndex("field_name");
                String filterFieldName = fieldsCursor.getString(colIndex);

                // filterCount only advances for kept fields, so indices stay contiguous. For
                // example, if fields A (no active filters), B and C are returned, B maps to 0 and
                // C to 1.
                mTabsToFilterFieldNamesMap.put(filterCount++, filterFieldName);

                colIndex = fieldsCursor.getColumnIndex("filters_segment_title");
                String filterDisplayName = fieldsCursor.getString(colIndex);

                // Uses display_name as the tab title when the segment title is null or empty.
                if (filterDisplayName == null || filterDisplayName.isEmpty()) {
                    colIndex = fieldsCursor.getColumnIndex("display_name");
                    filterDisplayName = fieldsCursor.getString(colIndex);
                }

                filters.add(filterDisplayName);
                ServerPathGen.addFilter(filterDisplayName, filterFieldName);
            }

            fieldsCursor.moveToNext();
        }
        fieldsCursor.close();

        // Titles come back in cursor order, which matches the map indices assigned above.
        return filters.toArray(new String[filters.size()]);
    }

    public static class FiltersPagerAdapter extends FragmentPagerAdapter {
        public FiltersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Because position is always below getCount, the modulo leaves it unchanged (for
            // example 2 % 3 = 2).
            return CompanyFilterFragment.newInstance(position, CONTENT[position % CONTENT.length]);
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are shown in upper case without changing the stored CONTENT strings.
            return CONTENT[position % CONTENT.length].toUpperCase();
        }
    }

    /**
     * Reads field_name from the row the caller's cursor is currently on, and runs one Filters
     * query per field. It returns true only when at least one active filter exists for this fair
     * and field; it returns false for a null field cursor or a null result.
     */
    private boolean hasActiveFilters(Cursor fieldCursor) {
        boolean hasFilters = false;

        if (fieldCursor != null) {
            SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
            int currentFairID = sp.getInt("selectedFairID", 0);
            int fieldNameIndex = fieldCursor.getColumnIndex("field_name");
            String fieldName = fieldCursor.getString(fieldNameIndex);

            Uri uri = Server.Filters.CONTENT_URI;
            String[] projection = {
                    "_id",
            };
            String selectionClause = "is_active = ? AND fair_id = ? AND field_name = ?";
            String[] selectionArgs = {"true", String.valueOf(currentFairID), fieldName};

            Cursor filtersCursor = getActivity().getContentResolver().query(
                    uri,
                    projection,
                    selectionClause,
                    selectionArgs,
                    null
            );

            hasFilters = (filtersCursor != null && filtersCursor.getCount() > 0);

            if (filtersCursor != null) {
                filtersCursor.close();
            }
        }

        return hasFilters;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();

        // Resizes here because the dialog window exists by onResume; MATCH_PARENT on both sides
        // makes the dialog fill the screen.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);

        logLocalyticsEvents();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // The empty default matches no field name, so the lookup returns -1 and the pager keeps
        // its current page.
        String savedFilterFieldName = sharedPreferences.getString("companyFiltersSavedFilterFieldName", "");

        int selectedTabIndex = getSavedFilterFieldTabPosition(savedFilterFieldName);
        if (selectedTabIndex >= 0) {
            mViewPager.setCurrentItem(selectedTabIndex);
        }
    }

    private int getSavedFilterFieldTabPosition(String savedFilterFieldName) {
        int savedIndex = -1;

        for (int i = 0; i < mTabsToFilterFieldNamesMap.size(); i++) {
            // The map keys are contiguous from 0, so get(i) finds an entry for every i below
            // size().
            if (mTabsToFilterFieldNamesMap.get(i).equals(savedFilterFieldName)) {
                savedIndex = i;
                break;
            }
        }

        return savedIndex;
    }

    private void saveFilterFieldName() {
        // With no tabs the map has no entry 0, so get returns null, and putString with null
        // removes the stored key.
        int selectedTabIndex = mViewPager.getCurrentItem();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(
                "companyFiltersSavedFilterFieldName", mTabsToFilterFieldNamesMap.get(selectedTabIndex));
        // commit writes to disk synchronously, so the value is saved before the pause completes.
        editor.commit();
    }

    private void logLocalyticsEvents() {
        // Runs on every resume, so each return to the dialog is logged as a new filters screen
        // view.
        CFPLocalytics.logLocalyticsScreenViewed(CFPLocalytics.FILTERS_LIST, false);
    }
}
