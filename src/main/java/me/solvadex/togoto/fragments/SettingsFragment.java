package me.solvadex.togoto.fragments;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.Menu;
import android.view.MenuInflater;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;

/**
 * The filter, radius and advanced search settings that the list, the map and the search read.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.preferences);
        ((MainActivity) getActivity()).showActionBarAndSetTitle(getString(R.string.settings_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setDrawerItemChecked(2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search belongs to the places screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
