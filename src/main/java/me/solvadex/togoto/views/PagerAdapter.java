/*
 * Supplies the pages of a tabbed pager: position 0 gives the list fragment and 1 the map fragment,
 * both created once and handed back on every call. The page count is whatever the caller passes
 * in; any position other than 0 or 1 yields null.
 */
package me.solvadex.togoto.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import me.solvadex.togoto.fragments.ListFragment;
import me.solvadex.togoto.fragments.MapFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {
	private final int mNumOfTabs;
    private final ListFragment mListFragment;
    private final MapFragment mMapFragment;

	public PagerAdapter(FragmentManager fm, int NumOfTabs) {
		super(fm);
		this.mNumOfTabs = NumOfTabs;

        // Built eagerly, so repeated getItem calls return the same two instances.
        mListFragment = new ListFragment();
        mMapFragment = new MapFragment();
	}

	@Override
	public Fragment getItem(int position) {
        Fragment f;
		switch (position) {
            case 0:
                f = mListFragment;
                break;
            case 1:
                f = mMapFragment;
                break;
            default:
                f = null;
		}
		return f;
	}

	@Override
	public int getCount() {
		return mNumOfTabs;
	}
}
