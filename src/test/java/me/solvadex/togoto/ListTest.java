/*
 * Checks the List tab by storing places, starting the app past the tutorial and reading the rows
 * of R.id.placesList. Each row reads "title|address|distance", and the distance is empty when
 * there is no fix. The tests also check the filter label, the location status, the placeholder for
 * an empty database and the empty view for a filter that matches nothing.
 */
package me.solvadex.togoto;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import me.solvadex.togoto.fragments.EditPlaceFragment;
import me.solvadex.togoto.fragments.SettingsFragment;
import me.solvadex.togoto.fragments.ViewPlaceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The List tab: filter, location, distances, placeholder and empty view.
 */
public class ListTest extends AppTestBase {

    @Test
    public void withoutLocationAllPlacesOfTheFilterShowAndATapOpensOne() {
        store("Louvre", "Rue de Rivoli\nParis", 48.8606, 2.3376, true);
        store("Orsay", "Rue de Lille", 48.8600, 2.3266, false);
        start(true);
        ListView list = view(R.id.placesList);
        // The newline inside the address shows as ", ", and the distance is empty because no fix
        // has arrived.
        assertEquals(Arrays.asList("Louvre|Rue de Rivoli, Paris|", "Orsay|Rue de Lille|"), rows(list));
        assertEquals("All places", text(R.id.filtersLabel));
        // No permission and no provider, so the status line stays visible.
        assertEquals("Location unavailable", text(R.id.locationStatusText));

        // Position 1 is Orsay, which shows the rows keep their stored order when there is no
        // location.
        tap(list, 1);
        assertTrue(shown() instanceof ViewPlaceFragment);
        assertEquals("Orsay", text(R.id.titleView));
    }

    @Test
    public void aLocationFixKeepsThePlacesWithinTheRadiusNearestFirst() {
        // Stored out of distance order, so the result proves the list sorts by distance.
        store("Far", "", 48.8700, 2.3522, false);     // about 1.5 km north
        store("Near", "", 48.8575, 2.3522, false);    // about 100 m north
        store("Away", "", 49.1566, 2.3522, false);    // about 33 km north
        // 5000 m keeps Near and Far and drops Away, which is about 33 km off.
        prefs().edit().putString("pref_filters_radius", "5000").commit();
        locationOn();
        start(true);
        // Shown at start, because the location can be known but no fix has arrived yet.
        assertEquals("Waiting for your location", toast());

        fix(48.8566, 2.3522);
        assertEquals(new LatLng(48.8566, 2.3522).toString(), activity.getCurrentLatLng().toString());
        // 100 m is shown in metres and 1.5 km in kilometres.
        assertEquals(Arrays.asList("Near||100 m", "Far||1.5 km"), rows(view(R.id.placesList)));
        assertEquals("All places within 5 km", text(R.id.filtersLabel));
        // Hidden rather than gone once a fix is known.
        assertEquals(View.INVISIBLE, view(R.id.locationStatusText).getVisibility());
    }

    @Test
    public void nothingStoredShowsThePlaceholderWhoseButtonOpensTheForm() {
        // With nothing stored, the placeholder shows instead of the list.
        start(true);
        assertEquals(View.VISIBLE, view(R.id.list_placeholder).getVisibility());
        assertEquals(View.GONE, view(R.id.placesList).getVisibility());
        click(R.id.new_place);
        assertTrue(shown() instanceof EditPlaceFragment);
        // A new place has nothing to delete, so the form hides the delete button.
        assertEquals(View.GONE, view(R.id.delete).getVisibility());
    }

    @Test
    public void aFilterMatchingNothingShowsTheEmptyViewWhoseButtonOpensTheSettings() {
        store("Louvre", "", 48.8606, 2.3376, false);
        // Only visited places pass this filter, and Louvre is stored as not visited, so the list
        // is empty while the database is not.
        prefs().edit().putString("pref_filters_filter", "showing_been_to").commit();
        start(true);
        assertEquals(View.VISIBLE, view(R.id.list_empty).getVisibility());
        assertEquals(View.GONE, view(R.id.list_placeholder).getVisibility());
        click(R.id.change_settings);
        assertTrue(shown() instanceof SettingsFragment);
    }

    /**
     * No radius is set, so the 250 m on the label is what applies by default; Away, about 33 km
     * off, is dropped.
     */
    @Test
    public void noPlaceWithinTheRadiusShowsTheEmptyView() {
        store("Away", "", 49.1566, 2.3522, false);
        locationOn();
        start(true);
        fix(48.8566, 2.3522);
        assertEquals(View.VISIBLE, view(R.id.list_empty).getVisibility());
        assertEquals("All places within 250 m", text(R.id.filtersLabel));

        // The same when the list is built again after the fix.
        drawer(1);
        drawer(0);
        assertEquals(View.VISIBLE, view(R.id.list_empty).getVisibility());
        assertEquals(View.GONE, view(R.id.placesList).getVisibility());
    }
}
