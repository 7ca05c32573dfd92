/* Stand-in for Google Play services' Places API (see stubs/ in the README). */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlacePhotoMetadataResult implements Result {
    private final Status status;
    private final PlacePhotoMetadataBuffer photoMetadata;

    PlacePhotoMetadataResult(Status status, List<PlacePhotoMetadata> photos) {
        this.status = status;
        this.photoMetadata = new PlacePhotoMetadataBuffer(photos);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public PlacePhotoMetadataBuffer getPhotoMetadata() {
        return photoMetadata;
    }
}
