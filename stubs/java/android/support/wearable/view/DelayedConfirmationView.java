// Stand-in for the wearable support library's DelayedConfirmationView (not served): a circled image
// that tells its listener of each tap; once started (m) it runs a timer of the total time, drawn as
// a filling ring, and tells the listener when it ends, unless reset (l) before.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class DelayedConfirmationView extends CircledImageView {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener listener;
    private long total;
    private long start = -1;
    private final Runnable end = () -> {
        l();
        listener.onTimerFinished(this);
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setOnClickListener(v -> listener.onTimerSelected(v));
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long total) {
        this.total = total;
    }

    public void m() {
        start = SystemClock.uptimeMillis();
        postDelayed(end, total);
        invalidate();
    }

    public void l() {
        removeCallbacks(end);
        start = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (start < 0) return;
        float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) total);
        float inset = ring.getStrokeWidth() / 2;
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 360 * done, false, ring);
        invalidate();
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
