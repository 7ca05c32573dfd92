/*
 * Checks that the adapter's filter searches the items put in by clear and addAll, not a copy kept
 * from an earlier filtering; "orsay" finding "Orsay" also requires matching that ignores case.
 */
package me.solvadex.togoto.fragments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import me.solvadex.togoto.R;
import me.solvadex.togoto.entity.Place;

import static org.junit.Assert.assertEquals;

/**
 * The list's adapter on its own; under Robolectric each filtering runs at once.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPlacesListTest {

    @Test
    public void aSearchAfterAReloadFindsTheReloadedPlaces() {
        Place louvre = new Place().setTitle("Louvre");
        Place orsay = new Place().setTitle("Orsay");
        CustomPlacesList adapter = new CustomPlacesList(RuntimeEnvironment.getApplication(),
                R.layout.places_list_item, new ArrayList<>(Arrays.asList(louvre)));
        // This filtering runs before the reload, so the adapter has already filtered once when its
        // items change.
        adapter.getFilter().filter("lou");
        adapter.clear();
        adapter.addAll(Arrays.asList(louvre, orsay));
        adapter.getFilter().filter("orsay");
        assertEquals(1, adapter.getCount());
        assertEquals(orsay, adapter.getItem(0));
    }
}
