/* Stand-in for Google Play services' Places API (see stubs/ in the README). */
package com.google.android.gms.location.places;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class PlacePhotoResult implements Result {
    private final Status status;
    private final Bitmap bitmap;

    PlacePhotoResult(Status status, Bitmap bitmap) {
        this.status = status;
        this.bitmap = bitmap;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
