// Stand-in for the watch build's pending result of a call (its renamed name is not in the code):
// e(callback) hands the result to the callback on the main thread.
package y;

import android.os.Handler;
import android.os.Looper;

public class Pending {
    private final i_2 result;

    public Pending(i_2 result) {
        this.result = result;
    }

    public void e(j_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(result));
    }
}
