/* Stand-in for Google Play services' Places API (see stubs/ in the README): a filter of the places detected. */
package com.google.android.gms.location.places;

public class PlaceFilter {
}
