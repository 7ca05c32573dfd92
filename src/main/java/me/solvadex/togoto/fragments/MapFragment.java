/*
 * Shows stored places as markers on a map view, chosen by the saved "pref_filters_filter"
 * preference, and opens a place's details when its info window is clicked. retrievePlaces loads
 * the places, clears the map and the marker-to-index map, then adds one marker per place and
 * records its index, so the info window adapter and the click listener can find the place in
 * places. Camera target and zoom are saved to the "togoto_map_state" preferences on pause and
 * destroy and restored on create and resume, with the mean place position as the fallback target.
 * Receivers registered in onResume reload the places when a location response arrives and, until
 * it has happened once, centre the camera on the first location update.
 */
package me.solvadex.togoto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;
import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.services.Utils;

/**
 * Fragment to display the map of places.
 */
public class MapFragment extends Fragment {

    /**
     * Zoom used when centring on the current location, and the fallback zoom in restoreMapState
     * when none has been saved.
     */
    private static final int DEFAULT_ZOOM = 16;
    private ArrayList<Place> places;
    /**
     * Fallback camera target for restoreMapState when no position is saved; retrievePlaces
     * replaces both values with the mean of the loaded places' coordinates.
     */
    private float default_lat = 48.8567f;
    private float default_lon = 2.3508f;
    private MapView mapView;
    private GoogleMap map;
    private DatabaseHandler db;
    private SharedPreferences prefs;

