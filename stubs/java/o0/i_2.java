// Stand-in for the watch build's renamed message event, handing on to the served MessageEvent: f()
// its path, b() the node it came from, e() its data.
package o0;

import com.google.android.gms.wearable.MessageEvent;

public class i_2 {
    private final MessageEvent event;

    i_2(MessageEvent event) {
        this.event = event;
    }

    public String f() {
        return event.getPath();
    }

    public String b() {
        return event.getSourceNodeId();
    }

    public byte[] e() {
        return event.getData();
    }
}
