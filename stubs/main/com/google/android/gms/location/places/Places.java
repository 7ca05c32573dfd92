/*
 * Stand-in for Google Play services' Places API (see stubs/ in the README): it finds no place by itself; it
 * answers with the places that a test or a run hands to Places.PlaceDetectionApi.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
    public static final Api GEO_DATA_API = new Api();
    public static final Api PLACE_DETECTION_API = new Api();
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
