/*
 * Declares the contract for a drawable gauge: its data comes from a Gson JsonObject, layout values
 * are computed for a given pixel width and height, and output goes either to an Android Picture or
 * straight onto a Canvas. Setters switch drawing options, colors, title and update text.
 */
package com.telnedor.prtgandroid.interfaces;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;

import com.google.gson.JsonObject;

public interface GaugeInterface {
	public void loadJson(JsonObject gaugeObj);
	public void buildValues(int width, int height);
	public Picture getPicture(int width, int height);
	public void renderToCanvas(Canvas canvas);
	public int getId();
	public String getName();
	public void setDrawNameSeparately(boolean drawNameSeparately);
	public void setDrawWhiteBackground(boolean drawWhiteBackground);
	public void setDrawOutline(boolean drawOutline);
	public void setDrawMinimumMaximumValues(boolean drawMinimumMaximumValues);
	public void setIsWidget(boolean isWidget);
	public void setColors(Context context);
	public void setLastUpdated(String lastUpdated);
	public void setTitle(String title);
	public boolean isValid();
}
