/*
 * Geocodes one Place per intent on the IntentService worker thread. MODE_NORMAL turns its
 * coordinates into a multi-line address, and MODE_REVERSE turns its address into coordinates; each
 * uses only the first match. The place read from the intent is kept in a field that the update and
 * delivery helpers share. Results go out as a local broadcast with action FILTER_KEY, carrying the
 * updated place under PLACE_KEY. Failures send nothing, since only SUCCESS is broadcast.
 */
package me.solvadex.togoto.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.solvadex.togoto.database.DatabaseHandler;
import me.solvadex.togoto.entity.Place;

public class FetchLocationIntentService extends IntentService {

    public static final String PLACE_KEY         = "place";
    public static final String FILTER_KEY        = "me.solvadex.togoto.services.FetchLocationIntentService.PROCESS_RESPONSE";
    public static final String MODE_KEY          = "mode";
    public static final int MODE_NORMAL          = 1;
    public static final int MODE_REVERSE         = 2;
    private static final int SUCCESS             = 0;
    private static final int FAILURE_SERVICE_NOT_AVAILABLE = 1;

    private Place place;

    public FetchLocationIntentService() {
        super("FetchLocationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        place = (Place)intent.getSerializableExtra(PLACE_KEY);
        // MODE_KEY must hold an Integer; if the extra is absent, the cast unboxes null and throws.
        int mode = (Integer)intent.getSerializableExtra(MODE_KEY);

        List<Address> result = null;

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        if (mode == MODE_NORMAL)
                try {
                    // On an I/O failure result stays null, so none of the later branches act for
                    // this mode.
                    result = geocoder.getFromLocation(place.getLatitude(), place.getLongitude(), 1);
                } catch (IOException e) {
                    deliverResultToReceiver(FAILURE_SERVICE_NOT_AVAILABLE);
                }
        else if (mode == MODE_REVERSE) {
            try {
                result = geocoder.getFromLocationName(place.getAddress(), 1);
            } catch (IOException e) {
                // A failed lookup is no answer: the place keeps its coordinates.
                deliverResultToReceiver(FAILURE_SERVICE_NOT_AVAILABLE);
                return;
            }
        }
        if ((result != null) && (result.size() > 0))
        {
            if (mode == MODE_NORMAL) {
                Address address = result.get(0);
                ArrayList<String> addressFragments = new ArrayList<>();
                // getMaxAddressLineIndex is inclusive, so the loop runs up to and including it; a
                // value of -1 gives no lines and an empty address. For example, a street line and
                // a town line become one string split by the platform line separator.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
                updateAddress(TextUtils.join(System.getProperty("line.separator"), addressFragments));
                Log.v("Fetch Service", "Address found");
                deliverResultToReceiver(SUCCESS);
            }
            else if (mode == MODE_REVERSE)
            {
                updateCoordinates(new LatLng(result.get(0).getLatitude(), result.get(0).getLongitude()));
                Log.v("Fetch Service", "Coordinates found");
                deliverResultToReceiver(SUCCESS);
            }
        } else if (mode == MODE_REVERSE)
        {
            // When nothing matches, the coordinates are reset to 0,0 and SUCCESS is still
            // broadcast, so receivers get the place back.
            updateCoordinates(new LatLng(0.0,0.0));
            Log.v("Fetch Service", "Coordinates not found - resetting ");
            deliverResultToReceiver(SUCCESS);
        }
    }
    private void updateCoordinates(LatLng coordinates) {
        place.setCoordinates(coordinates);
        // Only a place with a nonzero ID is saved back; other places change only in the broadcast
        // copy. The consistent flag is set to true when both coordinates are nonzero and is never
        // cleared here, so a 0,0 reset leaves it as it was.
        if (place.getID() != 0)
        {
            if ((place.getCoordinates().latitude != 0.0) && (place.getCoordinates().longitude != 0.0))
                place.setConsistent(true);
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            db.updatePlace(place);
        }
    }

    /**
     * Unlike coordinates, the address is not saved to the database; it reaches others only through
     * the broadcast.
     */
    private void updateAddress(String address) {
        place.setAddress(address);
    }

    private void deliverResultToReceiver(int resultCode) {
        if (resultCode == SUCCESS) {
            Intent msgIntent = new Intent(FILTER_KEY);
            msgIntent.putExtra(PLACE_KEY, place);

            LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
        }
    }
}
