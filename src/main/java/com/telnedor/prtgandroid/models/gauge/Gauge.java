/*
 * Contract shared by every gauge type: callers build one from JSON, set colors, display mode and
 * drawing options, and lay it out for a size with buildValues. They then either get a recorded
 * Picture or render directly onto a Canvas.
 */
package com.telnedor.prtgandroid.models.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;

import com.google.gson.JsonObject;

public interface Gauge {
    String getName();

    boolean isWidget();

    void setIsWidget(boolean isWidget);

    void loadJson(JsonObject o);

    void buildValues(int width, int height);

    // get the gauge drawing:
    Picture getPicture(int width, int height);

    void setTitle(String title);

    void setColors(Context context);

    void setDrawNameSeparately(boolean drawNameSeparately);

    void setDrawMinimumMaximumValues(boolean drawMinimumMaximumValues);

    void setDrawOutline(boolean drawOutline);

    void setDrawWhiteBackground(boolean drawWhiteBackground);

    void setLastUpdated(String lastUpdated);

    void renderToCanvas(Canvas canvas);

    int getId();

    boolean isValid();
}
