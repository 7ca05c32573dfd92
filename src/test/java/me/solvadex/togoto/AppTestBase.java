package me.solvadex.togoto;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Places;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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

    @Before
    public void resetStandIns() {
        Places.PlaceDetectionApi.reset();
        GeocodingStandIn.reset();
        // The nearby places load on the calling thread; their answer still comes through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the app, past the tutorial unless it is a first start. */
    protected MainActivity start(boolean tutorialDone) {
        if (tutorialDone) {
            prefs().edit().putBoolean("tutorial_done", true).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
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

    private LocationManager locationManager() {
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
