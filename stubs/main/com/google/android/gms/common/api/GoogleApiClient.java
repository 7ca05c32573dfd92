/*
 * Stand-in for Google Play services' GoogleApiClient (see stubs/ in the README): no Play services
 * app to connect to, so connect() and disconnect() only mark the client; the stand-in APIs answer
 * only a connected client that holds them.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    private final Set<Api> apis;
    private boolean connected;

    private GoogleApiClient(Set<Api> apis) {
        this.apis = apis;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    /** Whether a call to the given API can be answered. */
    public boolean answers(Api api) {
        return connected && apis.contains(api);
    }

    public static class Builder {
        private final Set<Api> apis = new HashSet<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
