/*
 * Shows places near the user in a grid, loaded in the background by AsyncNearbyPlacesLoader, and
 * lets the user pick one to prefill a new place or skip to a blank one. The progress view stays
 * visible until the loader's onPostExecute, which then fills the grid, shows the empty view, or on
 * a null result shows a toast and leaves the screen. Both routes to EditPlaceFragment pop this
 * screen's back stack entry before adding the editor, so going back from the editor skips this
 * grid.
 */
package me.solvadex.togoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.services.AsyncNearbyPlacesLoader;
import me.solvadex.togoto.services.Utils;
import me.solvadex.togoto.views.CustomGridAdapter;

/**
 * Fragment to display nearby places.
 */
public class NearbyPlacesFragment extends Fragment {

    private CustomGridAdapter adapter;
    /**
     * Starts as the list the adapter is built on and is replaced by the loaded list, so grid click
     * positions index the same order the adapter was filled in.
     */
    private ArrayList<Place> nearby_places = new ArrayList<>();
    private RelativeLayout empty;
    private RelativeLayout progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.nearby_fragment, container,
                false);

        // Set action bar title
        ((MainActivity) getActivity()).showActionBarAndSetTitle(getString(R.string.nearby_places_title));

        // Hide keyboard
        Utils.hideKeyboard(getActivity(), rootView);

        // Needed for onCreateOptionsMenu to be called, which supplies the skip action.
        setHasOptionsMenu(true);

        // Retrieving views
        GridView gv = (GridView) rootView.findViewById(R.id.grid);
        progress = (RelativeLayout) rootView.findViewById(R.id.progress);
        empty = (RelativeLayout) rootView.findViewById(R.id.empty);
        // Until the loader finishes only the progress view is shown.
        empty.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        adapter = new CustomGridAdapter(getActivity().getApplicationContext(), R.layout.nearby_item_fragment, nearby_places);

        gv.setAdapter(adapter);

        // If an item is clicked, edit the corresponding place as if it had just been created
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long id) {

                // Edit place
                Fragment editFragment = new EditPlaceFragment();
                Bundle args = new Bundle();
                // MODE_NEW_NEARBY tells the editor to start from the passed nearby place rather
                // than from an empty one.
                args.putInt("mode", EditPlaceFragment.MODE_NEW_NEARBY);

                // Pass place to the fragment
                args.putSerializable("place", nearby_places.get(position));
                editFragment.setArguments(args);

                // Pop current back stack state
                getFragmentManager().popBackStack();

                getFragmentManager().beginTransaction()
                        .replace(R.id.container, editFragment)
                        .addToBackStack("FROM_NEARBYPLACES_TO_NEW").commit();
            }
        });

        // Load nearby places
        AsyncNearbyPlacesLoader loader = new AsyncNearbyPlacesLoader(((MainActivity) getActivity()).getApiClient(), getActivity(), adapter) {

            @Override
            protected void onPostExecute(List<Place> data) {
                // A screen left while loading has nothing to show the result on.
                if (!isAdded()) return;

                progress.setVisibility(View.GONE);

                if (data != null) {
                    if (data.size() > 0) {
                        empty.setVisibility(View.GONE);
                        // Assumes the loader returns an ArrayList; any other List implementation
                        // would fail this cast.
                        nearby_places = (ArrayList<Place>) data;
                        adapter.clear();
                        adapter.addAll(data);
                        adapter.notifyDataSetChanged();
                    } else {
                        empty.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null result marks a failed load, reported with a short toast before the
                    // fragment is removed.
                    Utils.showToast(getActivity(), rootView, getString(R.string.toast_error_nearby_places), Toast.LENGTH_SHORT);

                    // Discard current fragment
                    getFragmentManager().popBackStack();
                }
            }


        };
        // Starts loading; the view is returned at once with the progress view showing.
        loader.execute();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // No drawer item is currently checked
        ((MainActivity) getActivity()).setDrawerItemChecked(-1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, leaving only this
        // screen's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_nearby, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_skip:

                // Launch EditPlaceFragment in MODE_NEW, without a place
                Fragment editFragment = new EditPlaceFragment();
                Bundle args = new Bundle();
                args.putInt("mode", EditPlaceFragment.MODE_NEW);
                editFragment.setArguments(args);

                // Popping this screen first means the editor takes its place on the back stack
                // instead of sitting above it.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, editFragment)
                        .addToBackStack("FROM_NEARBYPLACES_TO_NEW").commit();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
