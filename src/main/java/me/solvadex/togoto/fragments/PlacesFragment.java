/*
 * Builds the places screen under the main toolbar: two tabs, List and Map, kept in step with a
 * pager, and a button that opens the nearby places screen above it. The nearby screen goes on the
 * back stack, so Up or Back returns here, and onResume marks drawer item 0 again.
 */
package me.solvadex.togoto.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getbase.floatingactionbutton.FloatingActionButton;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;
import me.solvadex.togoto.views.PagerAdapter;

/**
 * The places screen: the List and Map tabs, and a button to add a place from the places nearby.
 */
public class PlacesFragment extends Fragment {

    /**
     * Fragments need a public constructor with no arguments so the system can create them again.
     */
    public PlacesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.places_fragment, container, false);

        ((MainActivity) getActivity()).showActionBarAndSetTitle(getString(R.string.places_title));

        // Two tabs are added here, and their count sets how many pages the adapter makes.
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_list));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_map));

        // The tabs live in the child fragment manager, so that ListFragment and MapFragment reach
        // R.id.container through getParentFragment().
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.places_pager);
        pager.setAdapter(new PagerAdapter(getChildFragmentManager(), tabLayout.getTabCount()));
        // The two listeners work in both directions: a swipe selects the tab, and a tab tap moves
        // the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.addNewPlaceButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's fragment manager and container, so the nearby screen replaces
                // this whole screen rather than a tab.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new NearbyPlacesFragment())
                        .addToBackStack("FROM_PLACES_TO_NEARBY").commit();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // In onResume, so the check also comes back when this screen returns from the back stack.
        super.onResume();
        ((MainActivity) getActivity()).setDrawerItemChecked(0);
    }
}
