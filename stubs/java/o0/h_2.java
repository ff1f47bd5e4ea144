// Stand-in for the watch build's renamed message API, handing on to the stand-in Wearable's: b sends
// a message to a node, c adds a listener a_2 (a(message) hears each message to the watch), a
// removes it; b_2 is a send's result.
package o0;

import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import y.Pending;
import y.f_2;

public class h_2 {
    public Pending b(f_2 client, String node, String path, byte[] data) {
        return new Pending(new b_2(Wearable.MessageApi.sendMessage(client, node, path, data).await()));
    }

    public void c(f_2 client, a_2 listener) {
        Wearable.MessageApi.addListener(client, listener);
    }

    public void a(f_2 client, a_2 listener) {
        Wearable.MessageApi.removeListener(client, listener);
    }

    public interface a_2 extends MessageApi.MessageListener {
        void a(i_2 message);

        @Override
        default void onMessageReceived(MessageEvent event) {
            a(new i_2(event));
        }
    }

    public static class b_2 extends y.i_2 {
        b_2(MessageApi.SendMessageResult result) {
            super(result.getStatus());
        }
    }
}
