// Stand-in for Play services' Wearable API, replacing the served class (its client reaches neither
// Play services nor a watch here): the message layer between the two nodes of this process, the
// phone (this app) and its watch (the watch screens).
// A message goes to the listeners added on its node; one for the phone also waits in TO_PHONE until
// the system hands it to the listener service that the manifest declares for its path.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Wearable {
    public static final String PHONE = "phone", WATCH = "watch";
    public static final Object API = new Object();
    public static final Messages MessageApi = new Messages();
    public static final Nodes NodeApi = new Nodes();
    public static final Queue<MessageEvent> TO_PHONE = new ConcurrentLinkedQueue<>();
    public static final Map<String, List<MessageApi.MessageListener>> LISTENERS = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();

    /** The node the client's node is paired with. */
    public static String peer(GoogleApiClient client) {
        return client.node().equals(PHONE) ? WATCH : PHONE;
    }

    private static List<MessageApi.MessageListener> listeners(String node) {
        return LISTENERS.computeIfAbsent(node, n -> new CopyOnWriteArrayList<>());
    }

    private static void onMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    public static class Messages {
        /** Sends from the client's node to its peer; the listeners there hear it on the main thread. */
        public Pending<MessageApi.SendMessageResult> sendMessage(GoogleApiClient client, String node, String path, byte[] data) {
            int code = !client.isConnected() ? CommonStatusCodes.API_NOT_CONNECTED
                    : node.equals(peer(client)) ? CommonStatusCodes.SUCCESS : WearableStatusCodes.TARGET_NODE_NOT_CONNECTED;
            Message message = new Message(path, data, client.node(), new Status(code, WearableStatusCodes.getStatusCodeString(code)));
            if (code == CommonStatusCodes.SUCCESS) {
                if (node.equals(PHONE)) TO_PHONE.add(message);
                for (MessageApi.MessageListener listener : listeners(node)) onMain(() -> listener.onMessageReceived(message));
            }
            return new Pending<>(message);
        }

        public void addListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            listeners(client.node()).add(listener);
        }

        public void removeListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            listeners(client.node()).remove(listener);
        }
    }

    public static class Nodes {
        /** The nodes connected to the client's: its peer, while the client is connected. */
        public Pending<NodeApi.GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            List<Node> nodes = new ArrayList<>();
            if (client.isConnected()) nodes.add(new Peer(peer(client)));
            return new Pending<>(new ConnectedNodes(nodes));
        }
    }

    private static class Peer implements Node {
        private final String id;

        Peer(String id) {
            this.id = id;
        }

        public String getId() { return id; }
        public String getDisplayName() { return id; }
        public boolean isNearby() { return true; }
    }

    private static class ConnectedNodes implements NodeApi.GetConnectedNodesResult {
        private final List<Node> nodes;

        ConnectedNodes(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() { return nodes; }
        public Status getStatus() { return Status.RESULT_SUCCESS; }
    }

    /** A call's result, at once (await) or for a callback on the main thread. */
    public static class Pending<R extends Result> {
        private final R result;

        Pending(R result) {
            this.result = result;
        }

        public R await() {
            return result;
        }

        public void setResultCallback(ResultCallback<? super R> callback) {
            onMain(() -> callback.onResult(result));
        }
    }

    /** A message as its node hears it, and as its sender's result. */
    private static class Message implements MessageEvent, MessageApi.SendMessageResult {
        private final int id = ids.incrementAndGet();
        private final String path, source;
        private final byte[] data;
        private final Status status;

        Message(String path, byte[] data, String source, Status status) {
            this.path = path;
            this.data = data;
            this.source = source;
            this.status = status;
        }

        public int getRequestId() { return id; }
        public String getPath() { return path; }
        public String getSourceNodeId() { return source; }
        public byte[] getData() { return data; }
        public Status getStatus() { return status; }
    }
}
