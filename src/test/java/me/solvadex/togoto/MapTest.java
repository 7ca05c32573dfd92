/*
 * Drives the Map tab of the places screen through the AppTestBase helpers. Places are stored
 * before start, the tab is selected, and then the GoogleMap's markers, info windows and camera are
 * read. map() must come after start, because it selects tab 1 and idles so the MapView and its map
 * are in place. The camera test links the first location fix, a SharedPreferences file written on
 * leaving, and the restore on coming back through the drawer. The last test runs a reverse request
 * through FetchLocationIntentService and watches the markers rebuild.
 */
package me.solvadex.togoto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.util.List;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.fragments.TagsFragment;
import me.solvadex.togoto.fragments.ViewPlaceFragment;
import me.solvadex.togoto.services.FetchLocationIntentService;

import static me.solvadex.togoto.services.ServiceHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Map tab: markers, info windows, camera.
 */
public class MapTest extends AppTestBase {

    /**
     * Selects the second tab and lets the main looper run, so the tab switch is applied before the
     * MapView is looked up and its map read.
     */
    private GoogleMap map() {
        ((TabLayout) view(R.id.tabs)).getTabAt(1).select();
        idle();
        return ((MapView) view(R.id.map)).getMap();
    }

    /**
     * The tags line is looked up inside the MapView after the window is shown, so the view
     * returned is the one for whichever marker was shown last; call this again for each marker.
     */
    private TextView infoWindowTags(Marker marker) {
        marker.showInfoWindow();
        return ((MapView) view(R.id.map)).findViewById(R.id.tagsAsText);
    }

    @Test
    public void eachPlaceHasAMarkerWhoseInfoWindowShowsItsTagsAndOpensIt() {
        DatabaseHandler db = new DatabaseHandler(app);
        Place louvre = store("Louvre", "Rue de Rivoli", 48.8606, 2.3376, false);
        db.updatePlace(louvre.addTag(new Tag(3, "Museum")).addTag(new Tag(2, "Bar")));
        store("Orsay", "Rue de Lille", 48.86, 2.3266, false);
        start(true);
        List<Marker> markers = map().getMarkers();
        // Two places were stored before start, so there are two markers; with no filter set the
        // label reads "All places".
        assertEquals(2, markers.size());
        assertEquals("All places", text(R.id.filtersLabel));

        // Marker 1 is Orsay, which has no tags: its line reads "none" in italics. Marker 0 is
        // Louvre: tags added Museum then Bar come out as "Bar, Museum", in tag-id order (2 before
        // 3).
        TextView tags = infoWindowTags(markers.get(1));
        assertEquals("none", tags.getText().toString());
        assertEquals(Typeface.ITALIC, tags.getTypeface().getStyle());
        tags = infoWindowTags(markers.get(0));
        assertEquals("Bar, Museum", tags.getText().toString());
        assertEquals("Rue de Rivoli", ((TextView) view(R.id.snippet)).getText().toString());

        ((android.view.View) tags.getParent()).performClick();
        idle();
        assertTrue(shown() instanceof ViewPlaceFragment);
        assertEquals("Louvre", text(R.id.titleView));
    }

    @Test
    public void theCameraCentresOnTheFirstFixAndIsSavedAndRestored() {
        // Location is switched on before start; the fix below then moves the camera to (48.8566,
        // 2.3522) at zoom 16.
        locationOn();
        start(true);
        GoogleMap map = map();
        fix(48.8566, 2.3522);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(48.8566, camera.target.latitude, 1e-9);
        assertEquals(16, camera.zoom, 0);

        // Leaving through drawer item 1 writes the camera to the "togoto_map_state" preferences;
        // longitude is kept as a float, so it equals 2.3522f exactly.
        drawer(1);
        SharedPreferences saved = app.getSharedPreferences("togoto_map_state", Context.MODE_PRIVATE);
        assertEquals(2.3522f, saved.getFloat("longitude", 0), 0);

        // Returning to item 0 restores the camera from those preferences; the float round trip
        // loses precision, hence a tolerance of 1e-5 rather than 1e-9.
        drawer(0);
        assertEquals(2.3522, map().getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void aFixAfterLeavingThePlacesScreenReachesNoMap() {
        locationOn();
        start(true);
        // The fix arrives after the tags screen has replaced the places screen; the tags screen
        // must stay shown.
        drawer(1);
        fix(48.8566, 2.3522);
        assertTrue(shown() instanceof TagsFragment);
    }

    @Test
    public void theMarkersReloadOnEachGeocodingResponse() {
        start(true);
        GoogleMap map = map();
        assertEquals(0, map.getMarkers().size());
        Place louvre = store("Louvre", "Rue de Rivoli", 0, 0, false);
        // A reverse-mode request for a place stored at (0, 0); the shown map goes from 0 markers
        // to 1 once the service has run.
        app.startService(new Intent(app, FetchLocationIntentService.class)
                .putExtra(FetchLocationIntentService.PLACE_KEY, louvre)
                .putExtra(FetchLocationIntentService.MODE_KEY, FetchLocationIntentService.MODE_REVERSE));
        runStartedServices();
        assertEquals(1, map.getMarkers().size());
    }
}
