// Stand-in for the watch build's renamed node API: a(client) gives the nodes connected to the
// client's (a_2, whose h() lists them): its peer, while the client is connected.
package o0;

import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

import y.Pending;
import y.f_2;

public class k_2 {
    public Pending a(f_2 client) {
        List<j_2> nodes = new ArrayList<>();
        if (client.k()) nodes.add(new j_2(Wearable.peer(client)));
        return new Pending(new a_2(nodes));
    }

    public static class a_2 extends y.i_2 {
        private final List<j_2> nodes;

        a_2(List<j_2> nodes) {
            super(com.google.android.gms.common.api.Status.RESULT_SUCCESS);
            this.nodes = nodes;
        }

        public List<j_2> h() {
            return nodes;
        }
    }
}
