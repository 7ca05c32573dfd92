/* Stand-in for Google Play services' maps (see stubs/ in the README): nothing to initialise here. */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {
    }
}
