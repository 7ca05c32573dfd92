/*
 * Shows a form for creating, editing or deleting a place. setArguments has to run before
 * onCreateView, because the mode and place it sets decide what is prefilled, the toolbar title,
 * whether delete shows and whether save inserts or updates. While the form is up, it asks
 * FetchLocationIntentService for the address of the current position. Through receivers registered
 * only between onResume and onPause, it renews that request on each location broadcast and keeps
 * the last answer in storedAddress, which the geolocate button copies into the address field.
 * Saving writes the form into the place, stores it through DatabaseHandler, usually starts a
 * lookup of coordinates from the address, and then moves to another screen.
 */
package me.solvadex.togoto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;

import me.solvadex.togoto.MainActivity;
import me.solvadex.togoto.R;
import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.services.FetchLocationIntentService;
import me.solvadex.togoto.services.Utils;
import me.solvadex.togoto.views.TagsCompletionView;

public class EditPlaceFragment extends Fragment {

    /**
     * MODE_NEW starts from an empty place and hides delete. MODE_EDIT updates an existing place.
     * MODE_NEW_NEARBY inserts a prefilled place as new and keeps the coordinates it came with.
     */
    public static final int MODE_NEW = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_NEW_NEARBY = 2;


    /**
     * Stays MODE_EDIT unless setArguments runs.
     */
    private int mode = MODE_EDIT;

    /**
     * The save button changes this object in place before storing it.
     */
    private Place place;

    /**
     * Handle to the listener of the current GPS location update broadcast
     */
    private BroadcastReceiver locationReceiver;
    /**
     * Both receivers are created in onResume and unregistered in onPause.
     */
    private BroadcastReceiver addressReceiver;

    /**
     * Last position read from MainActivity; it is refreshed on each location broadcast.
     */
    private LatLng storedCoordinates;
    /**
     * Null until the first address response arrives; applyFoundAddress treats null and "" alike as
     * not yet known.
     */
    private String storedAddress;

    // Contains tags for the place
    private TagsCompletionView completionView;

    public EditPlaceFragment() {
    }

