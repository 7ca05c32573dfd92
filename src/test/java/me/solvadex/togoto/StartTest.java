/*
 * Covers what a user meets from launch: the seven-step tutorial and its skip button, the places
 * screen's toolbar, tabs and add button, the drawer and its checked item, the up button, and the
 * settings screen. start(false) shows the tutorial unless tutorial_done is already stored, while
 * start(true) opens onto the places screen. drawer(n) switches screens by item position: 0 is
 * places, 1 is tags and 2 is settings. The settings test checks that changed preferences reach the
 * places filter.
 */
package me.solvadex.togoto;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import me.solvadex.togoto.fragments.NearbyPlacesFragment;
import me.solvadex.togoto.fragments.PlacesFragment;
import me.solvadex.togoto.fragments.SettingsFragment;
import me.solvadex.togoto.fragments.TagsFragment;
import me.solvadex.togoto.fragments.TutorialFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the tutorial, the drawer, the places screen and the settings.
 */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheTutorialAndGotItWalksItToThePlaces() {
        start(false);
        assertTrue(shown() instanceof TutorialFragment);
        // Each "got it" moves the pager on by one, and page n's title must equal the string named
        // title_step_n. After the seventh step the places screen shows and tutorial_done is
        // stored.
        for (int step = 0; step < 7; step++) {
            ViewPager pager = view(R.id.pager);
            assertEquals(step, pager.getCurrentItem());
            // The page fragment at the current position supplies the title view to compare.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, step)).getView();
            assertEquals(app.getString(app.getResources().getIdentifier("title_step_" + step, "string", app.getPackageName())),
                    ((TextView) page.findViewById(R.id.title)).getText().toString());
            click(R.id.gotit);
        }
        assertTrue(shown() instanceof PlacesFragment);
        assertTrue(prefs().getBoolean("tutorial_done", false));
    }

    @Test
    public void skipOpensThePlacesAndLaterStartsSkipTheTutorial() {
        start(false);
        // Skip stores tutorial_done too.
        click(R.id.skipit);
        assertTrue(shown() instanceof PlacesFragment);
        assertTrue(prefs().getBoolean("tutorial_done", false));

        // Back shows the tutorial's first page again.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("Welcome to togoto", text(R.id.title));

        start(false);
        assertTrue(shown() instanceof PlacesFragment);
    }

    @Test
    public void placesScreenHasItsTitleTabsAndAddButton() {
        start(true);
        Toolbar toolbar = view(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Places", toolbar.getTitle().toString());
        TabLayout tabs = view(R.id.tabs);
        assertEquals("List", tabs.getTabAt(0).getText().toString());
        assertEquals("Map", tabs.getTabAt(1).getText().toString());
        // Places is drawer item 0 and is checked; the nearby screen has no drawer item, so opening
        // it clears the check.
        assertEquals(0, ((ListView) view(R.id.drawer_list)).getCheckedItemPosition());

        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) view(R.id.places_pager)).getCurrentItem());

        click(R.id.addNewPlaceButton);
        assertTrue(shown() instanceof NearbyPlacesFragment);
        assertEquals(ListView.INVALID_POSITION, ((ListView) view(R.id.drawer_list)).getCheckedItemPosition());
    }

    @Test
    public void drawerOpensEachScreenAndMarksIt() {
        start(true);
        ListView drawer = view(R.id.drawer_list);
        // Tags, then settings, then back to places; after each step the shown screen and the
        // checked drawer item must match.
        int[] items = {1, 2, 0};
        Class<?>[] screens = {TagsFragment.class, SettingsFragment.class, PlacesFragment.class};
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertTrue(screens[i].isInstance(shown()));
            assertEquals(items[i], drawer.getCheckedItemPosition());
        }
    }

    @Test
    public void upOpensTheDrawerWithoutBackStackAndGoesBackWithIt() {
        start(true);
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Up on the places screen, which has no back stack, opens the drawer instead of going
        // back.
        up(R.id.toolbar);
        // The drawer slides in as the screen is drawn, frame after frame.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // From the nearby screen, up returns to the places list.
        click(R.id.addNewPlaceButton);
        up(R.id.toolbar);
        assertTrue(shown() instanceof PlacesFragment);
    }

    @Test
    public void settingsKeepTheFilterRadiusAndAdvancedSearch() {
        // Louvre is stored as visited and Orsay is not; with the filter set to showing_been_to
        // only Louvre's row remains and the label reads "Places been to".
        store("Louvre", "", 48.8606, 2.3376, true);
        store("Orsay", "", 48.86, 2.3266, false);
        start(true);
        drawer(2);
        SettingsFragment settings = (SettingsFragment) shown();
        assertEquals("Settings", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        ListPreference filter = (ListPreference) settings.findPreference("pref_filters_filter");
        assertEquals("showing_all", filter.getValue());
        // Values set through the fragment's preferences land in the shared preferences, which are
        // checked below.
        filter.setValue("showing_been_to");
        ((ListPreference) settings.findPreference("pref_filters_radius")).setValue("1000");
        CheckBoxPreference advanced = (CheckBoxPreference) settings.findPreference("pref_filters_advanced_search");
        assertFalse(advanced.isChecked());
        advanced.performClick();

        assertEquals("showing_been_to", prefs().getString("pref_filters_filter", null));
        assertEquals("1000", prefs().getString("pref_filters_radius", null));
        assertTrue(prefs().getBoolean("pref_filters_advanced_search", false));

        drawer(0);
        assertEquals("Places been to", text(R.id.filtersLabel));
        assertEquals(java.util.Collections.singletonList("Louvre||"), rows(view(R.id.placesList)));
    }
}
