/*
 * Draws a bitfield as a grid of circles, with one circle per lookup entry. A circle is filled when
 * its bit in the raw last value is 1 and outlined when it is 0. Its color is the status index
 * stored in that lookup entry. loadJson must run first to fill the per-bit lists and row width;
 * without both lookups and lastvalueraw, the gauge is only marked invalid. Each renderToCanvas
 * call re-derives the text layout from the canvas size, draws the title and value text unless in
 * widget mode, then draws the circles; getPicture records that into a Picture.
 */
package com.telnedor.prtgandroid.models.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

public class BitfieldGauge extends BaseLookupGauge
{
	/**
	 * Parallel lists indexed by bit position: this one holds the bit (0 or 1), and the next holds
	 * the status index for the same position.
	 */
	private List<Integer> bitfieldArray;
	private List<Integer> bitfieldStatusArray;

	/**
	 * Square-ish grid width, e.g. 5 bits gives ceil(sqrt(5)) = 3, so indices 0–2 fill row 0 and
	 * 3–4 fill row 1.
	 */
	private int mCirclesPerRow;
	private float mCenterX, mCenterY;
	
	private int status;
	private String lastValueText = "";
	private String ellipsizedLastValueText = "";
	private String name = "";
	private String title = "";
	private String ellipsizedName = "";
	private String ellipsizedTitle = "";
	
	private TextPaint mTextPainter = new TextPaint();
	
	public BitfieldGauge() {
		mTextPainter.setAntiAlias(true);
		mTextPainter.setTextSize(20);
		
		// Replaces the inherited last-value paint with a copy of mTextPainter, so it is
		// anti-aliased and bold but does not carry the base class's centering; buildValues sets
		// the alignment.
		mLastValuePainter = new TextPaint(mTextPainter);
		mLastValuePainter.setFakeBoldText(true);
	}
	
	private void buildGauge(JsonArray lookups, int lastValueRaw) {
		int numBits = lookups.size();
		
		bitfieldArray = new ArrayList<Integer>(numBits);
		bitfieldStatusArray = new ArrayList<Integer>(numBits);

		for(int i = 0; i < numBits; i++) {
			// Extracts bit i, e.g. a raw value of 5 (binary 101) with three lookups gives 1, 0, 1.
			int bitValue = (lastValueRaw >> i) & 1;
			bitfieldArray.add(i, bitValue);
			
			// Each lookup entry must be an array whose third element is the numeric status index;
			// a shorter entry makes Gson's get throw.
			bitfieldStatusArray.add(i, lookups.get(i).getAsJsonArray().get(2).getAsInt());

		}
		
		mCirclesPerRow = (int) Math.ceil(Math.sqrt(numBits));
	}

	/**
	 * Maps status indices 0–3 to the shared base paints; any other value returns null.
	 */
	private Paint getStatusColor(int status) {
		switch(status) {
		case 0: return mGreyPainter;
		case 1: return mGreenPainter;
		case 2: return mRedPainter;
		case 3: return mYellowPainter;
		}
		
		return null;
	}
	
