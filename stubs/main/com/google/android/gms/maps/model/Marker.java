/*
 * Stand-in for Google Play services' maps model (see stubs/ in the README): a marker on a map.
 * showInfoWindow() shows the map's info window for it, as a tap on the marker does.
 */
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;
    private final InfoWindowHost host;

    /** The map that shows the marker's info window. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);
    }

    public Marker(MarkerOptions options, InfoWindowHost host) {
        this.options = options;
        this.host = host;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
