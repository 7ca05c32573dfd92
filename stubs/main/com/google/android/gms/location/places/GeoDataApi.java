/* Stand-in for Google Play services' Places API (see stubs/ in the README): the photos of the handed places. */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class GeoDataApi {
    public PendingResult<PlacePhotoMetadataResult> getPlacePhotos(GoogleApiClient client, String placeId) {
        Place place = Places.PlaceDetectionApi.find(placeId);
        List<PlacePhotoMetadata> photos = new ArrayList<>();
        // Only places handed to PlaceDetectionApi are found; Google Play services' API asks
        // Google's servers.
        if (place == null || !client.answers(Places.GEO_DATA_API)) {
            return new PendingResult<>(new PlacePhotoMetadataResult(Status.FAILURE, photos));
        }
        if (place.photo != null) {
            photos.add(new PlacePhotoMetadata(place.photo));
        }
        return new PendingResult<>(new PlacePhotoMetadataResult(Status.SUCCESS, photos));
    }
}
