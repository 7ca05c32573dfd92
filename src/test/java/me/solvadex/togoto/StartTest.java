package me.solvadex.togoto;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import me.solvadex.togoto.fragments.PlacesFragment;
import me.solvadex.togoto.fragments.TutorialFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheTutorialAndGotItWalksItToThePlaces() {
        start(false);
        assertTrue(shown() instanceof TutorialFragment);
        for (int step = 0; step < 7; step++) {
            ViewPager pager = view(R.id.pager);
            assertEquals(step, pager.getCurrentItem());
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, step)).getView();
            assertEquals(app.getString(app.getResources().getIdentifier("title_step_" + step, "string", app.getPackageName())),
                    ((TextView) page.findViewById(R.id.title)).getText().toString());
            click(R.id.gotit);
        }
        assertTrue(shown() instanceof PlacesFragment);
        assertTrue(prefs().getBoolean("tutorial_done", false));
    }
}
