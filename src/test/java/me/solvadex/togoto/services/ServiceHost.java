package me.solvadex.togoto.services;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the services the app starts: each started intent is handled by its
 * service, then the answers it broadcasts are delivered.
 */
public class ServiceHost {

    /** Handles the started intents and returns their modes, in the order they were started. */
    public static List<Integer> runStartedServices() {
        List<Integer> modes = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            modes.add(intent.getIntExtra(FetchLocationIntentService.MODE_KEY, 0));
            Robolectric.setupService(FetchLocationIntentService.class).onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return modes;
    }
}
