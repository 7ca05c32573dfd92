/* Stand-in for Google Play services' Places API (see stubs/ in the README): a photo of a place, scaled on request. */
package com.google.android.gms.location.places;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class PlacePhotoMetadata {
    private final Bitmap photo;

    PlacePhotoMetadata(Bitmap photo) {
        this.photo = photo;
    }

    /** The photo scaled down, keeping its proportions, to fit within maxWidth x maxHeight. */
    public PendingResult<PlacePhotoResult> getScaledPhoto(GoogleApiClient client, int maxWidth, int maxHeight) {
        if (!client.answers(Places.GEO_DATA_API)) {
            return new PendingResult<>(new PlacePhotoResult(Status.FAILURE, null));
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / photo.getWidth(), (float) maxHeight / photo.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
                Math.max(1, Math.round(photo.getHeight() * scale)), true);
        return new PendingResult<>(new PlacePhotoResult(Status.SUCCESS, scaled));
    }
}
