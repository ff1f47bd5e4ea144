/*
 * Holds a black triangular needle pointing straight up from an oval's centre and draws it rotated
 * about that centre; the path has to be set before drawing.
 */
package com.telnedor.prtgandroid.models.gauges;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class Pointer
{	
	private Path mPath = null;
	private Paint mPainter;
	private RectF mOvalRect;
	private float mRotation;

	public Pointer()
	{
		mPainter = new Paint();
		mPainter.setAntiAlias(true);
		mPainter.setColor(Color.BLACK);
		mPainter.setStrokeCap(Paint.Cap.BUTT);
		mPainter.setStyle(Paint.Style.FILL_AND_STROKE);
		mPainter.setStrokeWidth(1);
	}
	
	/**
	 * Keeps a reference to the oval as the pivot. The tip sits at the oval's top and the base 10
	 * px below centre, a tenth of the width wide; e.g. a width of 200 gives a 20 px base.
	 */
	public void setPath(RectF ovalRect, float offsetY, float pointerRotation)
	{
		mOvalRect = ovalRect;
		mRotation = pointerRotation;
		float offset = ovalRect.width() / 20;
		
		mPath = new Path();
		mPath.moveTo(ovalRect.centerX(), ovalRect.top);
		mPath.lineTo(ovalRect.centerX() - offset, ovalRect.centerY() + 10);
		mPath.lineTo(ovalRect.centerX() + offset, ovalRect.centerY() + 10);
		
		mPath.close();
	}
	
	public void setIsWidget(boolean isWidget) {
		if (isWidget)
			mPainter.setShadowLayer(2.0f, 1, 1, Color.BLACK);
	}
	
	public void draw(Canvas canvas)
	{
		// Does nothing until setPath has run; save and restore leave the caller's canvas
		// unrotated.
		if(mPath != null)
		{
			canvas.save();
			canvas.rotate(mRotation, mOvalRect.centerX(), mOvalRect.centerY());
			
			canvas.drawPath(mPath, mPainter);
			canvas.restore();
		}
	}	
}
