/*
 * Stand-in for the geocoding server behind android.location.Geocoder (see stubs/ in the README): a
 * Robolectric shadow, registered in robolectric.properties, that answers the two synchronous calls
 * from a table of (address, latitude, longitude) entries handed to it by a test or a run, or
 * fails as an unreachable server does.
 */
package me.solvadex.togoto.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocodingStandIn {
    private static final List<Address> table = new ArrayList<>();
    private static boolean failing;

    /** Hands an address and its coordinates to the stand-in. */
    public static synchronized void hand(String address, double latitude, double longitude) {
        Address entry = new Address(Locale.getDefault());
        entry.setAddressLine(0, address);
        entry.setLatitude(latitude);
        entry.setLongitude(longitude);
        table.add(entry);
    }

    public static synchronized void reset() {
        table.clear();
        failing = false;
    }

    /** Makes every lookup fail, as when the server cannot be reached. */
    public static synchronized void setFailing(boolean failing) {
        GeocodingStandIn.failing = failing;
    }

    private static synchronized void reach() throws IOException {
        if (failing) {
            throw new IOException("geocoding server unreachable");
        }
    }

    /** The entries whose address is the given text, case aside. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        reach();
        List<Address> found = new ArrayList<>();
        synchronized (GeocodingStandIn.class) {
            for (Address entry : table) {
                if (found.size() < maxResults && entry.getAddressLine(0).equalsIgnoreCase(locationName.trim())) {
                    found.add(entry);
                }
            }
        }
        return found;
    }

    /** The entry nearest to the given coordinates; none when the table is empty. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        reach();
        List<Address> found = new ArrayList<>();
        float[] distance = new float[1];
        float nearest = Float.MAX_VALUE;
        synchronized (GeocodingStandIn.class) {
            for (Address entry : table) {
                Location.distanceBetween(latitude, longitude, entry.getLatitude(), entry.getLongitude(), distance);
                if (maxResults > 0 && distance[0] < nearest) {
                    nearest = distance[0];
                    found.clear();
                    found.add(entry);
                }
            }
        }
        return found;
    }
}
