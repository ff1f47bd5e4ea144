/*
 * Base class for lookup-driven gauges that holds their shared state: id, name, validity flag,
 * widget flag, four status fill paints and two text paints. The constructor only sets up paint
 * styles, so setColors must run with a Context before drawing to give the paints real colors.
 * buildValues picks the widget or view sizing path from mIsWidget, which setIsWidget sets; both
 * subclasses shown override buildValues without calling it.
 */
package com.telnedor.prtgandroid.models.gauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import com.telnedor.prtgandroid.R;

public abstract class BaseLookupGauge implements Gauge
{
	protected boolean mIsValid = true;
	protected String mName = "";
	protected int mStatus = -1;
	
	protected Paint mGreenPainter, mYellowPainter, mRedPainter, mGreyPainter;
		
	protected TextPaint mTitlePainter, mLastValuePainter;
	
	protected int mId;
	protected boolean mIsWidget;
	
	public BaseLookupGauge() {
		mGreenPainter = new Paint();
		mGreenPainter.setAntiAlias(true);
		mGreenPainter.setStyle(Style.FILL_AND_STROKE);
		mGreenPainter.setStrokeWidth(1);
		
		// The copies are made after the green paint is styled, so all four share anti-aliasing,
		// FILL_AND_STROKE and width 1; only their colors differ, and those come from setColors.
		mYellowPainter = new Paint(mGreenPainter);
		mRedPainter = new Paint(mGreenPainter);
		mGreyPainter = new Paint(mGreenPainter);
				
		mTitlePainter = new TextPaint();
		mTitlePainter.setAntiAlias(true);
		mTitlePainter.setFakeBoldText(true);
		mTitlePainter.setTextAlign(Align.CENTER);

		// Copied after configuration, so it starts bold and centered like the title paint.
		mLastValuePainter = new TextPaint(mTitlePainter);		
	}
	
	private void buildView(int width, int height) {
	}
	
	/**
	 * Shadows are always applied; size and left alignment change only in landscape. For example, a
	 * height of 80 gives a title size of 16 and a last value size of max(10, 8) = 10.
	 */
	private void buildWidget(int width, int height) {
		mTitlePainter.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		mLastValuePainter.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
				
		if(width > height) {
			mTitlePainter.setTextSize(0.2f*height);
			mLastValuePainter.setTextSize(Math.max(10.0f, 0.1f*height));
			
			mTitlePainter.setTextAlign(Align.LEFT);
			mLastValuePainter.setTextAlign(Align.LEFT);
		}
	}
	
	@Override
	public void buildValues(int width, int height) {
		if(mIsWidget) {
			buildWidget(width, height);
		} else {
			buildView(width, height);
		}
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public boolean isValid() {
		return mIsValid;
	}
	
	@Override
	public void setColors(Context context) {
		// Text color uses the theme-taking Resources.getColor, while the status colors go through
		// ResourcesCompat; both pass a null theme.
		Resources resources = context.getResources();
		
		int textColor = resources.getColor(R.color.default_text, null);
		mTitlePainter.setColor(textColor);
		mLastValuePainter.setColor(textColor);

		mGreenPainter.setColor(ResourcesCompat.getColor(resources, R.color.up_icon_bg, null));
		mYellowPainter.setColor(ResourcesCompat.getColor(resources, R.color.warning_icon_bg, null));
		mRedPainter.setColor(ResourcesCompat.getColor(resources, R.color.down_icon_bg, null));
		mGreyPainter.setColor(ResourcesCompat.getColor(resources, R.color.unknown_icon_bg, null));
	}
	@Override
	public void setIsWidget(boolean isWidget) {
		this.mIsWidget = isWidget;
	}
}
