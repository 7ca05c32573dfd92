/* Stand-in for Google Play services' common API (see stubs/ in the README). */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