    /**
     * The bundle must hold an int "mode", and EDIT and NEW_NEARBY also need a "place". super keeps
     * the bundle, so a fragment recreated from saved state gets it back here.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        mode = (int) bundle.get("mode");
        if(mode == MODE_EDIT || mode == MODE_NEW_NEARBY) {
            place = (Place) bundle.get("place");
        } else {
            // In MODE_NEW the place starts with the defaults of the empty constructor.
            place = new Place();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_fragment, container, false);

        // Create a custom action bar
        this.setHasOptionsMenu(true);
        installCustomActionBar(rootView);

        // if the activity is being shown with an existing or prefilled place
        if (mode == MODE_EDIT || mode == MODE_NEW_NEARBY) {
            EditText title = (EditText) rootView.findViewById(R.id.titleInput);
            EditText address = (EditText) rootView.findViewById(R.id.addressInput);
            EditText notes = (EditText) rootView.findViewById(R.id.notesInput);

            title.setText(this.place.getTitle());
            address.setText(this.place.getAddress());
            notes.setText(this.place.getNotes());
        }

        // Hide keyboard on click out of an EditText
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (!(view instanceof EditText)) {
                    Utils.hideKeyboard(getActivity(), view);
                }
                // Returning false leaves the touch unconsumed, so other touch handling still runs.
                return false;
            }
        });

        ImageButton locationButton = (ImageButton) rootView.findViewById(R.id.geolocateButton);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFoundAddress();
            }
        });

        // Request an address from the current coordinates
        storedCoordinates = ((MainActivity) getActivity()).getCurrentLatLng();
        // This throwaway place carries only the current coordinates. The answer comes back as a
        // broadcast that addressReceiver handles once onResume has registered it.
        Place _place = new Place();
        _place.setCoordinates(storedCoordinates);
        _place.setConsistent(false);
        Intent intent = new Intent(getActivity(), FetchLocationIntentService.class);
        intent.putExtra("place", _place);
        intent.putExtra("mode", FetchLocationIntentService.MODE_NORMAL);
        getActivity().startService(intent);


        // Load the list of all the tags available in the database
        DatabaseHandler databaseHandler = new DatabaseHandler(getActivity().getApplicationContext());
        // The same tag list feeds both the suggestion adapter and setAllTags.
        List<Tag> tags = databaseHandler.getAllTags();
        ArrayAdapter<Tag> adapter = new ArrayAdapter<Tag>(getActivity(), android.R.layout.simple_list_item_1, tags);

        this.completionView = (TagsCompletionView) rootView.findViewById(R.id.tagsList);
        this.completionView.setAllTags(tags);

        // Tags the place already has are shown as tokens before the suggestion adapter is
        // attached.
        for (Tag t : this.place.getTags()) {
            this.completionView.addObject(t);
        }

        this.completionView.setAdapter(adapter);
        // Tokens end at a comma, semicolon or space. Suggestions start after 2 typed characters,
        // at most 3 tags are allowed with no duplicates, and clicking a token removes it.
        this.completionView.setSplitChar(new char[]{',', ';', ' '});
        this.completionView.setThreshold(2);
        this.completionView.setTokenLimit(3);
        this.completionView.allowDuplicates(false);
        this.completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        // Save Button
        Button save = (Button) rootView.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText title = (EditText) getView().findViewById(R.id.titleInput);
                EditText address = (EditText) getView().findViewById(R.id.addressInput);
                EditText notes = (EditText) getView().findViewById(R.id.notesInput);
                ArrayList<Tag> tags = (ArrayList) completionView.getObjects();

                // Only an exactly empty title or address is refused, so "  " passes; notes may be
                // empty.
                if (!title.getText().toString().equals("") && !address.getText().toString().equals("")) {

                    // Instanciate database handler
                    DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());

                    // Save place to the database
                    // If this place is valid, we save it
                    place.setTitle(title.getText().toString());
                    place.setNotes(notes.getText().toString());
                    place.setTags(tags);
                    place.setAddress(address.getText().toString());
                    // The stored record and the place handed to the coordinate lookup both carry
                    // consistent = false.
                    place.setConsistent(false);

                    if (mode == MODE_NEW || mode == MODE_NEW_NEARBY) {
                        // The new row id is written back so that ViewPlaceFragment and the
                        // coordinate lookup get the stored id.
                        int id = (int) db.addPlace(place);
                        place.setID(id);
                        // A nearby place already has coordinates, so no lookup from the address is
                        // started.
                        if(mode != MODE_NEW_NEARBY) {
                            findLatLngCoordinates(place);
                        }
                        Utils.showToast(getActivity(), getView(), getString(R.string.toast_place_created), Toast.LENGTH_SHORT);

                        // Open view fragment for the newly created place
                        Fragment nextFragment = new ViewPlaceFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("place", place);
                        nextFragment.setArguments(bundle);
                        // The pop removes the back stack entry that brought up this form, so Back
                        // from the new view screen does not return to the form.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.container, nextFragment);
                        getFragmentManager().popBackStack(); // Another instance of EditPlaceFragment
                        ft.addToBackStack(null);
                        ft.commit();
                        getFragmentManager().executePendingTransactions(); // Make the backstack has in the same state as the top fragment during next popBackStack
                    } else {
                        // The update is stored before the coordinate lookup starts, then the form
                        // is closed by popping the back stack.
                        db.updatePlace(place);
                        findLatLngCoordinates(place);
                        Utils.showToast(getActivity(), getView(), getString(R.string.toast_place_updated), Toast.LENGTH_SHORT);
                        getFragmentManager().popBackStack();
                    }
                } else {
                    Utils.showToast(getActivity(), getView(), getString(R.string.title_not_null), Toast.LENGTH_SHORT);
                }
            }
        });

        // Delete Button
        Button delete = (Button) rootView.findViewById(R.id.delete);
        // Delete appears only when an existing place is edited.
        delete.setVisibility(mode == MODE_EDIT ? View.VISIBLE : View.GONE);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity(), getView());
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.delete_place_confirmation_message)
                        .setTitle(R.string.delete_place_confirmation_title)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DatabaseHandler db = new DatabaseHandler(getActivity().getApplicationContext());
                                db.deletePlace(place);
                                dialog.dismiss();
                                Fragment nextFragment = new PlacesFragment();
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                // Deleting swaps the container to the places list with no back
                                // stack entry.
                                ft.replace(R.id.container, nextFragment).commit();
                                Utils.showToast(getActivity(), getView(), getString(R.string.toast_place_deleted), Toast.LENGTH_SHORT);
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
        return rootView;
    }


    /**
     * Initialize a simple action bar replacing the main one
     */
    private void installCustomActionBar(View rv) {
        ((MainActivity) getActivity()).hideActionBar(R.color.accentDark);
        Toolbar upIndicatorToolbar = (Toolbar) rv.findViewById(R.id.up_indicator_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(upIndicatorToolbar);

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            if (mode == MODE_NEW) {
                actionBar.setTitle(getString(R.string.new_place_label));
            } else {
                actionBar.setTitle(place.getTitle());
            }
        }

    }