	/**
	 * This changes the shared status paint in place, so it must be applied right before each
	 * circle is drawn.
	 */
	private void setPaintStyle(Paint paint, int bit, float strokeWidth) {
		Style style = bit == 1 ? Style.FILL_AND_STROKE : Style.STROKE;

		paint.setStyle(style);
		paint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	public void buildValues(int width, int height) {
		// Text may use 96% of the width. For example, a height of 400 gives a title size of 40 and
		// other text of 20, while a height of 100 gives 15 and max(10, 7.5) = 10.
		float maxTextWidth = width-0.04f*width;
		
		float titleTextSize = Math.max(15.0f, 0.1f*height);
		float textSize = Math.max(10.0f, 0.5f*titleTextSize);
		
		mTitlePainter.setTextSize(titleTextSize);
		mTextPainter.setTextSize(textSize);
		mLastValuePainter.setTextSize(textSize);
		
		Rect textRect = new Rect();
		mTitlePainter.getTextBounds(mName, 0, mName.length(), textRect);
		
		mTitlePainter.setTextAlign(Align.CENTER);
		mTextPainter.setTextAlign(Align.CENTER);
		mLastValuePainter.setTextAlign(Align.CENTER);
		
		ellipsizedTitle = TextUtils.ellipsize(Utilities.fromHtml(mName), mTitlePainter, maxTextWidth, TextUtils.TruncateAt.END).toString();
		ellipsizedName = TextUtils.ellipsize(Utilities.fromHtml(mName), mTextPainter, maxTextWidth, TextUtils.TruncateAt.END).toString();
		ellipsizedLastValueText = TextUtils.ellipsize(Utilities.fromHtml(lastValueText), mLastValuePainter, maxTextWidth, TextUtils.TruncateAt.END).toString();
	}
	
	@Override
	public Picture getPicture(int width, int height) {
		Picture picture = new Picture();
		
		Canvas c = picture.beginRecording(width, height);
			
		renderToCanvas(c);
		picture.endRecording();
			
		return picture;
	}
	
	@Override
	public boolean isWidget() {
		return mIsWidget;
	}

	@Override
	public void loadJson(JsonObject jsonObject) {
		if(jsonObject.has("id")) {
			mId = jsonObject.get("id").getAsInt();
		}
		
		// Name, status and last value are read only when both required keys exist; the raw value
		// goes through BigDecimal.intValue, which drops any fraction.
		if(jsonObject.has("lookups") && jsonObject.has("lastvalueraw")) {		
			if(jsonObject.has("name")) {
				mName = jsonObject.get("name").getAsString();
			}
			if(jsonObject.has("status")) {
				status = jsonObject.get("status").getAsInt();
			}
			if(jsonObject.has("lastvalue")) {
				lastValueText = jsonObject.get("lastvalue").getAsString();
			}
			
			buildGauge(jsonObject.get("lookups").getAsJsonArray(), jsonObject.get("lastvalueraw").getAsBigDecimal().intValue());
		} else {
			// mId may still have been set above even though the gauge is invalid.
			mIsValid = false;
		}
	}
	
	@Override
	public void renderToCanvas(Canvas c) {
		buildValues(c.getWidth(), c.getHeight());
		
		if(!isWidget()) {
			c.drawText(ellipsizedTitle, 0.5f*c.getWidth(), 0.1f*c.getHeight(), mTitlePainter);
			c.drawText(ellipsizedLastValueText, 0.5f*c.getWidth(), 0.95f*c.getHeight(), mLastValuePainter);
		}
				
		// Only the inset rectangle's height, 70% of the canvas height, is used to size the cells.
		RectF r = new RectF(0, 0, c.getWidth(), c.getHeight());
		r.inset(0.1f*c.getWidth(), 0.15f*c.getHeight());
		
		float xOffset = 0.15f*c.getWidth();
		if(mIsWidget) {
			xOffset = 0.2f*c.getWidth();
		}
		float yOffset = 0.15f*c.getHeight();
		float radius;
		
		// For example, a 400×300 canvas with 4 bits has 2 per row, so r.height() is 210, the cell
		// size is 105 and the radius is 52.5 − 5.25 = 47.25.
		int size = (int) (r.height() / mCirclesPerRow);
		radius = 0.5f*size;
		radius = 0.5f*size - 0.1f*radius;
		
		for(int i = 0; i < bitfieldArray.size(); i++) {
			int row = i / mCirclesPerRow;
			int col = i % mCirclesPerRow;
						
			// The cell center is offset by 15% of the height, and by 15% of the width (20% in
			// widget mode).
			double x = col*size + size*0.5;
			double y = row*size + size*0.5;
			
			Paint painter = getStatusColor(bitfieldStatusArray.get(i));
			// The stroke is 20% of the radius, which sets the ring thickness for unset bits.
			setPaintStyle(painter, bitfieldArray.get(i), 0.2f*radius);
			
			c.drawCircle((float) x+xOffset, (float) y+yOffset, radius, painter);
		}
	}

	/**
	 * Drawing options that this gauge accepts but does not act on.
	 */
	@Override
	public void setDrawMinimumMaximumValues(boolean drawMinimumMaximumValues) {
	}

	@Override
	public void setDrawNameSeparately(boolean drawNameSeparately) {
	}

	@Override
	public void setDrawOutline(boolean drawOutline) {
	}

	@Override
	public void setDrawWhiteBackground(boolean drawWhiteBackground) {
	}

	@Override
	public void setLastUpdated(String lastUpdated) {
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}
}
