/*
 * Shows the companies tab, which hosts the CompanyDashFragment in a child container, and picks a
 * "featured sponsor" each time the tab is selected. On selection, handleSelection queries the
 * Companies provider for one random active sponsor of the fair stored in shared preferences. It
 * saves that company ID in a static field, then posts UpdateFeaturedSponsorCompanyListEvent so
 * listeners can read the new ID through getFeaturedSponsorID. Because the field is static, every
 * instance and every reader shares one current value.
 */
package com.draravan.cfpapp.activities.company;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.activities.NavTabFragment;
import com.draravan.cfpapp.eventbusevents.UpdateFeaturedSponsorCompanyListEvent;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.Server;
import com.draravan.cfpapp.provider.TitleOverrides;

import org.greenrobot.eventbus.EventBus;

public class CompanyParentFragment extends NavTabFragment {

    /**
     * Uses the fully qualified class name so the key is unique, and returns it from
     * getBackstackName.
     */
    public static final String BACKSTACK_NAME = CompanyParentFragment.class.getName();

    private static final String TAG = "COMPANY_PARENT_FRAG";
    private static final String DEFAULT_TAB_NAME = "EMPLOYERS";

    /**
     * Static, so the chosen sponsor is shared by every instance and outlives any one of them.
     */
    private static String mFeaturedSponsorID;

    //Overrides ----------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_main_companies, container, false);
        // Lets this fragment add items to the options menu and receive menu callbacks.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance survives activity recreation, so the fragment object is not
        // rebuilt on configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Add the Newly Created Fragment to the Fragment Manager
        FragmentManager fm = this.getChildFragmentManager();
        // Adds the dashboard to companyFragmentContainer, using its class name as both tag and
        // back-stack entry name. executePendingTransactions then runs the commit at once instead
        // of on a later main-loop pass.
        FragmentTransaction ft = fm.beginTransaction();
        CompanyDashFragment companyDashFragment = new CompanyDashFragment();
        String backstackKey = companyDashFragment.getClass().getName();
        ft.add(R.id.companyFragmentContainer, companyDashFragment, backstackKey);
        ft.addToBackStack(backstackKey);
        ft.commit();
        fm.executePendingTransactions();
    }

    @Override
    public Drawable getIcon() {
        Drawable icon;

        // Before API 21 the framework cannot inflate vector drawables, so VectorDrawableCompat
        // loads the same resource. From API 21 on, the platform getDrawable handles it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            icon = VectorDrawableCompat.create(
                    getResources(), R.drawable.ic_business_header_grey_24dp, null);
        }
        else {
            icon = getResources().getDrawable(R.drawable.ic_business_header_grey_24dp);
        }

        return icon;
    }

    @Override
    public String getTabName() {
        // The tab label passes through TitleOverrides, so a configured override can replace the
        // default string resource.
        return TitleOverrides.getInstance().getTitle(R.string.dashboard_companies_button_text);
    }

    @Override
    public void logLocalyticsEvents() {
        // No op
    }

    @Override
    public void handleSelection() {
        // The ID is stored before the event is posted, so any subscriber that calls
        // getFeaturedSponsorID while handling it sees the new sponsor.
        mFeaturedSponsorID = getRandomFeaturedSponsorID();
        EventBus.getDefault().post(new UpdateFeaturedSponsorCompanyListEvent());
    }

    @Override
    public void updateTitleTextViews() {
    }

    @Override
    public void updateDrawablesColors() {
    }

    @Override
    public String getBackstackName() {
        return BACKSTACK_NAME;
    }

    //Helpers ------------------------------------------------------------------------------------------------------
    /*
 * Query a random active sponsor of the selected fair for use as the "Featured Sponsor" in CompanyDashFragment.
 * Returns "0" if there is none.
 */
    private String getRandomFeaturedSponsorID() {
        // Stays "0" when no row matches, which gives callers a value that matches no real company.
        String returnID = "0";
        SharedPreferences sp = getActivity().getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
        // Falls back to fair 0 when no fair has been saved.
        int currentFairID = sp.getInt("selectedFairID", 0);
        String[] projection = new String[] {
                "_id",
                "name",
        };
        // Flags are compared with the text "true", so they must be stored as strings rather than
        // integers.
        String sponsorsSelectionClause = "fair_id = ? AND is_active =  \"true\"  AND is_sponsor = \"true\"";
        String[] selectionArgs = new String[] { String.valueOf(currentFairID) };

        // The sort-order argument goes after ORDER BY, so the random function shuffles the matches
        // and "LIMIT 1" keeps at most one row.
        Cursor cursor = getActivity().getContentResolver().query(
                Server.Companies.CONTENT_URI,
                projection,
                sponsorsSelectionClause,
                selectionArgs,
                "RANDOM() LIMIT 1");

        // moveToFirst returns false for an empty result, so returnID keeps "0" and no analytics
        // event is logged.
        if (cursor.moveToFirst()) {
            returnID = cursor.getString(cursor.getColumnIndex("_id"));
            String featuredSponsorName = cursor.getString(cursor.getColumnIndex("name"));
            CFPLocalytics.logLocalyticsCompanyListSponsor(featuredSponsorName);
        }
        cursor.close();
        return returnID;
    }

    //Convenience --------------------------------------------------------------------------------------------------
    public static String getFeaturedSponsorID() {
        // Returns null until handleSelection or the setter has run at least once.
        return mFeaturedSponsorID;
    }
    public void setFeaturedSponsorID(String featuredSponsorID) {
        // An instance method that writes the static field, so it changes the value that all
        // instances and static readers see.
        mFeaturedSponsorID = featuredSponsorID;
    }
}
