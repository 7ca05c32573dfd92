/*
 * Tests DatabaseHandler on Robolectric's SQLite: places go in through add, come back with their
 * tags, are split by the visited flag, are replaced wholesale by addAll, are rebuilt after a
 * version drop and are exported to JSON. JUnit makes a new instance for each test, so each test
 * gets its own application and handler from the fields, and each test's expectations assume it
 * starts with no places.
 */
package me.solvadex.togoto.database;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.helpers.SerializableBitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(app);

    /**
     * Stores a place with the given title, flag and tags, then sets on it the id that addPlace
     * returned, narrowed from long to int, so later getPlace and updatePlace calls reach that row.
     */
    private Place add(String title, boolean visited, Tag... tags) {
        Place place = new Place().setTitle(title).setVisited(visited).setTags(new ArrayList<>(Arrays.asList(tags)));
        return place.setID((int) db.addPlace(place));
    }

    /**
     * Turns each place into its title followed by its tag list's text, e.g. "Louvre[Restaurant,
     * Museum]", so one equality check covers the place order, the titles and each place's tags.
     */
    private static List<String> titlesAndTags(List<Place> places) {
        List<String> found = new ArrayList<>();
        for (Place place : places) {
            found.add(place.getTitle() + place.getTags());
        }
        return found;
    }

    @Test
    public void allPlacesComeWithTheirOwnTagsAndTheVisitedFilterSplitsThem() {
        add("Louvre", true, new Tag(3, "Museum"), new Tag(1, "Restaurant"));
        add("Orsay", false);
        add("Bar", false, new Tag(2, "Bar"));
        // Places are expected in the order they were added, but tags are not: Louvre got Museum
        // (id 3) before Restaurant (id 1), yet Restaurant must come first.
        assertEquals(Arrays.asList("Louvre[Restaurant, Museum]", "Orsay[]", "Bar[Bar]"),
                titlesAndTags(db.getAllPlaces(null)));
        assertEquals(Arrays.asList("Louvre[Restaurant, Museum]"), titlesAndTags(db.getVisitedPlaces()));
        assertEquals(Arrays.asList("Orsay[]", "Bar[Bar]"), titlesAndTags(db.getUnvisitedPlaces()));
    }

    @Test
    public void addAllReplacesTheWholeContentKeepingTheIds() {
        add("Louvre", false, new Tag(3, "Museum"));
        Tag cinema = new Tag(7, "Cinema");
        Place rex = new Place().setID(12).setTitle("Rex").setAddress("Bd Poissonnière").setNotes("")
                .setFavorite(true).setCoordinates(new LatLng(48.87, 2.34));
        rex.addTag(cinema);
        // Rex carries id 12, and the assertions below require the Louvre row and the earlier tags
        // to be gone and Rex to be readable under that same id.
        db.addAll(new ArrayList<>(Arrays.asList(rex)), new ArrayList<>(Arrays.asList(cinema)));

        assertEquals(Arrays.asList("Rex[Cinema]"), titlesAndTags(db.getAllPlaces(null)));
        assertEquals(Arrays.asList(cinema), db.getAllTags());
        Place stored = db.getPlace(12);
        assertTrue(stored.isFavorite());
        assertEquals(48.87, stored.getLatitude(), 1e-9);

        // A place without notes stops the import: the content stays as it was, and usable.
        Place noNotes = new Place().setID(13).setTitle("Orsay").setNotes(null);
        assertThrows(IllegalArgumentException.class,
                () -> db.addAll(new ArrayList<>(Arrays.asList(noNotes)), new ArrayList<Tag>()));
        assertEquals(Arrays.asList("Rex[Cinema]"), titlesAndTags(db.getAllPlaces(null)));
    }

    @Test
    public void anOlderVersionIsRebuiltWithTheFixtures() {
        add("Louvre", false);
        db.createTag(new Tag("Cinema"));
        // Marks the file as version 12 and closes it, so the new handler opens it at an older
        // version; the result must be no places and only the five built-in tags, with Cinema gone.
        db.getWritableDatabase().setVersion(12);
        db.close();

        DatabaseHandler reopened = new DatabaseHandler(app);
        assertTrue(reopened.getAllPlaces(null).isEmpty());
        assertEquals("[Restaurant, Bar, Museum, Park, Shopping]", reopened.getAllTags().toString());
    }

    @Test
    public void aPlaceExportsItsFieldsTagIdsAndPicture() throws Exception {
        Place louvre = add("Louvre", true, new Tag(3, "Museum"), new Tag(5, "Shopping"));
        JSONObject json = db.getPlace(louvre.getID()).toJSON();
        assertEquals(louvre.getID(), json.getInt("id"));
        assertEquals("Louvre", json.getString("title"));
        assertTrue(json.getBoolean("visited"));
        // A place without a picture exports the text "null" in that field.
        assertEquals("null", json.getString("picture"));
        // Tags export as their ids, not their names.
        assertEquals("[3,5]", json.getJSONArray("tags").toString());

        louvre.setPicture(new SerializableBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        db.updatePlace(louvre);
        byte[] png = db.getPlace(louvre.getID()).getPicture().getAsByteArray();
        String exported = db.getPlace(louvre.getID()).toJSON().getString("picture");
        // The exported picture must be the Base64 form of the very PNG bytes that the stored
        // picture gives.
        assertArrayEquals(png, Base64.decode(exported, Base64.DEFAULT));
    }
}
