/* Stand-in for Google Play services' maps model (see stubs/ in the README): a marker's icon. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
