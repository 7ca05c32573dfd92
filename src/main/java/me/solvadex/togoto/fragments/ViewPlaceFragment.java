package me.solvadex.togoto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;
import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.services.FetchLocationIntentService;
import me.solvadex.togoto.services.Utils;

public class ViewPlaceFragment extends Fragment {

    private static final int DEFAULT_ZOOM = 16;

    private Place place;
    private MapView mapView;
    private GoogleMap map;

    private LinearLayout mapPlaceholder;

    private BroadcastReceiver lateUpdateReceiver;

    // Set arguments bundle to Place object
    @Override
    public void setArguments(Bundle args) {
        // The place comes only from the "place" entry of this bundle, which must hold a
        // serializable Place before onCreateView runs. super keeps the bundle, so a fragment
        // recreated from saved state gets it back here.
        super.setArguments(args);
        this.place = (Place) args.get("place");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate layout resource as rootview
        View rootView = inflater.inflate(R.layout.view_fragment, container, false);

        setHasOptionsMenu(true); // fragment has custom menu options

        // Gets the MapView from the XML layout and creates it
        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);

        // Initialises the map for this view within the app
        map = mapView.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(true); // location button
        map.getUiSettings().setMapToolbarEnabled(false); // disable open in maps, directions buttons
        // Casting to MainActivity means this fragment must be hosted by MainActivity; any other
        // host throws a ClassCastException here.
        if (((MainActivity) getActivity()).isLocationPermissionGranted()) map.setMyLocationEnabled(true); // if has permission

        // Set padding to overlap the toolbar
        map.setPadding(0, 160, 0, 0);

        // Add marker to place
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
        // The marker is added whatever the coordinates are; only the visibility check below
        // decides whether the map is shown.
        map.addMarker(new MarkerOptions().icon(icon).position(place.getCoordinates()).title(place.getTitle()));

        // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
        try {
            MapsInitializer.initialize(this.getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Placeholder shown instead of the map when there are no coordinates
        mapPlaceholder = (LinearLayout) rootView.findViewById(R.id.map_placeholder);

        // Hide map if not valid latlng
        if (place.getCoordinates().latitude != 0 && place.getCoordinates().longitude != 0) {
            // Updates the location and zoom of the MapView
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(place.getCoordinates(), DEFAULT_ZOOM);
            map.moveCamera(cameraUpdate);

            // Show map, hide placeholder
            mapView.setVisibility(View.VISIBLE);
            mapPlaceholder.setVisibility(View.GONE);
        }
        else {
            // Hide map, set placeholder
            mapView.setVisibility(View.GONE);
            mapPlaceholder.setVisibility(View.VISIBLE);
        }

        // Add custom action bar across map fragment with back button
        installCustomActionBar(rootView);

        // Get views
        TextView titleView = (TextView) rootView.findViewById(R.id.titleView);
        TextView addressView = (TextView) rootView.findViewById(R.id.addressView);
        TextView notesView = (TextView) rootView.findViewById(R.id.notesView);
        LinearLayout notesWrapper = (LinearLayout) rootView.findViewById(R.id.notesWrapper);
        TextView latlngView = (TextView) rootView.findViewById(R.id.latlngView);

        // Fill view with data
        titleView.setText(place.getTitle());
        // "\r\n" comes first in the alternation, so a CRLF becomes one ", " rather than two. For
        // example, "1 Main St\r\nLondon" becomes "1 Main St, London". The address must not be
        // null.
        addressView.setText(place.getAddress().replaceAll("(\r\n|\n)", ", ")); // entire address is in 1 line
        notesView.setText(place.getNotes());
        latlngView.setText(place.getCoordinates().toString());

        Button recheck_button = (Button) rootView.findViewById(R.id.check_button);
        recheck_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Alert dialog for user to confirm rechecking the address
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.recheck_place_confirmation_message)
                        .setTitle(R.string.recheck_place_confirmation_title)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                recheckAddress(v);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Hide if no notes are created
        if (place.getNotes().equals("")) notesWrapper.setVisibility(View.GONE);
        else notesWrapper.setVisibility(View.VISIBLE);

        // Get buttons
        Button maps_button = (Button) rootView.findViewById(R.id.maps_button);
        Button citymapper_button = (Button) rootView.findViewById(R.id.citymapper_button);

        // Button links directly to Google Maps app using coordinates and name
        maps_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utils.isMapsInstalled(getActivity())) {
                    // In "loc:lat,lng (title)" the text in parentheses labels the pin, e.g.
                    // q=loc:51.5,-0.12 (Home). The explicit class name targets the Google Maps
                    // app, so the intent starts only after the install check passes.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?q=loc:"
                                    + place.getLatitude() + "," + place.getLongitude()
                                    + " (" + Uri.encode(place.getTitle()) + ")"));
                    intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
                else {
                    Utils.showToast(getActivity(), getView(), getString(R.string.toast_install_maps), Toast.LENGTH_SHORT);
                }
            }
        });

        citymapper_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utils.isCitymapperInstalled(getActivity())) {
                    // Launch Citymapper app: endname (name of destination),
                    // endcoord (coordinates of destination), endaddress (address of destination, if any)
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "citymapper://directions?endcoord=" + place.getLatitude() + "," + place.getLongitude()
                                    + "&endname=" + Uri.encode(place.getTitle())
                                    + "&endaddress=" + Uri.encode(place.getAddress())));
                    startActivity(intent);
                }
                else {
                    Utils.showToast(getActivity(), getView(), getString(R.string.toast_install_citymapper), Toast.LENGTH_SHORT);
                }
            }
        });

        // Edit Place
        Button editButton = (Button) rootView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pass info of place as fragment arguments bundle
                Fragment editFragment = new EditPlaceFragment();
                Bundle args = new Bundle();
                // MODE_EDIT opens EditPlaceFragment in edit mode. Adding the transaction to the back
                // stack lets Back return to this view.
                args.putInt("mode", EditPlaceFragment.MODE_EDIT);
                args.putSerializable("place", place);
                editFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.container, editFragment).addToBackStack("VIEW_TO_EDIT").commit();
            }
        });

        // Set tags
        TextView tagsAsText = (TextView) rootView.findViewById(R.id.tagsAsText);
        String tagsAsTextString = "";
        // Builds ", A, B" for tags A and B, and the substring below turns that into "A, B". With
        // no tags the string stays empty and the italic "none" text is shown instead. getTags()
        // must not be null.
        for (Tag tag : place.getTags()) tagsAsTextString += ", " + tag.getName();

        if (!tagsAsTextString.equals("")) {
            tagsAsTextString = tagsAsTextString.substring(2); // remove beginning ", "
            tagsAsText.setText(tagsAsTextString);
            tagsAsText.setTypeface(null, Typeface.NORMAL);
        }
        else {
            tagsAsText.setText(getString(R.string.tags_none));
            tagsAsText.setTypeface(null, Typeface.ITALIC);
        }

        // Hide keyboard
        Utils.hideKeyboard(getActivity(), rootView);

        return rootView;
    }

    /**
     * Must run after the map field is assigned, because it sets the map padding. onCreateView
     * calls it only after the map has been set up.
     */
    private void installCustomActionBar(View rv) {
        ((MainActivity) getActivity()).hideActionBar(R.color.darker_gray);
        Toolbar transparentToolbar = (Toolbar) rv.findViewById(R.id.transparent_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(transparentToolbar);

        // Set padding to overlap the toolbar
        map.setPadding(0, 160, 0, 0);

        // Get support action bar
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(place.getTitle());
        }
    }

    // Event handler for the visited, favorite/unfavorite and edit menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;
        DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());

        // Each action writes the whole place to the database. It then invalidates the menu so
        // onPrepareOptionsMenu re-reads the favorite and visited flags.
        switch (item.getItemId()) {
            case R.id.toggle_place_visited: {
                place.setVisited(!place.isVisited());
                db.updatePlace(place);
                // Force refresh menu
                getActivity().invalidateOptionsMenu();
                Utils.showToast(getActivity(), getView(), getString(R.string.toast_toggle_visited_success), Toast.LENGTH_SHORT);
                break;
            }
            case R.id.favorite_place: {
                place.setFavorite(true);
                db.updatePlace(place);
                // Force refresh menu
                getActivity().invalidateOptionsMenu();
                Utils.showToast(getActivity(), getView(), getString(R.string.toast_favorite_success), Toast.LENGTH_SHORT);
                break;
            }
            case R.id.unfavorite_place: {
                place.setFavorite(false);
                db.updatePlace(place);
                // Force refresh menu
                getActivity().invalidateOptionsMenu();
                Utils.showToast(getActivity(), getView(), getString(R.string.toast_unfavorite_success), Toast.LENGTH_SHORT);
                break;
            }
            case R.id.edit_place: {
                // Pass info of place as fragment arguments bundle
                Fragment editFragment = new EditPlaceFragment();
                Bundle args = new Bundle();
                args.putInt("mode", EditPlaceFragment.MODE_EDIT);
                args.putSerializable("place", place);
                editFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.container, editFragment).addToBackStack("VIEW_TO_EDIT").commit();
                break;
            }
            default:
                // Items not handled here, such as Up, go to super. Fragment's default returns
                // false, so the activity can handle them.
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    // Populates options menu for viewing a place
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items inflated by the activity or by earlier fragments, so only
        // this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.view_place_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Hides/shows the favorite/unfavorite options based on whether this place is favorite
    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        // findItem returns null for an ID that is not in the menu, so view_place_menu must define
        // all three items.
        MenuItem favorite = menu.findItem(R.id.favorite_place);
        MenuItem unfavorite = menu.findItem(R.id.unfavorite_place);
        MenuItem visited = menu.findItem(R.id.toggle_place_visited);
        unfavorite.setVisible(place.isFavorite());
        favorite.setVisible(!place.isFavorite());
        visited.setChecked(place.isVisited());
    }

    @Override
    public void onResume() {
        // Permission is checked on every resume because it can change while the fragment is
        // paused. The location layer is turned off again in onPause.
        if (((MainActivity) this.getActivity()).isLocationPermissionGranted())
            map.setMyLocationEnabled(true);
        super.onResume();
        mapView.onResume();
        // Set checked in Nav Drawer
        ((MainActivity) getActivity()).setDrawerItemChecked(0);

        // Declare a broadcast receiver and register it with the local broadcast manager
        IntentFilter filter = new IntentFilter("me.solvadex.togoto.services.FetchLocationIntentService.PROCESS_RESPONSE");
        // A new receiver is registered on every resume and unregistered in onPause, so at most one
        // is active while the fragment is resumed. The filter action must match the action
        // FetchLocationIntentService broadcasts.
        lateUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the ID of the broadcast place is used; the row is then reloaded from the
                // database. An ID of 0, or that of another place, is ignored there.
                Place _place = (Place) intent.getSerializableExtra("place");
                updateMapAndCoordinates(_place.getID());
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(lateUpdateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (((MainActivity)this.getActivity()).isLocationPermissionGranted())
            map.setMyLocationEnabled(false);
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        if (((MainActivity)this.getActivity()).isLocationPermissionGranted())
            map.setMyLocationEnabled(false);
        super.onPause();
        mapView.onPause();
        // Unregister intent receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(lateUpdateReceiver);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The MapView must receive the low-memory callback from its host in order to release its
        // caches.
        mapView.onLowMemory();
    }

    private void recheckAddress(View v) {
        // Recheck address
        Utils.showToast(getActivity(), getView(), getString(R.string.toast_checking_address), Toast.LENGTH_SHORT);

        // Start fetch location service passing place object
        Intent intent = new Intent(getActivity(), FetchLocationIntentService.class);
        intent.putExtra("place", place);
        // The result comes back through the receiver registered in onResume. If the fragment is
        // paused when the broadcast is sent, LocalBroadcastManager has no receiver to deliver it
        // to, and the map is not updated.
        intent.putExtra("mode", FetchLocationIntentService.MODE_REVERSE);
        getActivity().startService(intent);
    }

    private void updateMapAndCoordinates(int id) {
        // An ID of 0 means there is no stored place, and another ID is a lookup for another
        // place. getView() is null once the view has been destroyed.
        if (id == 0 || id != place.getID() || getView() == null) return;

        DatabaseHandler db = new DatabaseHandler(getActivity());
        // Replaces the place field, so later menu actions and edits use the reloaded data.
        place = db.getPlace(id);

        TextView latlngView = (TextView) getView().findViewById(R.id.latlngView);
        latlngView.setText(place.getCoordinates().toString());

        // Clears the old marker before the new position is added, so only one pin is shown.
        map.clear();
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin);
        map.addMarker(new MarkerOptions().icon(icon).position(place.getCoordinates()).title(place.getTitle()));

        // Same validity test as in onCreateView: both latitude and longitude must be nonzero for
        // the map to be shown.
        if (place.getCoordinates().latitude != 0 && place.getCoordinates().longitude != 0) {
            // Updates the location and zoom of the MapView
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(place.getCoordinates(), DEFAULT_ZOOM);
            map.moveCamera(cameraUpdate);

            // Show map, hide placeholder
            mapView.setVisibility(View.VISIBLE);
            mapPlaceholder.setVisibility(View.GONE);
        }
        else {
            // Hide map, set placeholder
            mapView.setVisibility(View.GONE);
            mapPlaceholder.setVisibility(View.VISIBLE);
        }

    }
}
