// Stand-in for the watch build's renamed Play services API client: the stand-in GoogleApiClient on
// the watch's node; d() connects, k() tells whether it is connected, f() disconnects, and its
// builder a_2 takes the API (a) and builds it (b).
package y;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

public class f_2 extends GoogleApiClient {
    @Override
    public String node() {
        return Wearable.WATCH;
    }

    public void d() {
        connect();
    }

    public boolean k() {
        return isConnected();
    }

    public void f() {
        disconnect();
    }

    public static class a_2 {
        public a_2(Context context) {}

        public a_2 a(Object api) {
            return this;
        }

        public f_2 b() {
            return new f_2();
        }
    }
}
