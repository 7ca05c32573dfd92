/* Stand-in for Google Play services' Places API (see stubs/ in the README): a place around the device. */
package com.google.android.gms.location.places;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final String id;
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;
    private final CharSequence phoneNumber;
    private final float rating;
    private final Uri websiteUri;
    final Bitmap photo;

    /** Phone, website and photo may be null; a rating of 0 or less means none. */
    public Place(String id, CharSequence name, CharSequence address, LatLng latLng,
                 CharSequence phoneNumber, float rating, Uri websiteUri, Bitmap photo) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.phoneNumber = phoneNumber;
        this.rating = rating;
        this.websiteUri = websiteUri;
        this.photo = photo;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public CharSequence getPhoneNumber() {
        return phoneNumber;
    }

    public float getRating() {
        return rating;
    }

    public Uri getWebsiteUri() {
        return websiteUri;
    }
}
