/*
 * Draws a two-sided switch: an outlined box split into left and right halves, driven by a lookup
 * list of exactly two entries. The half whose lookup value equals the raw last value is filled
 * with that entry's status color, and the other half gets a transparent paint. A lookup count
 * other than two, an empty status string, or a raw value matching neither entry marks the gauge
 * invalid. setColors must run before drawing, because the outline, text and transparent paints get
 * their colors only there.
 */
package com.telnedor.prtgandroid.models.gauge;

import android.content.Context;
import android.content.res.Resources;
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
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

public class BooleanGauge extends BaseLookupGauge
{
	private int status;
	private String lastValueText = "";
	private String ellipsizedLastValueText = "";
	private String name = "";
	private String title = "";
	private String ellipsizedName = "";
	private String ellipsizedTitle = "";
	
	/**
	 * Only the transparent paint is created here; buildGauge points the left and right paints at
	 * either a shared status paint or the transparent one.
	 */
	private Paint mLeftPainter, mRightPainter, mTransparentPainter = new Paint();
	private TextPaint mTextPainter = new TextPaint();
	// Separate from the inherited painter, which keeps the widget styling of the base class
	private TextPaint mLastValuePainter;
	
	private float mCenterX, mCenterY;
	
	private Paint mOutlinePainter;
	
	public BooleanGauge() {
		mTextPainter.setAntiAlias(true);
		mTextPainter.setTextSize(20);
		
		mLastValuePainter = new TextPaint(mTextPainter);
		mLastValuePainter.setFakeBoldText(true);
		
		// A 3-pixel outline around the whole switch, colored with the text color in setColors.
		mOutlinePainter = new Paint();
		mOutlinePainter.setStyle(Style.STROKE);
		mOutlinePainter.setStrokeWidth(3.0f);
	}
	
	private void buildGauge(JsonArray lookups, int lastValueRaw) {
		if(lookups.size() != 2) {
			mIsValid = false;
			return;
		}
		
		// In each entry, element 0 is the value compared with the raw value and element 2 is the
		// status as a string.
		JsonArray contents[] = {lookups.get(0).getAsJsonArray(), lookups.get(1).getAsJsonArray()};
			
		// The first entry is checked first, so it wins if both share a value. For example, with
		// entries [0,…,"2"] and [1,…,"1"], a raw value of 1 fills the right half green and leaves
		// the left half transparent.
		if(contents[0].get(0).getAsInt() == lastValueRaw) {
			String s = contents[0].get(2).getAsString();
			if(!Utilities.isEmpty(s)) {
				mLeftPainter = getStatusColor(s);
			} else {
				mIsValid = false;
				return;
			}
			
			mRightPainter = mTransparentPainter;
		} else if(contents[1].get(0).getAsInt() == lastValueRaw) {
			String s = contents[1].get(2).getAsString();
			if(!Utilities.isEmpty(s))
				mRightPainter = getStatusColor(s);
			else {
				mIsValid = false;
				return;
			}
			
			mLeftPainter = mTransparentPainter;
		} else {
			// With no match, the left and right paints keep whatever they held before.
			mIsValid = false;
		}
	}
	
	private Paint getStatusColor(String paintInfo) {
		// Integer.parseInt throws on non-numeric text; parsed values outside 0–3 return null.
		int status = Integer.parseInt(paintInfo);
		
		switch(status) {
		case 0: return mGreyPainter;
		case 1: return mGreenPainter;
		case 2: return mRedPainter;
		case 3: return mYellowPainter;
		}
		
		return null;
	}

	@Override
	public void buildValues(int width, int height) {
		// The center is stored for renderToCanvas, which builds every rectangle around it.
		mCenterX = 0.5f*width;
		mCenterY = 0.5f*height;
		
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
			mIsValid = false;
		}
	}

	@Override
	public void renderToCanvas(Canvas c) {
		buildValues(c.getWidth(), c.getHeight());
		
		float scale = 1.f;
		
		if(isWidget()) {
			// A widget draws no text and enlarges the switch by half.
			scale = 1.5f;
		} else {
			c.drawText(ellipsizedTitle, 0.5f*c.getWidth(), 0.1f*c.getHeight(), mTitlePainter);
			c.drawText(ellipsizedLastValueText, 0.5f*c.getWidth(), 0.95f*c.getHeight(), mLastValuePainter);
		}
		
		// The outer box spans ±25% of the width and ±10% of the height, times the scale. For
		// example, a 400×200 view gives 100..300 by 80..120.
		RectF rect = new RectF(mCenterX-0.25f*c.getWidth()*scale, mCenterY-0.1f*c.getHeight()*scale, mCenterX+0.25f*c.getWidth()*scale, mCenterY+0.1f*c.getHeight()*scale);

		c.drawRect(rect, mOutlinePainter);
		
		rect = new RectF(mCenterX-0.25f*c.getWidth()*scale, mCenterY-0.1f*c.getHeight()*scale, mCenterX, mCenterY+0.1f*c.getHeight()*scale);
		// A 5% inset keeps the fill inside the outline; the left half 100..200 by 80..120 becomes
		// 105..195 by 82..118.
		rect.inset(rect.width() * 0.05f, rect.height() * 0.05f);
		c.drawRect(rect, mLeftPainter);
		
		rect = new RectF(mCenterX, mCenterY-0.1f*c.getHeight()*scale, mCenterX+0.25f*c.getWidth()*scale, mCenterY+0.1f*c.getHeight()*scale);
		rect.inset(rect.width() * 0.05f, rect.height() * 0.05f);
		c.drawRect(rect, mRightPainter);
	}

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
	public void setColors(Context context) {
		// The super call colors the inherited paints, including the base last-value paint that
		// this class's own field hides, so this class's text paints are colored separately below.
		super.setColors(context);
		
		Resources resources = context.getResources();
		
		// Transparent, so the unselected half shows only the outline.
		mTransparentPainter.setColor(resources.getColor(android.R.color.transparent, null));

		int textColor = resources.getColor(R.color.default_text, null);

		mTextPainter.setColor(textColor);
		mLastValuePainter.setColor(textColor);

		mOutlinePainter.setColor(textColor);
	}
	
	@Override
	public void setIsWidget(boolean isWidget) {
		this.mIsWidget = isWidget;
	}

	@Override
	public void setLastUpdated(String lastUpdated) {
	}
	
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
}
