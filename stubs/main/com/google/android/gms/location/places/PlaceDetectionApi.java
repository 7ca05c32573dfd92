/*
 * Stand-in for Google Play services' Places API (see stubs/ in the README): the places around the device are
 * those handed to it; detection fails when a test says so, or for a client that is not connected
 * or lacks the API.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class PlaceDetectionApi {
    private final List<Place> around = new ArrayList<>();
    private boolean failing;

    /** Hands a place around the device to the stand-in. */
    public synchronized void hand(Place place) {
        around.add(place);
    }

    /** Makes the next detections fail, or succeed again. */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Forgets the handed places and the failure. */
    public synchronized void reset() {
        around.clear();
        failing = false;
    }

    synchronized Place find(String placeId) {
        for (Place place : around) {
            if (place.getId().equals(placeId)) {
                return place;
            }
        }
        return null;
    }

    public synchronized PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        if (failing || !client.answers(Places.PLACE_DETECTION_API)) {
            return new PendingResult<>(new PlaceLikelihoodBuffer(Status.FAILURE, likelihoods));
        }
        for (Place place : around) {
            likelihoods.add(new PlaceLikelihood(place));
        }
        return new PendingResult<>(new PlaceLikelihoodBuffer(Status.SUCCESS, likelihoods));
    }
}
