// Stand-in for Play services' API client, replacing the served class (it can't connect to Play
// services here): a client of the stand-in Wearable message layer. Phone and watch share this
// process: a client built for an activity is the watch's (the watch app's screens), any other the
// phone's (its services).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.wearable.Wearable;

public class GoogleApiClient {
    private final String node;
    private boolean connected;

    GoogleApiClient(String node) {
        this.node = node;
    }

    /** The node whose messages this client sends and hears. */
    public String node() {
        return node;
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
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context instanceof Activity ? Wearable.WATCH : Wearable.PHONE);
        }
    }
}
