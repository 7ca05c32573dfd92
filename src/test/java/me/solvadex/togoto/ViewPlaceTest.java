/*
 * Checks a place's view screen reached by tapping the places list. It covers the title in the
 * transparent toolbar, the address, notes, coordinates and tags, the map or its placeholder, and
 * the visited and favourite menu items. It also covers re-geocoding after a confirmation dialog
 * and the two directions buttons. Answers handed to GeocodingStandIn only take effect at
 * runStartedServices, so a test can move between screens first and see which place the answer
 * updates.
 */
package me.solvadex.togoto;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.fragments.PlacesFragment;
import me.solvadex.togoto.stubs.GeocodingStandIn;

import static me.solvadex.togoto.services.ServiceHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The view screen of a place.
 */
public class ViewPlaceTest extends AppTestBase {
    private final DatabaseHandler db = new DatabaseHandler(app);

    /**
     * Starts, taps the first row and returns the place passed in, so a test can store and open in
     * one expression; this is only right when that place is the first row.
     */
    private Place open(Place place) {
        start(true);
        tap(view(R.id.placesList), 0);
        return place;
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.transparent_toolbar)).getMenu();
    }

    /**
     * Registers a package with the shadow package manager so a directions button finds its app
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void itShowsThePlaceAndUpGoesBack() {
        Place louvre = store("Louvre", "99 Rue de Rivoli\nParis", 48.8606, 2.3376, false);
        db.updatePlace(louvre.setNotes("Mona Lisa").addTag(new Tag(3, "Museum")).addTag(new Tag(1, "Restaurant")));
        open(louvre);
        assertEquals("Louvre", ((Toolbar) view(R.id.transparent_toolbar)).getTitle().toString());
        // The main toolbar is hidden while the view's transparent one shows.
        assertEquals(View.GONE, view(R.id.toolbar).getVisibility());
        // The line break in the stored address is shown as ", ", and tags appear in id order,
        // Restaurant (1) before Museum (3).
        assertEquals("99 Rue de Rivoli, Paris", text(R.id.addressView));
        assertEquals("Mona Lisa", text(R.id.notesView));
        assertEquals("lat/lng: (48.8606,2.3376)", text(R.id.latlngView));
        assertEquals("Restaurant, Museum", text(R.id.tagsAsText));
        assertEquals(View.VISIBLE, view(R.id.map).getVisibility());
        assertEquals(View.GONE, view(R.id.map_placeholder).getVisibility());

        // After recreate the same place is still shown; up returns to the list and brings the main
        // toolbar back.
        recreate();
        assertEquals("Louvre", text(R.id.titleView));
        up(R.id.transparent_toolbar);
        assertTrue(shown() instanceof PlacesFragment);
        assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());
    }

    @Test
    public void withoutCoordinatesNotesOrTagsThePlaceholdersShow() {
        // Coordinates of (0, 0) show the placeholder instead of the map, empty notes hide their
        // wrapper, and no tags read "none".
        open(store("Louvre", "", 0, 0, false));
        assertEquals(View.GONE, view(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.map_placeholder).getVisibility());
        assertEquals(View.GONE, view(R.id.notesWrapper).getVisibility());
        assertEquals("none", text(R.id.tagsAsText));
    }

    @Test
    public void visitedAndFavouriteAreKept() {
        Place louvre = open(store("Louvre", "", 0, 0, false));
        // Visited is a checkable item, while favourite and unfavourite swap visibility. Each
        // change is written to the row at once.
        assertFalse(menu().findItem(R.id.toggle_place_visited).isChecked());
        assertFalse(menu().findItem(R.id.unfavorite_place).isVisible());
        menu(R.id.transparent_toolbar, R.id.toggle_place_visited);
        menu(R.id.transparent_toolbar, R.id.favorite_place);

        assertTrue(menu().findItem(R.id.toggle_place_visited).isChecked());
        assertTrue(menu().findItem(R.id.unfavorite_place).isVisible());
        assertFalse(menu().findItem(R.id.favorite_place).isVisible());
        assertTrue(db.getPlace(louvre.getID()).isVisited());
        assertTrue(db.getPlace(louvre.getID()).isFavorite());

        // Unfavouriting toasts and clears the stored flag.
        menu(R.id.transparent_toolbar, R.id.unfavorite_place);
        assertEquals("Removed from favourites", toast());
        assertFalse(db.getPlace(louvre.getID()).isFavorite());
    }

    @Test
    public void recheckGeocodesTheAddressAfterConfirmation() {
        Place louvre = open(store("Louvre", "99 Rue de Rivoli", 0, 0, false));
        // The answer is handed after the screen has opened. Checking and confirming toasts, and
        // once the services run the row holds the coordinates and the open view shows them.
        GeocodingStandIn.hand("99 rue de rivoli", 48.8606, 2.3376);
        click(R.id.check_button);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Checking the address", toast());

        runStartedServices();
        assertEquals(48.8606, db.getPlace(louvre.getID()).getLatitude(), 1e-9);
        assertTrue(db.getPlace(louvre.getID()).isConsistent());
        assertEquals("lat/lng: (48.8606,2.3376)", text(R.id.latlngView));
        assertEquals(View.VISIBLE, view(R.id.map).getVisibility());
    }

    @Test
    public void anAddressTheGeocoderDoesNotKnowResetsTheCoordinatesAFailedLookupDoesNot() {
        Place louvre = open(store("Louvre", "Nowhere", 48.8606, 2.3376, false));
        // A failing lookup leaves the stored latitude at 48.8606. With lookups working and no
        // answer handed for "Nowhere", the coordinates reset to 0 and the placeholder shows.
        GeocodingStandIn.setFailing(true);
        click(R.id.check_button);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        assertEquals(48.8606, db.getPlace(louvre.getID()).getLatitude(), 1e-9);

        GeocodingStandIn.setFailing(false);
        click(R.id.check_button);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        assertEquals(0, db.getPlace(louvre.getID()).getLatitude(), 0);
        assertEquals(View.VISIBLE, view(R.id.map_placeholder).getVisibility());
    }

    @Test
    public void aLookupForAnotherPlaceLeavesThisOneAsItIs() {
        store("Louvre", "Rue de Rivoli", 48.8606, 2.3376, false);
        store("Orsay", "Rue de Lille", 0, 0, false);
        GeocodingStandIn.hand("rue de lille", 48.86, 2.3266);
        start(true);
        // Starts a check for Orsay (row 1), then goes back and opens Louvre before the lookup
        // runs; Orsay's answer must leave Louvre's view as it was.
        tap(view(R.id.placesList), 1);
        click(R.id.check_button);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        up(R.id.transparent_toolbar);
        tap(view(R.id.placesList), 0);

        runStartedServices();
        assertEquals("Louvre", text(R.id.titleView));
        assertEquals("lat/lng: (48.8606,2.3376)", text(R.id.latlngView));
    }

    @Test
    public void directionsOpenTheInstalledAppsElseToast() {
        open(store("Louvre", "Rue de Rivoli", 48.8606, 2.3376, false));
        // With neither app installed, each button toasts. After install, the maps intent targets
        // its package with a "loc:lat,lng (title)" query, and the citymapper intent carries
        // endcoord and endname.
        click(R.id.maps_button);
        assertEquals("Google Maps is not installed", toast());
        click(R.id.citymapper_button);
        assertEquals("Citymapper is not installed", toast());

        install("com.google.android.apps.maps");
        install("com.citymapper.app.release");
        click(R.id.maps_button);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?q=loc:48.8606,2.3376 (Louvre)", maps.getDataString());
        click(R.id.citymapper_button);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("citymapper://directions?endcoord=48.8606,2.3376&endname=Louvre"));
    }
}
