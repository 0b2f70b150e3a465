package com.draravan.cfpapp.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * FragmentStatePagerAdapter that remembers the fragment instantiated for each live page, so the
 * host can reach the page's fragment with getRegisteredFragment (null once the page is destroyed).
 */
public abstract class SmartFragmentStatePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

    private final SparseArray<T> mRegisteredFragments = new SparseArray<>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment super returns is registered, whether newly made by getItem or already held
        // by the adapter, so both kinds can be looked up.
        T fragment = (T) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super destroys the page, so a lookup never returns a fragment that is
        // being torn down.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null for any position not instantiated yet or already destroyed; callers must check.
     */
    public T getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }
}
