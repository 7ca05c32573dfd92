package me.solvadex.togoto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;
import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.services.Utils;

/**
 * Fragment to display the list of places.
 */
public class ListFragment extends Fragment {

    /**
     * Holds the unfiltered set loaded for the current preference filter. The adapter gets its own
     * copy, so adapter.clear() in filterByDistance leaves this list intact for the next rebuild.
     */
    private ArrayList<Place> places;
    private SharedPreferences prefs;
    private CustomPlacesList adapter;
    private ListView placesList;
    private LinearLayout placeholder;
    private LinearLayout empty;
    /**
     * Kept so that a later successful location fix can cancel the "waiting for location" toast.
     */
    private Toast locationToast;

    // Broadcast receiver to get notified when location is updated
    private BroadcastReceiver locationReceiver;

    // Broadcast receiver to get notified when text filter is updated
    private BroadcastReceiver textReceiver;

    // The current text filter
    private String filterText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.list_fragment, container, false);

        // Initialize database handler
        final DatabaseHandler db = new DatabaseHandler(
                getActivity().getApplicationContext());

        // Retrieve user preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Any value other than the two named cases falls back to all places. The value also
        // decides below whether an empty result shows the placeholder or the empty view.
        String filter = prefs.getString("pref_filters_filter", "showing_all");

        // Retrieve places from database
        switch (filter) {
            case "showing_not_been_to":
                places = db.getUnvisitedPlaces();
                break;
            case "showing_been_to":
                places = db.getVisitedPlaces();
                break;
            default:
                places = db.getAllPlaces(null);
                break;
        }

        // Display places in list
        adapter = new CustomPlacesList(getActivity(), R.layout.places_list_item, new ArrayList<>(places));
        placesList = (ListView) rootView.findViewById(R.id.placesList);
        placeholder = (LinearLayout) rootView.findViewById(R.id.list_placeholder);
        empty = (LinearLayout) rootView.findViewById(R.id.list_empty);

        placesList.setAdapter(adapter);

        // Show place details on item click
        placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                                    long id) {

                // Launch ViewPlaceFragment
                Fragment viewFragment = new ViewPlaceFragment();
                Bundle args = new Bundle();
                // Read from the adapter, not from places, because position indexes the sorted,
                // radius-filtered and text-filtered adapter contents.
                args.putSerializable("place", adapter.getItem(position));
                viewFragment.setArguments(args);

                // Goes through the parent's fragment manager so R.id.container is the parent's
                // container. The back stack entry lets Back return to the list.
                getParentFragment().getFragmentManager().beginTransaction()
                        .replace(R.id.container, viewFragment)
                        .addToBackStack("FROM_LIST_TO_VIEW").commit();
            }
        });

        // Get distances to places
        filterByDistance();

        // Update filter bar
        updateFilterBar(rootView);

        // Show an appropriate message if no place is displayed
        if ((places.size() == 0) && filter.equals("showing_all")) {
            // This runs after filterByDistance and overrides the visibility it set, except when
            // places exist but none lies within the radius. Nothing matched with "showing_all"
            // means nothing is stored, so the placeholder with the add button is shown.
            placesList.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else if (places.size() == 0) {
            // The preference filter matched nothing, so the empty view with the settings shortcut
            // is shown.
            placesList.setVisibility(View.GONE);
            placeholder.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else if (adapter.getCount() != 0) {
            placesList.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
        }

        // Add new place to the database from empty list
        final Button button = (Button) rootView.findViewById(R.id.new_place);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Edit place
                Fragment editFragment = new EditPlaceFragment();
                Bundle args = new Bundle();
                args.putInt("mode", EditPlaceFragment.MODE_NEW);
                editFragment.setArguments(args);

                getParentFragment().getFragmentManager().beginTransaction()
                        .replace(R.id.container, editFragment)
                        .addToBackStack("FROM_LIST_TO_NEW").commit();
            }
        });

        // Shortcut to change settings from empty list with given filter
        final Button change_settings = (Button) rootView.findViewById(R.id.change_settings);
        change_settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Open settings
                Fragment settingsFragment = new SettingsFragment();

                getParentFragment().getFragmentManager().beginTransaction()
                        .replace(R.id.container, settingsFragment)
                        .addToBackStack("FROM_LIST_TO_SETTINGS").commit();
            }
        });

        return rootView;
    }

    /**
     * Filters the list by text.
     *
     * @param s The query string.
     */
    private void filterByText(String s) {
        // Remembered so filterByDistance can reapply it after repopulating the adapter, and so
        // location broadcasts are ignored while it is non-empty.
        filterText = s;
        adapter.getFilter().filter(s);
    }

    /**
     * Filters the list by distance.
     */
    private void filterByDistance() {

        // Rebuilds the adapter from places. With a location fix it keeps only places within the
        // radius. Otherwise it keeps all places.
        ArrayList<Place> filtered_places = new ArrayList<>();
        adapter.clear();

        // The radius preference is parsed as an int and compared directly with Utils.haversine's
        // result, so both must use the same unit. A non-numeric value makes parseInt throw.
        if (((MainActivity) getActivity()).getCurrentLocationStatus()) {

            // Use location information if available

            int radius = Integer.parseInt(prefs.getString(
                    "pref_filters_radius", "250"));

            // Retrieve current position and compute distances
            LatLng current = ((MainActivity) getActivity()).getCurrentLatLng();

            // Location being enabled does not guarantee a fix yet. A null position falls back to
            // showing every place.
            if (current != null) {

                for (int i = 0; i < places.size(); i++) {

                    // Compute the distance using Haversine formula
                    double distance = Utils.haversine(current.latitude,
                            current.longitude, places.get(i).getCoordinates().latitude, places.get(i)
                                    .getCoordinates().longitude);

                    // This is a strict comparison, so a place exactly at the radius is excluded.
                    // The stored distance is truncated, for example 249.9 becomes 249.
                    if (distance < radius) {
                        places.get(i).setDistance((int) distance);
                        filtered_places.add(places.get(i));
                    }
                }

                // Hide any existing toast
                if (locationToast != null) {
                    locationToast.cancel();
                }

            } else {
                // Current location is unavailable, display an error
                locationToast = Utils.showToast(getActivity(), getView(),
                        getString(R.string.toast_waiting_location), Toast.LENGTH_LONG);

                // Display all places
                filtered_places.addAll(places);
            }
        } else {
            // Display all places when location is not enabled
            filtered_places.addAll(places);
        }

        // Show the list, the placeholder or the empty view depending on the places to display
        if ((filtered_places.size() == 0) && (places.size() != 0)) {
            // Places exist, but none lies within the radius.
            placesList.setVisibility(View.GONE);
            placeholder.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else if ((filtered_places.size() == 0) && places.size() == 0) {
            // No places are loaded at all.
            placesList.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        } else {
            placesList.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
        }

        // Sort places by distance
        Collections.sort(filtered_places, new Comparator<Place>() {
            public int compare(Place p1, Place p2) {
                // Sorts ascending by distance. Without a fix, each Place keeps whatever distance
                // was last set on it.
                return p1.getDistance() - p2.getDistance();
            }
        });

        // Added after sorting so the adapter keeps the sorted order. Re-running the text filter
        // afterwards keeps an active search applied to the new contents.
        adapter.addAll(filtered_places);

        // Update filter
        adapter.getFilter().filter(filterText);

        if (adapter != null) {

            // Redisplay the places
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Updates the filter bar description.
     */
    private void updateFilterBar(View view) {

        // The label text comes from string resources named after the filter preference value. With
        // location, the resource is a format string taking the radius label. Without location, the
        // "_no_distance" variant takes no argument.
        TextView filters = (TextView) view.findViewById(R.id.filtersLabel);
        TextView locationStatus = (TextView) view.findViewById(R.id.locationStatusText);

        if (((MainActivity) getActivity()).getCurrentLocationStatus()) {

            // Retrieve arrays to resolve names from values
            String[] values = getResources().getStringArray(
                    R.array.pref_filters_radius_entries_values);
            String[] labels = getResources().getStringArray(
                    R.array.pref_filters_radius_entries);

            String identifier = prefs.getString("pref_filters_filter", "showing_all");
            String radius = prefs.getString("pref_filters_radius", "250");

            // Retrieve the named value from its radius enum key
            for (int i = 0; i < values.length; i++) {
                // The stored radius is an entry value and is swapped for its display label from
                // the parallel array. If no value matches, the raw stored string is shown.
                if (values[i].equals(radius)) {
                    radius = labels[i];
                    break;
                }
            }

            // getIdentifier returns 0 when no resource has that name, and getString(0) then throws
            // Resources.NotFoundException.
            int resId = getResources().getIdentifier(identifier, "string",
                    getActivity().getPackageName());
            filters.setText(String.format(getString(resId), radius));

            // Hide location status
            locationStatus.setVisibility(View.INVISIBLE);
        } else {
            String identifier = prefs.getString("pref_filters_filter", "showing_all") + "_no_distance";

            int resId = getResources().getIdentifier(identifier, "string",
                    getActivity().getPackageName());
            filters.setText(getString(resId));

            locationStatus.setText(R.string.location_unavailable);
            locationStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {

        // Clears any search left from before, so the list starts unsearched and location updates
        // are applied again.
        filterByText("");
        super.onResume();

        // Register a location listener to keep places distance updated
        locationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The label is refreshed on every update because the location status can change
                // between broadcasts.
                updateFilterBar(getView());

                // Do not interfere with search
                if (filterText.equals("")) {
                    filterByDistance();
                }
            }
        };
        // A fresh receiver is created on each resume and the same instance is unregistered in
        // onPause. Only the visible fragment reacts.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(locationReceiver,
                        new IntentFilter(
                                "me.solvadex.togoto.services.LocationUpdated.BROADCAST"));

        // Filter the list by the search string
        textReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String query = intent.getStringExtra("query");
                filterByText(query);
            }
        };
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(textReceiver,
                        new IntentFilter(
                                "me.solvadex.togoto.services.TextFilterUpdated.BROADCAST"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                locationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                textReceiver);
    }
}
