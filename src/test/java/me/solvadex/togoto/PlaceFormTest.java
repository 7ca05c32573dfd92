/*
 * Exercises the place form reached from the places screen and from a place's view. It checks the
 * title-and-address rule, saving with tags, the geolocate button with its permission and location
 * checks, editing, and deleting behind a confirmation dialog. Geocoding answers are handed to
 * GeocodingStandIn before start, and runStartedServices runs the queued work. That lets each test
 * check the stored row both before and after the lookup. The db field reads back what the screens
 * wrote.
 */
package me.solvadex.togoto;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.fragments.PlacesFragment;
import me.solvadex.togoto.fragments.ViewPlaceFragment;
import me.solvadex.togoto.stubs.GeocodingStandIn;
import me.solvadex.togoto.views.TagsCompletionView;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static me.solvadex.togoto.services.ServiceHost.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The place form: create, address from the location, edit, delete.
 */
public class PlaceFormTest extends AppTestBase {
    private final DatabaseHandler db = new DatabaseHandler(app);

    /**
     * Sets the field's text directly, without key events.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Taps the first row of the places list and checks that the view screen shows the expected
     * title, so the caller must have stored that place first.
     */
    private void openPlace(String title) {
        tap(view(R.id.placesList), 0);
        assertEquals(title, text(R.id.titleView));
    }

    @Test
    public void savingWithoutTitleOrAddressSavesNothing() {
        start(true);
        click(R.id.new_place);
        type(R.id.titleInput, "Louvre");
        click(R.id.save);
        // A title alone and then an address alone are both refused with the same toast, and no row
        // is written.
        assertEquals("A place needs a title and an address", toast());
        type(R.id.titleInput, "");
        type(R.id.addressInput, "Rue de Rivoli");
        click(R.id.save);
        assertEquals("A place needs a title and an address", toast());
        assertTrue(db.getAllPlaces(null).isEmpty());
    }

    @Test
    public void aNewPlaceIsStoredWithItsTagsThenGeocodedAndShown() {
        GeocodingStandIn.hand("99 Rue de Rivoli, Paris", 48.8606, 2.3376);
        start(true);
        click(R.id.new_place);
        type(R.id.titleInput, "Louvre");
        type(R.id.addressInput, "99 rue de Rivoli, Paris");
        type(R.id.notesInput, "Mona Lisa");
        TagsCompletionView tags = view(R.id.tagsList);
        // idle after addObject lets the new token settle in the view before the form is saved.
        tags.addObject(new Tag(3, "Museum"));
        idle();
        click(R.id.save);

        assertEquals("Place created", toast());
        assertTrue(shown() instanceof ViewPlaceFragment);
        Place stored = db.getAllPlaces(null).get(0);
        assertEquals("Mona Lisa", stored.getNotes());
        assertEquals(Collections.singletonList(new Tag(3, "Museum")), stored.getTags());
        // Right after saving, the row and its tag are stored but the place is not yet consistent,
        // because its coordinates only come from the lookup.
        assertFalse(stored.isConsistent());

        // Running the started services returns [1, 2]. The row then holds the handed coordinates
        // and is consistent, and the view still on screen updates its lat/lng line and shows the
        // map.
        assertEquals(Arrays.asList(1, 2), runStartedServices());
        stored = db.getPlace(stored.getID());
        assertEquals(48.8606, stored.getLatitude(), 1e-9);
        assertEquals(2.3376, stored.getLongitude(), 1e-9);
        assertTrue(stored.isConsistent());
        assertEquals("lat/lng: (48.8606,2.3376)", text(R.id.latlngView));
        assertEquals(View.VISIBLE, view(R.id.map).getVisibility());
    }

