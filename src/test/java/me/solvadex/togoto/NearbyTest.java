/*
 * Covers the nearby-places screen opened from the places screen's add button. Places handed to
 * Places.PlaceDetectionApi fill a GridView, and tapping one opens EditPlaceFragment filled from
 * its details. Each test queues its answers before openNearby, because the screen asks for them as
 * soon as it opens. A failing API is set the same way to check the toast and the return to
 * PlacesFragment, and the skip menu item leads to an empty form.
 */
package me.solvadex.togoto;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.fragments.EditPlaceFragment;
import me.solvadex.togoto.fragments.NearbyPlacesFragment;
import me.solvadex.togoto.fragments.PlacesFragment;

import static me.solvadex.togoto.services.ServiceHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The places nearby, and a new place made from one.
 */
public class NearbyTest extends AppTestBase {
    /**
     * An 800 x 600 bitmap given as Louvre's photo; the grid cell shows it at half size, 400 x 300.
     */
    private static final Bitmap PHOTO = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);

    /**
     * Starts past the tutorial, then taps the add button and asserts that the nearby screen is
     * shown.
     */
    private void openNearby() {
        start(true);
        click(R.id.addNewPlaceButton);
        assertTrue(shown() instanceof NearbyPlacesFragment);
    }

    private String input(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    /**
     * Louvre carries phone, rating, website and photo, while Orsay has only an id, a name and a
     * position, so the grid and the form see both a full place and a bare one.
     */
    private void handLouvreAndOrsay() {
        Places.PlaceDetectionApi.hand(new Place("louvre", "Louvre", "Rue de Rivoli", new LatLng(48.8606, 2.3376),
                "01 40 20 50 50", 4.5f, Uri.parse("http://louvre.fr"), PHOTO));
        // Orsay's address is unknown.
        Places.PlaceDetectionApi.hand(new Place("orsay", "Orsay", null, new LatLng(48.86, 2.3266),
                null, 0, null, null));
    }

    @Test
    public void thePlacesAroundFillTheGridWithTheirPhoto() {
        handLouvreAndOrsay();
        openNearby();
        assertEquals("Places nearby", ((android.support.v7.widget.Toolbar) view(R.id.toolbar)).getTitle().toString());
        GridView grid = view(R.id.grid);
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        // The rows follow the order the places were handed, and the progress bar is gone once they
        // have arrived.
        assertEquals(Arrays.asList("|Louvre", "|Orsay"), rows(grid));
        // Builds the first cell through the adapter and reads the bitmap held by its picture
        // ImageView.
        Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.picture)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }

    @Test
    public void noPlaceAroundShowsTheEmptyView() {
        // Nothing was handed, so the empty view shows and the grid has no rows.
        openNearby();
        assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
        assertEquals(Collections.emptyList(), rows(view(R.id.grid)));
    }

    @Test
    public void aFailureToastsAndClosesTheScreen() {
        // With the API failing, opening the screen toasts and falls back to PlacesFragment.
        Places.PlaceDetectionApi.setFailing(true);
        start(true);
        click(R.id.addNewPlaceButton);
        assertEquals("Places nearby could not be loaded", toast());
        assertTrue(shown() instanceof PlacesFragment);

        // Left before the failure is known: the places screen stays, with no second toast.
        ShadowToast.reset();
        // Opens the screen again and presses back at once, before idle runs the failing request.
        // executePendingTransactions makes the nearby fragment current so that back pops it. The
        // late failure must then leave the places screen shown and raise no toast.
        view(R.id.addNewPlaceButton).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof PlacesFragment);
        assertNull(toast());
    }

    @Test
    public void aTapOpensTheFilledFormWhichKeepsTheCoordinatesWithoutGeocoding() {
        handLouvreAndOrsay();
        openNearby();
        tap(view(R.id.grid), 0);
        assertTrue(shown() instanceof EditPlaceFragment);
        assertEquals("Louvre", input(R.id.titleInput));
        assertEquals("Rue de Rivoli", input(R.id.addressInput));
        // Notes are built as "Tel:", "Rating:" and "Website:" lines, each ending in a newline.
        assertEquals("Tel: 01 40 20 50 50\nRating: 4.5\nWebsite: http://louvre.fr\n", input(R.id.notesInput));

        click(R.id.save);
        // The saved row keeps the coordinates of the nearby place, and runStartedServices returns
        // just [1], against [1, 2] when a typed place is saved in PlaceFormTest.
        me.solvadex.togoto.entity.Place stored = new DatabaseHandler(app).getAllPlaces(null).get(0);
        assertEquals(48.8606, stored.getLatitude(), 1e-9);
        assertEquals(2.3376, stored.getLongitude(), 1e-9);
        assertEquals(Collections.singletonList(1), runStartedServices());
    }

    @Test
    public void skipOpensTheEmptyForm() {
        openNearby();
        // The skip item in the toolbar menu opens the form with an empty title under the "New
        // place" heading.
        menu(R.id.toolbar, R.id.action_skip);
        assertTrue(shown() instanceof EditPlaceFragment);
        assertEquals("", input(R.id.titleInput));
        assertEquals("New place", ((android.support.v7.widget.Toolbar) view(R.id.up_indicator_toolbar)).getTitle().toString());
    }
}
