/*
 * Checks the search view in the places toolbar. Typing filters the list by title, and with
 * advanced search on the filter also matches notes, address and tag names. A submitted query is
 * offered back as a recent suggestion. type() sets the query and idles, so each assertion sees the
 * list already filtered.
 */
package me.solvadex.togoto;

import android.database.Cursor;
import android.provider.SearchRecentSuggestions;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;
import me.solvadex.togoto.services.SuggestionProvider;

import static org.junit.Assert.assertEquals;

/**
 * The search field of the places screen.
 */
public class SearchTest extends AppTestBase {

    /**
     * The SearchView is the action view of the search item in the toolbar menu.
     */
    private SearchView searchView() {
        return (SearchView) ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    private void type(String text, boolean submit) {
        searchView().setQuery(text, submit);
        idle();
    }

    @Test
    public void typingKeepsThePlacesWhoseTitleHoldsTheText() {
        store("Louvre", "Rue de Rivoli", 48.8606, 2.3376, false);
        store("Orsay", "Rue de Lille", 48.86, 2.3266, false);
        start(true);
        // Matching ignores case, so "LOU" keeps Louvre. "lille" appears only in Orsay's address,
        // which plain search skips, so no row is kept. An empty query brings both rows back.
        type("LOU", false);
        assertEquals(Collections.singletonList("Louvre|Rue de Rivoli|"), rows(view(R.id.placesList)));
        type("lille", false);
        assertEquals(Collections.emptyList(), rows(view(R.id.placesList)));
        type("", false);
        assertEquals(2, rows(view(R.id.placesList)).size());
    }

    @Test
    public void advancedSearchAlsoLooksInNotesAddressAndTags() {
        DatabaseHandler db = new DatabaseHandler(app);
        // Takes the third stored tag and links it to Louvre; its lower-cased name is one of the
        // queries below.
        Tag museum = db.getAllTags().get(2);
        Place louvre = store("Louvre", "Rue de Rivoli", 48.8606, 2.3376, false);
        db.updatePlace(louvre.setNotes("paintings").addTag(museum));
        store("Orsay", "Rue de Lille", 48.86, 2.3266, false);
        // Advanced search is turned on before start; the notes text, the address text and the tag
        // name must each keep only Louvre.
        prefs().edit().putBoolean("pref_filters_advanced_search", true).commit();
        start(true);
        for (String text : Arrays.asList("painting", "rivoli", museum.getName().toLowerCase())) {
            type(text, false);
            assertEquals(Collections.singletonList("Louvre|Rue de Rivoli|"), rows(view(R.id.placesList)));
        }
    }

    @Test
    public void aSubmittedQueryIsOfferedAgain() {
        start(true);
        type("louvre", true);
        // SearchRecentSuggestions saves on another thread; calling its waitForSave through
        // reflection blocks until the query is written, so the lookup below finds it.
        ReflectionHelpers.callInstanceMethod(
                new SearchRecentSuggestions(app, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE), "waitForSave");
        // Clearing and then typing "lou" makes the view ask for suggestions; exactly one comes
        // back, "louvre", in suggest_text_1.
        type("", false);
        type("lou", false);
        Cursor suggestions = searchView().getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("louvre", suggestions.getString(suggestions.getColumnIndex("suggest_text_1")));
    }
}
