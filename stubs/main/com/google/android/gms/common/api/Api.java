/* Stand-in for Google Play services' common API (see stubs/ in the README): an API a client adds. */
package com.google.android.gms.common.api;

public class Api {
}