    /**
     * Sends the whole place, id included, in MODE_REVERSE; nothing in this fragment reads a reply
     * for this request.
     */
    private void findLatLngCoordinates(Place place) {
        // Find corresponding map's latitude/longitude using the address
        Intent intent = new Intent(getActivity(), FetchLocationIntentService.class);
        intent.putExtra("place", place);
        intent.putExtra("mode", FetchLocationIntentService.MODE_REVERSE);
        getActivity().startService(intent);
    }


    @Override
    public void onResume() {

        super.onResume();
        // New receivers are made on each resume so that the pair unregistered in onPause is the
        // pair registered here.
        addressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Place _place = (Place) intent.getSerializableExtra("place");
                // Only the address of the response is kept; its coordinates are ignored.
                storedAddress = _place.getAddress();
            }
        };

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When a new location is received, look for the corresponding address
                storedCoordinates = ((MainActivity) getActivity()).getCurrentLatLng();
                Place _place = new Place();
                _place.setCoordinates(storedCoordinates);
                _place.setConsistent(false);
                Intent addressIntent = new Intent(getActivity(), FetchLocationIntentService.class);
                addressIntent.putExtra("place", _place);
                addressIntent.putExtra("mode", FetchLocationIntentService.MODE_NORMAL);
                getActivity().startService(addressIntent);
            }
        };

        // Local broadcasts stay inside this app; the two action strings must match what the
        // senders broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver,
                new IntentFilter("me.solvadex.togoto.services.LocationUpdated.BROADCAST"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addressReceiver,
                new IntentFilter("me.solvadex.togoto.services.FetchLocationIntentService.PROCESS_RESPONSE"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addressReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
    }


    @Override
    public void onDestroyView() {
        // The keyboard is hidden while getView still returns this form's view.
        Utils.hideKeyboard(getActivity(), getView());
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes the activity's menu items, so the toolbar shows only the up arrow.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void applyFoundAddress() {
        // Any missing piece stops the copy. The toast then names the first cause found: no
        // permission (and permission is requested), location off, or address not yet received. If
        // only the view or the coordinates are missing, it returns with no toast. For example,
        // with permission granted, location on and storedAddress "", the "pending" toast shows.
        if (getView() == null || storedCoordinates == null || storedAddress == null || storedAddress.equals("")) {

            // Check if the application has the necessary permission
            if (!((MainActivity) getActivity()).isLocationPermissionGranted()) {
                ((MainActivity) getActivity()).askPermissionForLocation();
                Utils.showToast(getActivity(), getView(), getString(R.string.toast_address_unavailable), Toast.LENGTH_SHORT);
            } else {
                if (!((MainActivity) getActivity()).getCurrentLocationStatus()) {
                    Utils.showToast(getActivity(), getView(), getString(R.string.toast_address_not_enabled), Toast.LENGTH_SHORT);
                } else {
                    if (storedAddress == null || storedAddress.equals("")) {
                        Utils.showToast(getActivity(), getView(), getString(R.string.toast_address_pending), Toast.LENGTH_SHORT);
                    }
                }
            }
            return;
        }
        // Otherwise, write the geolocated address in the corresponding text view
        EditText addressTextView = (EditText) getView().findViewById(R.id.addressInput);
        // This overwrites whatever the user typed in the address field.
        addressTextView.setText(storedAddress);
    }

}
