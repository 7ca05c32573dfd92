/*
 * Tests the tags screen reached through drawer item 1. A first start lists five fixture tags, and
 * a text dialog creates and renames tags. Checked rows are deleted through the contextual action
 * bar, together with the places' links to them. names() and stored() render the list rows and the
 * database tags as one bar-separated string, so both compare to the same expected text.
 */
package me.solvadex.togoto;

import android.content.DialogInterface;
import android.view.ActionMode;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;
import me.solvadex.togoto.entity.Tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tags screen: fixtures, create, rename, delete.
 */
public class TagsTest extends AppTestBase {
    /**
     * The five tags present on a first start, in list order.
     */
    private static final String FIXTURES = "[Restaurant|Bar|Museum|Park|Shopping]";

    private ListView tags() {
        return view(R.id.tagsList);
    }

    private String names() {
        // The list's toString joins items with ", ", and replacing that with "|" yields the
        // FIXTURES format.
        return rows(tags()).toString().replace(", ", "|");
    }

    private String stored() {
        // Because this must equal FIXTURES, each Tag has to print as its name.
        return new DatabaseHandler(app).getAllTags().toString().replace(", ", "|");
    }

    /**
     * Taps the add button and answers the dialog positively with the given text.
     */
    private void create(String name) {
        click(R.id.addNewTagButton);
        answerDialog(name, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Tapping a row opens its rename dialog.
     */
    private void rename(int position, String name) {
        tap(tags(), position);
        answerDialog(name, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aFirstStartListsTheFixtures() {
        start(true);
        drawer(1);
        assertEquals("Tags", ((android.support.v7.widget.Toolbar) view(R.id.toolbar)).getTitle().toString());
        assertEquals(FIXTURES, names());
    }

    @Test
    public void theDialogCreatesATagAndEmptyInputCreatesNothing() {
        start(true);
        drawer(1);
        // An empty name is refused, so the stored tags stay the fixtures.
        create("");
        assertEquals(FIXTURES, stored());
        create("Cinema");
        assertEquals("[Restaurant|Bar|Museum|Park|Shopping|Cinema]", names());
        assertEquals("[Restaurant|Bar|Museum|Park|Shopping|Cinema]", stored());
    }

    @Test
    public void aTapRenamesATagAndEmptyInputKeepsIt() {
        start(true);
        drawer(1);
        rename(1, "");
        assertEquals(FIXTURES, stored());
        rename(1, "Pub");
        assertEquals("[Restaurant|Pub|Museum|Park|Shopping]", names());
        assertEquals("[Restaurant|Pub|Museum|Park|Shopping]", stored());
    }

    @Test
    public void selectedTagsAreDeletedWithTheirLinksThroughTheContextualBar() {
        DatabaseHandler db = new DatabaseHandler(app);
        Place louvre = store("Louvre", "", 48.86, 2.33, false);
        db.updatePlace(louvre.addTag(db.getAllTags().get(2)).addTag(db.getAllTags().get(3)));
        start(true);
        drawer(1);
        // Checking a row starts the multi-choice action mode. ListView keeps that mode in
        // mChoiceActionMode, which is read by reflection to see the count in the subtitle: "1
        // tag", then "2 tags".
        tags().setItemChecked(2, true);
        ActionMode mode = ReflectionHelpers.getField(tags(), "mChoiceActionMode");
        assertEquals("1 tag selected", mode.getSubtitle().toString());
        tags().setItemChecked(4, true);
        assertEquals("2 tags selected", mode.getSubtitle().toString());

        // Deletes Museum (position 2) and Shopping (4). Louvre was linked to Museum and Park, so
        // only Park (id 4) stays linked.
        mode.getMenu().performIdentifierAction(R.id.cab_tags_delete, 0);
        idle();
        assertEquals("[Restaurant|Bar|Park]", names());
        assertEquals("[Restaurant|Bar|Park]", stored());
        assertEquals(Arrays.asList(new Tag(4, "Park")), db.getPlace(louvre.getID()).getTags());
    }

    @Test
    public void aTagJustCreatedCanBeRenamedAndDeletedAtOnce() {
        start(true);
        drawer(1);
        create("Cinema");
        // Cinema was added at position 5 and is renamed at once; Zoo then lands at 6 and is
        // deleted straight away, without leaving the screen.
        rename(5, "Theatre");
        assertEquals("[Restaurant|Bar|Museum|Park|Shopping|Theatre]", stored());
        create("Zoo");
        tags().setItemChecked(6, true);
        ActionMode mode = ReflectionHelpers.getField(tags(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.cab_tags_delete, 0);
        idle();
        assertEquals("[Restaurant|Bar|Museum|Park|Shopping|Theatre]", stored());

        // Leaving and returning reloads the list, which must match the database.
        drawer(0);
        drawer(1);
        assertEquals("[Restaurant|Bar|Museum|Park|Shopping|Theatre]", names());
    }
}
