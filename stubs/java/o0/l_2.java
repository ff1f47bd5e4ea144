// Stand-in for the watch build's renamed Wearable API: m the API for the client's builder, c its
// messages, d its nodes.
package o0;

import com.google.android.gms.wearable.Wearable;

public class l_2 {
    public static final Object m = Wearable.API;
    public static final h_2 c = new h_2();
    public static final k_2 d = new k_2();
}
