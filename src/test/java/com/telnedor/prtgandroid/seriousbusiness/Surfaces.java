package com.telnedor.prtgandroid.seriousbusiness;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test shadow: the surface a device gives a SurfaceView, valid and with a canvas to lock; each canvas
 * records what is drawn on it (kind, bitmap or text, position), and each posted one is a frame.
 */
@Implements(SurfaceView.class)
public class Surfaces extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        public final List<List<String>> frames = Collections.synchronizedList(new ArrayList<>());
        /** Runs after each frame is posted. */
        public volatile Runnable posted = () -> {};

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return new Drawing();
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Drawing();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames.add(((Drawing) canvas).calls);
            posted.run();
        }

        public List<String> last() {
            return frames.get(frames.size() - 1);
        }
    }

    /** A canvas noting each drawing call: "rect l t r b", "path l t r b" (its bounds), "text t x y", "bitmap name l t". */
    public static class Drawing extends Canvas {
        public final List<String> calls = new ArrayList<>();

        private static String at(float... values) {
            StringBuilder s = new StringBuilder();
            for (float v : values) {
                float r = Math.round(v * 100) / 100f;
                s.append(' ').append(r == (int) r ? String.valueOf((int) r) : String.valueOf(r));
            }
            return s.toString();
        }

        private static String name(Bitmap bitmap) {
            String d = shadowOf(bitmap).getDescription();
            return d.substring(d.lastIndexOf('/') + 1);
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            calls.add("rect" + at(r.left, r.top, r.right, r.bottom));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF r = new RectF();
            path.computeBounds(r, true);
            calls.add("path" + at(r.left, r.top, r.right, r.bottom));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            calls.add("text " + text + at(x, y));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            calls.add(name(bitmap) + at(left, top));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            calls.add(name(bitmap) + at(dst.left, dst.top));
        }
    }
}
