package me.solvadex.togoto;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.stubs.GeocodingStandIn;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from MainActivity as a user would: start it, tap, type, read the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity activity;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void resetStandIns() {
        Places.PlaceDetectionApi.reset();
        GeocodingStandIn.reset();
        // The nearby places load on the calling thread; their answer still comes through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Leaves the app, so that no screen of this test hears the broadcasts of the next. */
    @After
    public void leave() {
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Stores a place, as an earlier use of the app would have. */
    protected Place store(String title, String address, double latitude, double longitude, boolean visited) {
        Place place = new Place().setTitle(title).setAddress(address).setVisited(visited)
                .setCoordinates(new LatLng(latitude, longitude));
        place.setID((int) new DatabaseHandler(app).addPlace(place));
        return place;
    }

    /** The texts of each row of a list, joined by "|". */
    protected List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        return TextUtils.join("|", texts);
    }

    /** Starts the app, past the tutorial unless it is a first start. */
    protected MainActivity start(boolean tutorialDone) {
        if (tutorialDone) {
            prefs().edit().putBoolean("tutorial_done", true).commit();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        activity = controller.get();
        idle();
        return activity;
    }

    /** Recreates the activity from its saved state, as a rotation does. */
    protected void recreate() {
        ActivityController<MainActivity> controller = started.get(started.size() - 1);
        activity = controller.recreate().get();
        idle();
    }

    /** Grants the location permission and turns GPS on, as before a start. */
    protected void locationOn() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Picks an item of the menu of the toolbar shown. */
    protected void menu(int toolbarId, int itemId) {
        ((Toolbar) view(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps the row at that position of a list or grid. */
    protected void tap(AbsListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    /** Opens a screen of the drawer: 0 places, 1 tags, 2 settings. */
    protected void drawer(int item) {
        tap((ListView) view(R.id.drawer_list), item);
    }

    /** Answers the dialog shown, with its positive or negative button, after typing into its field. */
    protected void answerDialog(String input, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            EditText field = findEditText(dialog.getWindow().getDecorView());
            field.setText(input);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the navigation button (Up, or the drawer's) of a toolbar. */
    protected void up(int toolbarId) {
        Toolbar toolbar = view(toolbarId);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** The text of the last toast, plain or of the app's own layout. */
    protected String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View custom = toast.getView();
        return custom == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) custom.findViewById(R.id.text)).getText().toString();
    }
}
