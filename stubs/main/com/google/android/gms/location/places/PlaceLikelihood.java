/* Stand-in for Google Play services' Places API (see stubs/ in the README). */
package com.google.android.gms.location.places;

public class PlaceLikelihood {
    private final Place place;

    PlaceLikelihood(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
