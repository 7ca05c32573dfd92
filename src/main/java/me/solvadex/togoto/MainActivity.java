/*
 * Hosts every screen in one container and ties them to the device and the search field. onCreate
 * builds the toolbar, the drawer, the Places API client and the location manager, and picks the
 * first screen. The client is connected and location updates run only between onStart and onStop.
 * Each location fix is stored in currentLatLng and announced by a local broadcast with no extras,
 * so receivers read it back through getCurrentLatLng. Each edit of the search text is broadcast
 * with a "query" extra and also refreshes the suggestions from SuggestionProvider. Screens call
 * back in to set the toolbar, the status bar colour and the checked drawer item.
 */
package me.solvadex.togoto;

import android.Manifest;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import me.solvadex.togoto.fragments.PlacesFragment;
import me.solvadex.togoto.fragments.SettingsFragment;
import me.solvadex.togoto.fragments.TagsFragment;
import me.solvadex.togoto.fragments.TutorialFragment;
import me.solvadex.togoto.services.SuggestionProvider;

/**
 * Hosts every screen in R.id.container under a drawer (Places, Tags, Settings), owns the main
 * toolbar and its search field, follows the device's location and holds the Places API client.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Action of the local broadcast sent after each fix; it carries no data, so receivers call
     * getCurrentLatLng.
     */
    private static final String LOCATION_UPDATED = "me.solvadex.togoto.services.LocationUpdated.BROADCAST";
    /**
     * Action of the local broadcast sent on every change of the search text, with the new text
     * under the "query" extra.
     */
    private static final String TEXT_FILTER_UPDATED = "me.solvadex.togoto.services.TextFilterUpdated.BROADCAST";
    /**
     * Request code that onRequestPermissionsResult checks, so that only the answer to
     * askPermissionForLocation starts the updates.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Suggestions URI of SuggestionProvider; onQueryTextChange passes the typed text as its only
     * selection argument.
     */
    private static final Uri SUGGESTIONS_URI = Uri.parse("content://" + SuggestionProvider.AUTHORITY
            + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Built once in onCreate and connected from onStart to onStop; screens reach it through
     * getApiClient.
     */
    private GoogleApiClient apiClient;
    private LocationManager locationManager;
    /**
     * Written only by the listener; null until the first fix arrives.
     */
    private LatLng currentLatLng;

    /**
     * One final instance, because removeUpdates in onStop must receive the same listener that
     * requestLocationUpdates registered.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before the broadcast goes out, so a receiver calling getCurrentLatLng already
            // sees the new fix.
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(LOCATION_UPDATED));
        }

        // Provider status changes are ignored; getCurrentLocationStatus asks the location manager
        // directly instead.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Used only by showActionBarAndSetTitle, where syncState draws the drawer indicator on the
        // toolbar.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);

        drawerList = (ListView) findViewById(R.id.drawer_list);
        // Rows follow the order of R.array.drawer_items, and the click listener maps them by
        // position: 0 places, 1 tags, 2 settings.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.drawer_items)));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment fragment;
                // Position 0 and any unknown position both open the places screen.
                switch (position) {
                    case 1:
                        fragment = new TagsFragment();
                        break;
                    case 2:
                        fragment = new SettingsFragment();
                        break;
                    default:
                        fragment = new PlacesFragment();
                        break;
                }
                // Empties the whole back stack first, so a drawer screen has no entry beneath it
                // and Up opens the drawer instead of going back.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Not added to the back stack, for the same reason.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Only on a first creation; on recreation the fragment manager restores the screen shown,
        // and replacing it here would reset it.
        if (savedInstanceState == null) {
            // False until the key is written, so a first start shows the tutorial.
            boolean tutorialDone = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("tutorial_done", false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, tutorialDone ? new PlacesFragment() : new TutorialFragment())
                    .commit();
        }

        // Asked on every creation while the permission is missing; the answer arrives in
        // onRequestPermissionsResult.
        if (!isLocationPermissionGranted()) {
            askPermissionForLocation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
        // Returns at once without the permission; a later grant starts the updates from
        // onRequestPermissionsResult.
        startLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
        // Paired with onStart, so no fix is received or broadcast while the activity is stopped.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The adapter starts with no cursor and gets one on the first text change.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // The queries saved through SuggestionProvider are offered while typing.
        final SimpleCursorAdapter suggestions = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, null,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0);
        searchView.setSuggestionsAdapter(suggestions);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // False leaves the default handling of a highlighted suggestion.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = suggestions.getCursor();
                cursor.moveToPosition(position);
                // Passing true submits the text, so onQueryTextSubmit runs and saves it as a
                // recent query again.
                searchView.setQuery(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)), true);
                // True tells the SearchView the click is handled, so it applies no default action
                // of its own.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                new SearchRecentSuggestions(MainActivity.this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE)
                        .saveRecentQuery(query, null);
                // Clearing focus closes the keyboard and leaves the text in place.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Sent for every change, the empty text included, so screens filter as the user
                // types.
                Intent intent = new Intent(TEXT_FILTER_UPDATED);
                intent.putExtra("query", newText);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                // changeCursor closes the previous cursor before it swaps in the new query result.
                suggestions.changeCursor(getContentResolver().query(SUGGESTIONS_URI, null, null,
                        new String[]{newText}, null));
                return true;
            }
        });
        return true;
    }

    /**
     * Up: back when the back stack has an entry, else the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Entries come only from screens opened with addToBackStack, such as the nearby places
            // screen that PlacesFragment opens.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the main toolbar for a screen that sets its own, and gives the status bar that colour.
     */
    public void hideActionBar(int colorRes) {
        toolbar.setVisibility(View.GONE);
        // The status bar colour can only be set from Lollipop on; older devices keep theirs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }

    /**
     * Makes the main toolbar the action bar again, shown with the drawer indicator and that title.
     */
    public void showActionBarAndSetTitle(String title) {
        // Registered again because a screen may have made its own toolbar the action bar; without
        // this the main toolbar would get no menu or Up.
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryDark));
        }
        ActionBar actionBar = getSupportActionBar();
        // Enables the home button; syncState then shows the drawer indicator on it, and
        // onOptionsItemSelected decides between going back and opening the drawer.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        drawerToggle.syncState();
    }

    /**
     * Marks drawer item i as the screen shown; -1 marks none.
     */
    public void setDrawerItemChecked(int i) {
        if (i < 0) {
            // clearChoices does not redraw the rows, so requestLayout is needed to remove the
            // highlight from the screen.
            drawerList.clearChoices();
            drawerList.requestLayout();
        } else {
            // Single choice: PlacesFragment passes 0 and SettingsFragment passes 2 from onResume.
            drawerList.setItemChecked(i, true);
        }
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isLocationPermissionGranted() {
        // Only the fine permission counts; a grant of coarse location alone reads as not granted.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void askPermissionForLocation() {
        // Both permissions are requested, though only the fine one is checked afterwards.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than reading grantResults, so a refusal starts
        // nothing.
        if (requestCode == LOCATION_PERMISSION_REQUEST && isLocationPermissionGranted()) {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        if (!isLocationPermissionGranted()) {
            return;
        }
        // GPS first, then network, each only if the device has it; both feed the same listener, so
        // a fix from either replaces currentLatLng.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                // At most one update every 10000 ms, and only after a move of at least 10 m.
                locationManager.requestLocationUpdates(provider, 10000, 10, locationListener);
            }
        }
    }

    /**
     * The last location fix, null before the first one.
     */
    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }

    /**
     * Whether the location can be known: permission granted and a provider on.
     */
    public boolean getCurrentLocationStatus() {
        // Looks only at enabled providers, so this can be true while getCurrentLatLng is still
        // null before the first fix.
        return isLocationPermissionGranted()
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