    @Test
    public void theGeolocateButtonAsksForThePermissionThenTellsThatLocationIsOff() {
        start(true);
        click(R.id.new_place);
        // Without ACCESS_FINE_LOCATION the button toasts and requests that permission; once it is
        // granted but location is off, it toasts "Location is off".
        click(R.id.geolocateButton);
        assertEquals("Location permission is needed to find your address", toast());
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(false);
        click(R.id.geolocateButton);
        assertEquals("Location is off", toast());
    }

    @Test
    public void theGeolocateButtonFillsTheAddressOfTheLocationOnceKnown() {
        GeocodingStandIn.hand("1 Quai Voltaire, Paris", 48.8583, 2.3320);
        locationOn();
        start(true);
        // A fix at (48.8584, 2.3321) arrives before the form opens. Its address is not resolved on
        // the first tap, so the button toasts. After runStartedServices the address handed for
        // that point fills the field.
        fix(48.8584, 2.3321);
        drawer(0);
        click(R.id.new_place);
        click(R.id.geolocateButton);
        assertEquals("Your address is not known yet, try again in a moment", toast());

        runStartedServices();
        click(R.id.geolocateButton);
        assertEquals("1 Quai Voltaire, Paris", ((EditText) view(R.id.addressInput)).getText().toString());
    }

    @Test
    public void editingUpdatesTheRowAndItsTagsGeocodesAgainAndGoesBack() {
        Place louvre = store("Louvre", "Rue de Rivoli", 0, 0, false);
        db.updatePlace(louvre.addTag(new Tag(3, "Museum")));
        GeocodingStandIn.hand("Quai Voltaire", 48.8583, 2.3320);
        start(true);
        openPlace("Louvre");
        click(R.id.edit_button);
        assertEquals("Louvre", ((EditText) view(R.id.titleInput)).getText().toString());
        type(R.id.titleInput, "Orsay");
        type(R.id.addressInput, "Quai Voltaire");
        TagsCompletionView tags = view(R.id.tagsList);
        // The form loads the place's existing Museum tag, and Bar is added beside it.
        assertEquals(Collections.singletonList(new Tag(3, "Museum")), tags.getObjects());
        tags.addObject(new Tag(2, "Bar"));
        idle();
        click(R.id.save);

        assertEquals("Place updated", toast());
        assertTrue(shown() instanceof ViewPlaceFragment);
        Place stored = db.getPlace(louvre.getID());
        assertEquals("Orsay", stored.getTitle());
        // The stored tags come back in id order, Bar (2) before Museum (3), not in the order they
        // were added.
        assertEquals(Arrays.asList(new Tag(2, "Bar"), new Tag(3, "Museum")), stored.getTags());

        // The edited address is geocoded again once the services run, moving the latitude to the
        // handed 48.8583.
        runStartedServices();
        assertEquals(48.8583, db.getPlace(louvre.getID()).getLatitude(), 1e-9);
    }

    @Test
    public void deletingAfterConfirmationRemovesTheRowAndItsTagLinks() {
        Place louvre = store("Louvre", "Rue de Rivoli", 0, 0, false);
        db.updatePlace(louvre.addTag(new Tag(3, "Museum")));
        start(true);
        openPlace("Louvre");
        click(R.id.edit_button);
        // The activity is recreated while the edit form is shown; the form must keep the place's
        // title and its visible delete button.
        recreate();
        assertEquals("Louvre", ((EditText) view(R.id.titleInput)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.delete).getVisibility());
        click(R.id.delete);
        // A negative answer keeps the row.
        answerDialog(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, db.getAllPlaces(null).size());

        click(R.id.delete);
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Place deleted", toast());
        assertTrue(shown() instanceof PlacesFragment);
        assertTrue(db.getAllPlaces(null).isEmpty());
        // The next stored place gets the deleted place's id. Its empty tag list therefore proves
        // that the old tag links were removed with the row.
        Place other = store("Orsay", "", 0, 0, false);
        assertEquals(louvre.getID(), other.getID());
        assertTrue(db.getPlace(other.getID()).getTags().isEmpty());
    }
}
