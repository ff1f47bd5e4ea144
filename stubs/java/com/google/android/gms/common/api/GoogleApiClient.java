// Stand-in for Play services' API client, replacing the served class (it can't connect to Play
// services here): a client of the stand-in Wearable message layer, on the phone's node.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.wearable.Wearable;

public class GoogleApiClient {
    private boolean connected;

    /** The node whose messages this client sends and hears. */
    public String node() {
        return Wearable.PHONE;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        public Builder(Context context) {}

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
