/* Stand-in for Google Play services' common API (see stubs/ in the README): how a call ended. */
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status(0);
    public static final Status FAILURE = new Status(1);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
