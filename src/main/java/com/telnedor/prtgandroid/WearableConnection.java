package com.telnedor.prtgandroid;

import android.content.Context;

import o0.h_2;
import o0.l_2;

import y.f_2;
import y.j_2;

/**
 * Owns one client built from the given context. Callers register and remove their own listener and
 * send messages by path.
 */
public class WearableConnection {

    private f_2 client;

    private f_2 buildClient(Context context) {
        return new f_2.a_2(context).a(l_2.m).b();
    }

    public WearableConnection(Context context) {
        this.client = buildClient(context);
    }

    public void disconnect() {
        if (client != null && client.k()) {
            client.f();
        }
    }

    public void addListener(h_2.a_2 listener) {
        l_2.c.c(client, listener);
    }

    /**
     * The callback receives the send result. Replies come back separately through the registered
     * listener.
     */
    public void sendMessage(String deviceId, String message, byte[] data, j_2 callback) {
        if (!client.k()) {
            client.d();
        }

        l_2.c.b(client, deviceId, message, data).e(callback);
    }

    public void removeListener(h_2.a_2 listener) {
        l_2.c.a(client, listener);
    }


}
