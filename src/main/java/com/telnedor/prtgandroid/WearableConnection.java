/*
 * Wraps one Google API client built with the Wearable API, which sends messages to a node by id
 * and adds or removes message listeners. The constructor only builds the client; sendMessage
 * starts connecting when needed.
 */
package com.telnedor.prtgandroid;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;

public class WearableConnection {

    private GoogleApiClient client;

    private GoogleApiClient buildClient(Context context) {
        return new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
    }

    public WearableConnection(Context context) {
        this.client = buildClient(context);
    }

    /**
     * The guard lets this be called when the client was never connected.
     */
    public void disconnect() {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    public void addListener(MessageApi.MessageListener listener) {
        Wearable.MessageApi.addListener(client, listener);
    }

    public void sendMessage(String deviceId, String message, byte[] data, ResultCallback<MessageApi.SendMessageResult> callback) {
        // connect() returns before the connection finishes, so the send's result reaches the
        // caller only through the callback.
        if (!client.isConnected()) {
            client.connect();
        }

        Wearable.MessageApi.sendMessage(client, deviceId, message, data).setResultCallback(callback);
    }

    public void removeListener(MessageApi.MessageListener listener) {
        Wearable.MessageApi.removeListener(client, listener);
    }


}
