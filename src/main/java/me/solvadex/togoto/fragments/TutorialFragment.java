package me.solvadex.togoto.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.relex.circleindicator.CircleIndicator;
import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;

/**
 * Shows the tutorial as a paged sequence of NUM_PAGES steps. Both buttons mark it done and replace
 * it with the places list.
 */
public class TutorialFragment extends Fragment {

    /**
     * The number of tutorial steps
     */
    private static final int NUM_PAGES = 7;

    /**
     * ViewPager
     */
    private ViewPager mPager;

    public TutorialFragment() {
    }

    /**
     * Initialize all the view elements. Add OnClickListeners to the Buttons.
     * Instantiate ViewPager and its adapter.
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return the View object
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);
        setHasOptionsMenu(true);

        // Hide the ActionBar
        final MainActivity parentActivity = (MainActivity) getActivity();
        parentActivity.hideActionBar(R.color.accentDark);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Each page is built on demand by ScreenSlidePagerAdapter from resources named after its
        // position. The pages are this fragment's children, so they go and come back with it.
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        ((CircleIndicator) rootView.findViewById(R.id.indicator)).setViewPager(mPager);

        final Button gotit = (Button) rootView.findViewById(R.id.gotit);
        gotit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages run from 0 to NUM_PAGES - 1, so pages 0 to 5 move forward and page 6
                // finishes the tutorial.
                if (mPager.getCurrentItem() < NUM_PAGES - 1) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                } else {
                    // preferences
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // apply() writes the flag asynchronously; the key must match wherever
                    // "tutorial_done" is read.
                    prefs.edit().putBoolean("tutorial_done", true).apply();

                    // Navigate to the PlacesFragment
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Added to the back stack, so Back from the places list returns to the
                    // tutorial.
                    transaction.replace(R.id.container, new PlacesFragment())
                            .addToBackStack("FROM_TUTORIAL_TO_PLACES")
                            .commit();
                }
            }
        });

        final Button skip = (Button) rootView.findViewById(R.id.skipit);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // preferences
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Skipping sets the same flag as finishing, so both paths count as completed.
                prefs.edit().putBoolean("tutorial_done", true).apply();

                // navigate to PlacesFragment
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new PlacesFragment())
                        .addToBackStack("FROM_TUTORIAL_TO_PLACES")
                        .commit();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setDrawerItemChecked(-1);
    }

    /**
     * Override base method to clear the options menu
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A simple pager adapter that represents NUM_PAGES TutorialStepPageFragment objects
     * in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Needs the string resources title_step_N and text_step_N for every position 0 to
            // NUM_PAGES - 1. getIdentifier returns 0 for a missing name, and getString(0) then
            // throws Resources.NotFoundException.
            int step_title = getResources().getIdentifier("title_step_" + position, "string", getActivity().getPackageName());
            int step_text = getResources().getIdentifier("text_step_" + position, "string", getActivity().getPackageName());
            int step_image = getResources().getIdentifier("image_step_" + position, "drawable", getActivity().getPackageName());
            return TutorialStepPageFragment.create(getString(step_title), getString(step_text), step_image);
        }

        @Override
        public int getCount() {
            // Changing this count requires matching title_step, text_step and image_step resources
            // for each new position.
            return NUM_PAGES;
        }
    }
}
