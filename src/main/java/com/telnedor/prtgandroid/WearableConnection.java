package com.telnedor.prtgandroid;

import android.content.Context;

import com.google.android.gms.common.api.f;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.n;

/**
 * Owns one client built from the given context. Callers register and remove their own listener and
 * send messages by path.
 */
public class WearableConnection {

    private f client;

    private f buildClient(Context context) {
        return new f.a(context).a(n.f).b();
    }

    public WearableConnection(Context context) {
        this.client = buildClient(context);
    }

    public void disconnect() {
        if (client != null && client.d()) {
            client.c();
        }
    }

    public void addListener(j.a listener) {
        n.c.a(client, listener);
    }

    /**
     * The callback receives the send result. Replies come back separately through the registered
     * listener.
     */
    public void sendMessage(String deviceId, String message, byte[] data, com.google.android.gms.common.api.j<j.b> callback) {
        if (!client.d()) {
            client.b();
        }

        n.c.a(client, deviceId, message, data).a(callback);
    }

    public void removeListener(j.a listener) {
        n.c.b(client, listener);
    }


}