    // Maps each marker to the index of its place
    private HashMap<Marker, Integer> placeMarkerMap;
    /**
     * Becomes true only after the one-shot location receiver has centred the camera; until then
     * every onResume registers that receiver again.
     */
    private boolean firstLocationListenerRegistered = false;
    private BroadcastReceiver locationReceiver;
    /**
     * Registered on each resume and unregistered on each pause, so at most one instance listens at
     * a time.
     */
    private BroadcastReceiver lateUpdateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.map_fragment, container,
                false);

        Utils.hideKeyboard(getActivity(), rootView);

        db = new DatabaseHandler(getActivity().getApplicationContext());

        // Retrieve user preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Maps each marker to the index of its place
        placeMarkerMap = new HashMap<>();

        // Configure map view
        mapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs its host's lifecycle calls forwarded, starting with onCreate and the saved
        // state, before its map is used.
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        // The my-location layer requires location permission, so it is switched on only when the
        // activity reports the permission granted.
        if (((MainActivity) getActivity()).isLocationPermissionGranted()) {
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMyLocationEnabled(true);
        }
        map.setTrafficEnabled(false);

        // Returning null from getInfoWindow keeps the default window frame, and the map then asks
        // getInfoContents for the inner view.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                View v = inflater.inflate(R.layout.map_infowindow, null);

                // Display title
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setText(marker.getTitle());

                // Display address
                TextView address = (TextView) v.findViewById(R.id.snippet);
                address.setText(marker.getSnippet());

                // Display tags
                Integer i = placeMarkerMap.get(marker);
                TextView tagsAsText = (TextView) v.findViewById(R.id.tagsAsText);

                String tagsAsTextString = "";
                // Each tag adds a ", " prefix; for tags "food" and "park" this builds ", food,
                // park", and substring(2) below cuts it to "food, park".
                for (Tag tag : places.get(i).getTags()) {
                    tagsAsTextString += ", " + tag.getName();
                }

                if (!tagsAsTextString.equals("")) {
                    tagsAsTextString = tagsAsTextString.substring(2);
                    tagsAsText.setText(tagsAsTextString);
                    tagsAsText.setVisibility(View.VISIBLE);
                    tagsAsText.setTypeface(null, Typeface.NORMAL);
                } else {
                    tagsAsText.setText(getString(R.string.tags_none));
                    tagsAsText.setTypeface(null, Typeface.ITALIC);
                }

                return v;
            }
        });

        // Center the camera on the current location
        if (((MainActivity) getActivity()).getCurrentLatLng() != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(
                            ((MainActivity) getActivity()).getCurrentLatLng(),
                            DEFAULT_ZOOM);
            map.moveCamera(cameraUpdate);
        }

        // Retrieving places and setting markers
        retrievePlaces();
        // A failure to initialise is only printed; the view is still returned.
        try {
            MapsInitializer.initialize(this.getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after retrievePlaces so that, when nothing is saved, the fallback target is the
        // mean place position computed there.
        restoreMapState();

        // Handle click on place in the map
        map.setOnInfoWindowClickListener(
                new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(final Marker marker) {

                        // Show place details
                        Fragment viewFragment = new ViewPlaceFragment();
                        Bundle args = new Bundle();

                        // Pass the place matching the clicked marker
                        Integer i = placeMarkerMap.get(marker);
                        args.putSerializable("place", places.get(i));
                        viewFragment.setArguments(args);

                        getParentFragment().getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, viewFragment)
                                .addToBackStack("FROM_MAP_TO_VIEW").commit();
                    }
                });

        // Load filter names
        TextView filters = (TextView) rootView.findViewById(R.id.filtersLabel);

        // The map shows no distances, so the label always uses the "_no_distance" variant: filter
        // "showing_been_to" looks up the string resource "showing_been_to_no_distance".
        int resId = getResources().getIdentifier(prefs.getString("pref_filters_filter", "showing_all") + "_no_distance",
                "string", getActivity().getPackageName());
        filters.setText(getString(resId));

        return rootView;
    }

    /**
     * Retrieves the list of places and puts them onto the map.
     */
    private void retrievePlaces() {

        // Create empty array list of markers
        ArrayList<Marker> markers = new ArrayList<Marker>();
        // "showing_all" and any unrecognised value both load every place.
        String filter = prefs.getString("pref_filters_filter", "showing_all");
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

        //Clean map before reloading places
        map.clear();

        //Cleaning hashmap
        placeMarkerMap.clear();

        // Marker icon
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin);

        // Running sums of the place coordinates, averaged below to form the fallback camera
        // target.
        float sum_lat = 0;
        float sum_lon = 0;

        // Add markers and place each name and misc information
        for (int i = 0; i < places.size(); i++) {
            Marker m = map.addMarker(new MarkerOptions()
                    .position(places.get(i).getCoordinates())
                    .title(places.get(i).getTitle())
                    .icon(icon)
                    .snippet(places.get(i).getAddress()));
            // Marker i belongs to place i, which is what the index stored in placeMarkerMap relies
            // on.
            markers.add(i, m);
            // Map marker to place index
            placeMarkerMap.put(markers.get(i), i);

            //Set default LON LAT to mean of places position
            sum_lat += places.get(i).getCoordinates().latitude;
            sum_lon += places.get(i).getCoordinates().longitude;
        }

        // Skipped for an empty list to avoid dividing by zero; the previous defaults stay. Two
        // places at latitudes 10 and 20 give default_lat 15.
        if (places.size() != 0) {
            default_lat = sum_lat / places.size();
            default_lon = sum_lon / places.size();
        }

        mapView.invalidate();
    }

    @Override
    public void onResume() {
        Utils.hideKeyboard(getActivity(), getView());
        // Switched back on here because onPause switches the my-location layer off.
        if (((MainActivity) getActivity()).isLocationPermissionGranted()) {
            map.setMyLocationEnabled(true);
        }

        super.onResume();

        // Restored before mapView.onResume so the map resumes at the saved camera position.
        restoreMapState();

        mapView.onResume();

        // Register a broadcast receiver to detect when the location has been fully fetched and places retrieval should be retried
        IntentFilter filter = new IntentFilter("me.solvadex.togoto.services.FetchLocationIntentService.PROCESS_RESPONSE");

        // Reloads the places and markers each time a location-fetch response is broadcast while
        // the fragment is resumed.
        lateUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                retrievePlaces();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(lateUpdateReceiver, filter);

        if (!firstLocationListenerRegistered) {
            // We need to register a broadcast listener on Location update
            locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Center the camera on the first known location
                    CameraUpdate cameraUpdate = CameraUpdateFactory
                            .newLatLngZoom(
                                    ((MainActivity) getActivity()).getCurrentLatLng(),
                                    DEFAULT_ZOOM);
                    map.moveCamera(cameraUpdate);

                    // The receiver removes itself after centring once, and the flag stops later
                    // resumes from registering it again.
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
                    firstLocationListenerRegistered = true;
                }
            };
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver,
                    new IntentFilter("me.solvadex.togoto.services.LocationUpdated.BROADCAST"));
        }
    }

    @Override
    public void onDestroy() {
        // The my-location layer is switched off only when the permission is held, matching how it
        // was enabled.
        if (((MainActivity) getActivity()).isLocationPermissionGranted()) {
            map.setMyLocationEnabled(false);
        }
        super.onDestroy();
        // Saves the camera a second time so the position at destruction is kept even without a
        // preceding pause.
        saveMapState();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        if (((MainActivity) getActivity()).isLocationPermissionGranted()) {
            map.setMyLocationEnabled(false);
        }
        super.onPause();
        mapView.onPause();
        saveMapState();
        // Receivers must be removed here because onResume creates and registers new instances each
        // time.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(lateUpdateReceiver);
        // Until the first fix has centred the camera, the next resume registers it again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    private void saveMapState() {
        CameraPosition mMyCam = map.getCameraPosition();

        // SharedPreferences stores floats, so the double coordinates are narrowed and lose some
        // precision.
        float longitude = (float) mMyCam.target.longitude;
        float latitude = (float) mMyCam.target.latitude;
        float zoom = mMyCam.zoom;

        // Same private preferences file that restoreMapState reads.
        SharedPreferences settings = getActivity().getSharedPreferences("togoto_map_state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("longitude", longitude);
        editor.putFloat("latitude", latitude);
        editor.putFloat("zoom", zoom);
        editor.apply();
    }

    private void restoreMapState() {
        SharedPreferences settings = getActivity().getSharedPreferences("togoto_map_state", Context.MODE_PRIVATE);
        // Each key falls back on its own: a missing position uses default_lat and default_lon, a
        // missing zoom uses DEFAULT_ZOOM.
        float longitude = settings.getFloat("longitude", default_lon);
        float latitude = settings.getFloat("latitude", default_lat);
        float zoom = settings.getFloat("zoom", DEFAULT_ZOOM);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude, longitude), zoom);
        map.moveCamera(cameraUpdate);
    }
}
