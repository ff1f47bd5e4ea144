/*
 * Turns one channel's JSON object into a 270-degree coloured dial with a pointer and texts, drawn
 * on an Android Canvas. loadJson reads the value and limits, rescales them to a 0–1000 scale and
 * stores coloured arcs as (start, sweep) angle pairs. buildValues lays out the dial and texts for
 * a given pixel size, and renderToCanvas draws from that shared state. getPicture runs buildValues
 * and then records renderToCanvas into a Picture. loadJson must come before buildValues, because
 * the pointer angle is taken from the scaled value and range, and nothing is drawn until
 * buildValues has created the oval.
 */
package com.telnedor.prtgandroid.models.gauges;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.GaugeInterface;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Gauge implements GaugeInterface {
	
	/**
	 * The dial sweeps 270 degrees and is centred on the top. Rotating by 135 moves Canvas angle 0
	 * (three o'clock) to the lower-left start of the dial.
	 */
	private static final int ROTATION_ANGLE_OFFSET = 135;
	
	// Data from the JSON request
	private int mId;
	public String name = "";
	public String ellipsizedName = "";
	public String ellipsizedTitle = "";
	public String title = "";
	public float minimum = 0;
	public float maximum = 100;
	public float graphmin = 0;
	public float graphmax = 100;
	/**
	 * Holds maximum - minimum, which is 1000 after rescaling or the grey default, or 0 when the
	 * raw limits are equal. valueToDegrees divides by it.
	 */
	public float range = 0;
	/**
	 * Canvas rotation applied to every arc so that arc angle 0 lands on the dial's start. It is
	 * 135 when the scaled minimum is 0.
	 */
	public float rotationAngle = 0;
	public String lastValueText = "";
	public String ellipsizedLastValueText = "";
	public String graphMinText = "";
	public String graphMaxText = "";
	public float lastvalueraw = 0;
	
	/**
	 * Built by setPointerPath as a triangle pointing straight up. It is turned into place at draw
	 * time by pointerRotation.
	 */
	public Path mPointerPath = null;
	public float pointerRotation = 0;
	/**
	 * Cleared by loadJson when the scaled value is negative.
	 */
	public boolean drawPointer = true;
	public boolean mIsWidget = false;

	private boolean mDrawWhiteBackground = false;

	private float mCenterX;
	/**
	 * Stays null until buildValues runs, and renderToCanvas draws nothing while it is null.
	 */
	private RectF mOvalRect = null;
	private RectF mOutlineRect = null;

	// Drawing options
	private boolean mDrawMinMaxValues = false;
	private boolean mDrawOutline = false;
	private boolean mDrawNameSeparately = false;

	private float mLastValueY;
	private float mLastValueX;
	private float mChannelNameY;
	private float mTitleOffsetX;
	private float mTitleOffsetY;
	private float graphMaxY;
	private float graphMaxX;
	private float graphMinY;
	private float graphMinX;
	public float mInnerCircleX;
	public float mInnerCircleY;
	public float mInnerCircleRadius;

	private boolean mIsValid = true; // false for lookups and for values that are missing, strings or NaN
	
	/**
	 * Each pair is (start angle, sweep) in degrees on the 270-degree dial, measured before the
	 * rotationAngle rotation. The lists are drawn grey, green, yellow, red, so later colours paint
	 * over earlier ones.
	 */
	public ArrayList<Pair<Float, Float>> mGreenSegments = new ArrayList<Pair<Float, Float>>();
	public ArrayList<Pair<Float, Float>> mYellowSegments = new ArrayList<Pair<Float, Float>>();
	public ArrayList<Pair<Float, Float>> mRedSegments = new ArrayList<Pair<Float, Float>>();
	public ArrayList<Pair<Float, Float>> mGreySegments = new ArrayList<Pair<Float, Float>>();

	// Painters for drawing
	private Paint mOutlinePainter = new Paint();
	/**
	 * Every painter below is copied from the outline painter after it is configured, so they all
	 * inherit anti-aliasing and the 1px stroke. Segment colours stay at the Paint default until
	 * setColors runs.
	 */
	private Paint mBackgroundPainter;
	private Paint mGreenPainter;
	private Paint mYellowPainter;
	private Paint mRedPainter;
	private Paint mGreyPainter;
	private Paint mWhitePainter;
	private Paint mPointerPainter;
	private TextPaint mTextPainter;
	private TextPaint mLastValuePainter;
	private TextPaint mGraphMaxPainter;
	private TextPaint mTitlePainter;

	public Gauge() {

		mOutlinePainter.setAntiAlias(true);
		mOutlinePainter.setTextSize(20);
		mOutlinePainter.setStyle(Style.STROKE);
		mOutlinePainter.setStrokeWidth(1.0f);

		// For clearing the background before the others are inserted
		mBackgroundPainter = new Paint(mOutlinePainter);
		// CLEAR makes the inner circle punch a transparent hole through the arcs instead of
		// painting a colour.
		mBackgroundPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mBackgroundPainter.setStyle(Style.FILL_AND_STROKE);

		// For segments
		mGreenPainter = new Paint(mOutlinePainter);
		mGreenPainter.setStyle(Style.FILL_AND_STROKE);
		mYellowPainter = new Paint(mOutlinePainter);
		mYellowPainter.setStyle(Style.FILL_AND_STROKE);
		mRedPainter = new Paint(mOutlinePainter);
		mRedPainter.setStyle(Style.FILL_AND_STROKE);
		mGreyPainter = new Paint(mOutlinePainter);
		mGreyPainter.setStyle(Style.FILL_AND_STROKE);

		// For a gauge in general
		mWhitePainter = new Paint(mOutlinePainter);
		mWhitePainter.setStyle(Style.FILL_AND_STROKE);
		mWhitePainter.setColor(Color.WHITE);

		mPointerPainter = new Paint(mOutlinePainter);
		mPointerPainter.setColor(Color.BLACK);
		mPointerPainter.setStrokeCap(Cap.BUTT);
		mPointerPainter.setStyle(Style.FILL_AND_STROKE);
		mPointerPainter.setStrokeWidth(1.0f);

		mTextPainter = new TextPaint();
		mTextPainter.setAntiAlias(true);
		mTextPainter.setColor(Color.BLACK);
		mTextPainter.setTextSize(20);

		mLastValuePainter = new TextPaint(mTextPainter);
		mLastValuePainter.setFakeBoldText(true);

		mGraphMaxPainter = new TextPaint(mTextPainter);
		mGraphMaxPainter.setTextAlign(Align.RIGHT);

		mTitlePainter = new TextPaint();
		mTitlePainter.setAntiAlias(true);
		mTitlePainter.setColor(Color.BLACK);
		mTitlePainter.setTextSize(30);
		mTitlePainter.setTextAlign(Align.CENTER);
		mTitlePainter.setFakeBoldText(true);
		mTitlePainter.setStyle(Style.FILL_AND_STROKE);
	}

	/**
	 * Looks up the outline and segment colours from app resources. It must run before drawing, or
	 * the segments keep their default paint colour.
	 */
	@Override
	public void setColors(Context context) {

		Resources resources = context.getResources();

		mOutlinePainter.setColor(resources.getColor(R.color.telnedor_dark_grey));
		mGreenPainter.setColor(resources.getColor(R.color.up_icon_bg));
		mYellowPainter.setColor(resources.getColor(R.color.warning_icon_bg));
		mRedPainter.setColor(resources.getColor(R.color.down_icon_bg));
		mGreyPainter.setColor(resources.getColor(R.color.unknown_icon_bg));
	}

	@Override
	public int getId()
	{
		return mId;
	}

	@Override
	public void setDrawWhiteBackground(boolean drawWhiteBackground)
	{
		mDrawWhiteBackground = drawWhiteBackground;
		// With a null xfermode the painter paints ordinary white, so the hole matches a white
		// background. Otherwise CLEAR erases it to transparency.
		mBackgroundPainter.setXfermode(drawWhiteBackground ? null : new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mBackgroundPainter.setColor(Color.WHITE);
	}

	@Override
	public void loadJson(JsonObject currentItem)
	{
		// Expects a name member. Every other member is optional and falls back to a default or
		// marks the gauge invalid.
		name = currentItem.get("name").getAsString();
		title = name;
		boolean isLookup = false;
		
		if (currentItem.has("id"))
			mId = currentItem.get("id").getAsInt();
		
		if (currentItem.has("islookup"))
			isLookup = currentItem.get("islookup").getAsBoolean();
		
		// Lookup channels and channels without a raw value get no segments or scaling. isValid
		// reports false for them so callers can skip them.
		if (isLookup)
			this.mIsValid = false;
		else if (!currentItem.has("lastvalueraw"))
			this.mIsValid = false;
		else
		{
			if (currentItem.has("lastvalue"))
				lastValueText = currentItem.get("lastvalue").getAsString();

			if (currentItem.has("graphmax"))
				graphMaxText = currentItem.get("graphmax").getAsString();

			if (currentItem.has("graphmin"))
				graphMinText = currentItem.get("graphmin").getAsString();

			int status = 0;
			if (currentItem.has("status"))
				status = currentItem.get("status").getAsInt();


			// Use the raw graph limits if they are available
			Float graphmaxraw = getItemIfPossible(currentItem, "graphmaxraw");
			// getItemIfPossible gives null for absent or non-numeric members. A missing max falls
			// back to 1000 and a missing min to 0, but either absence also sends the gauge down
			// the grey branch below.
			Float graphminraw = getItemIfPossible(currentItem, "graphminraw");
			if (graphmaxraw != null)
				maximum = graphmaxraw;
			else
				maximum = 1000;

			if (graphminraw != null)
				minimum = graphminraw;
			else
				minimum = 0;

			// Skip this gauge if last value is a string
			if (!currentItem.has("lastvalueraw") || isItemAString(currentItem, "lastvalueraw"))
				mIsValid = false;
			else
			{
				// NaN values make the gauge invalid
				if (currentItem.get("lastvalueraw").getAsString().toUpperCase().equals("NAN"))
				{
					mIsValid = false;
				}
				else
				{
					BigDecimal lastvalueraw = currentItem.get("lastvalueraw").getAsBigDecimal();
					// floatValue keeps the fraction, so 12.7 is stored as 12.7 before scaling.
					this.lastvalueraw = lastvalueraw.floatValue();

					// Limits are read unscaled here. checkMinMax widens the range so that every
					// limit and the value itself fit on the dial.
					Float limitminwarning = getItemIfPossible(currentItem, "limitminwarning");
					Float limitmaxwarning = getItemIfPossible(currentItem, "limitmaxwarning");

					Float limitminerror = getItemIfPossible(currentItem, "limitminerror");
					Float limitmaxerror = getItemIfPossible(currentItem, "limitmaxerror");
					
					// check if the values for limits are higher or lower than the max and min. If so, they will be the new max and min
					checkMinMax(limitminwarning);
					checkMinMax(limitmaxwarning);
					checkMinMax(limitminerror);
					checkMinMax(limitmaxerror);
					// The value also widens the range, so an out-of-range value still lands inside
					// the dial, at either end.
					checkMinMax(this.lastvalueraw);
					


					boolean limitMode = false;
					if (currentItem.has("limitmode"))
						limitMode = currentItem.get("limitmode").getAsBoolean();

					// Example: min 50, max 200 and value 125 give range 150. After scaling,
					// minimum is 0, maximum is 1000 and the value is round(75/150*1000) = 500.
					range = maximum - minimum;

					// Convert the values to a 0 - 1000 scale
					float min = minimum;
					// When range is 0, nothing is rescaled and the raw numbers are kept.
					if (range > 0)
					{
						// min is the pre-scaling minimum, so this always yields 0. The scaled
						// minimum is therefore the dial's start.
						minimum = Math.round((minimum - min ) / range * 1000);
						maximum = Math.round((maximum - min) / range * 1000);
						this.lastvalueraw = Math.round((this.lastvalueraw - min) / range * 1000);
						
						// Limits are rescaled only in limit mode, because only limit mode turns
						// them into segments.
						if (limitMode)
						{
							if (limitminwarning != null)
								limitminwarning = (float)Math.round((limitminwarning - min) / range * 1000);
							if (limitmaxwarning != null)
								limitmaxwarning = (float)Math.round((limitmaxwarning - min) / range * 1000);
							if (limitminerror != null)
								limitminerror = (float)Math.round((limitminerror - min) / range * 1000);
							if (limitmaxerror != null)
								limitmaxerror = (float)Math.round((limitmaxerror - min) / range * 1000);
						}
					}
					// Recomputed from the rescaled bounds, normally 1000, so valueToDegrees maps
					// 0..1000 onto 0..270 degrees.
					range = maximum - minimum;

					// don't draw pointer if the value is negative
					if (this.lastvalueraw < 0)
						drawPointer = false; 
					
					// draw a grey default gauge if the raw graph limits are missing,
					// the value is negative or the status is one of these
					if (!(currentItem.has("graphmaxraw") && currentItem.has("graphminraw")) ||
							(status == 0 ||
									status == 1 ||
									status == 6 ||
									status == 7 ||
									status == 8 ||
									status == 9 ||
									status == 11 ||
									this.lastvalueraw < 0))
					{
						// The grey dial is a full 0–1000 arc with one segment covering all 270
						// degrees. Any limit segments added below still draw over it.
						minimum = 0;
						maximum = 1000;
						range = maximum-minimum;

						float start = valueToDegrees(minimum);
						// With start 0, this gives 135. The same ROTATION_ANGLE_OFFSET offset is
						// used for the pointer.
						rotationAngle = 135 - start;

						mGreySegments.add(new Pair<Float, Float>(start, valueToDegrees(maximum) - start));
					}
					else
					{
						// Normal case: one green arc over the whole dial, which the yellow and red
						// limit arcs then cover in part.
						float start = valueToDegrees(minimum);
						rotationAngle = 135 - start;

						mGreenSegments.add(new Pair<Float, Float>(start, valueToDegrees(maximum) - start));
					}

					// Lower limits become arcs from the dial's start up to the limit. Upper limits
					// become arcs from the limit to the end. Example: a scaled min warning of 200
					// gives a yellow arc (0, 54).
					if (limitMode)
					{	
						// don't draw segments if the value is negative
						if (this.lastvalueraw >= 0)
						{
							if (limitminwarning != null)
							{
								float start = valueToDegrees(minimum);
								mYellowSegments.add(new Pair<Float, Float>(start, valueToDegrees(limitminwarning) - start));
							}

							// Red is drawn after yellow, so an error arc covers the overlapping
							// part of a warning arc.
							if (limitminerror != null)
							{
								float start = valueToDegrees(minimum);
								mRedSegments.add(new Pair<Float, Float>(start, valueToDegrees(limitminerror) - start));
							}

							if (limitmaxwarning != null)
							{
								float start = valueToDegrees(limitmaxwarning);
								mYellowSegments.add(new Pair<Float, Float>(start, valueToDegrees(maximum) - start));
							}

							if (limitmaxerror != null)
							{
								float start = valueToDegrees(limitmaxerror);
								mRedSegments.add(new Pair<Float, Float>(start, valueToDegrees(maximum) - start));
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isValid()
	{
		return mIsValid;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setDrawOutline(boolean drawOutline)
	{
		mDrawOutline = drawOutline;
	}

	@Override
	public void setDrawMinimumMaximumValues(boolean drawMinimumMaximumValues) 
	{	
		mDrawMinMaxValues = drawMinimumMaximumValues;
	}

	@Override
	public void setDrawNameSeparately(boolean drawNameSeparately)
	{
		mDrawNameSeparately = drawNameSeparately;
	}

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public void setIsWidget(boolean isWidget)
	{
		mIsWidget = isWidget;
		if (isWidget)
		{
			mTextPainter.setColor(Color.WHITE);
			mTitlePainter.setColor(Color.WHITE);
			mLastValuePainter.setColor(Color.WHITE);
			mTitlePainter.setShadowLayer(2, 1, 1, Color.BLACK);
		}
	}
	
	@Override
	public void setLastUpdated(String lastUpdated) {}
	
	/*
	 * Check if this value is higher/lower than the current maximum/minimum
	 */
	private void checkMinMax(Float value)
	{
		// A null value, meaning the limit was absent or not numeric, leaves the bounds unchanged.
		// graphmin and graphmax only record widening and keep their 0/100 defaults otherwise.
		if (value != null)
		{
			if (value > maximum)
			{
				maximum = value;
				graphmax = value;
			}
			if (value < minimum)
			{
				minimum = value;
				graphmin = value;
			}
		}
	}

	/*
	 * Create the pointer
	 */
	public void setPointerPath(RectF ovalRect, float yOffset)
	{
		// The triangle's base is one tenth of the oval width, so a 100px oval gives a 10px base.
		// The base sits 10px below the centre, and the tip is yOffset above the oval's top.
		float offset = ovalRect.width() / 20;

		Path pointerPath = new Path();
		pointerPath.moveTo(ovalRect.centerX(), ovalRect.top - yOffset);
		pointerPath.lineTo((ovalRect.centerX() - offset), ovalRect.centerY() + 10);
		pointerPath.lineTo((ovalRect.centerX() + offset), ovalRect.centerY() + 10);
		pointerPath.close();

		mPointerPath = pointerPath;
		// A scaled value of 500 gives 135 - 135 = 0, so the pointer points straight up. A value of
		// 0 gives -135, which points to the lower-left start.
		pointerRotation = valueToDegrees(lastvalueraw) - ROTATION_ANGLE_OFFSET;
	}

	/*
	 * Set the inner radius based on the given size of the gauge
	 */
	public void setInnerRadius(RectF ovalRect, float radius)
	{

		// The hole's centre is shifted 7% of the width left and 4% of the height down from the
		// oval centre, and its radius is 37% of the given radius.
		mInnerCircleX = ovalRect.centerX() - ovalRect.width() * 0.07f;
		mInnerCircleY = ovalRect.centerY() + ovalRect.height() * 0.04f;
		mInnerCircleRadius = radius * 0.37f;
	}

	/*
	 * convert a value to a corresponding angle in degrees 
	 */
	public float valueToDegrees(float value)
	{
		// Example: with range 1000, a value of 250 maps to 67.5 degrees.
		return (value / range) * 270;
	}
	
	/*
	 * Check if a JsonElement is a string
	 */
	private boolean isItemAString(JsonObject object, String key)
	{
		boolean val = false;

		// Only string primitives count. Numbers, booleans, null and objects all return false.
		if (object.has(key) && object.get(key).isJsonPrimitive())
		{
			JsonPrimitive primitive = object.get(key).getAsJsonPrimitive();
			if (primitive.isString())
				val = true;
		}

		return val;
	}
	
	/*
	 * Get a JsonElement as float if it is a number
	 */
	private Float getItemIfPossible(JsonObject object, String key)
	{
		Float val = null;

		// Numbers go through BigDecimal to a float. Strings, even numeric-looking ones, return
		// null.
		if (object.has(key) && object.get(key).isJsonPrimitive())
		{
			JsonPrimitive primitive = object.get(key).getAsJsonPrimitive();
			if (primitive.isNumber())
			{
				BigDecimal bigInt = object.get(key).getAsBigDecimal();
				val = bigInt.floatValue();
			}
		}

		return val;
	}
	
	/*
	 * Make a picture from this gauge
	 */
	@Override
	public Picture getPicture(int width, int height)
	{
		// Layout runs before recording, so the recorded canvas uses the sizes computed for this
		// width and height.
		Picture picture = new Picture();

		// Recomputes positions, text sizes and ellipsized strings, and overwrites the previous
		// layout.
		buildValues(width, height);

		Canvas canvas = picture.beginRecording(width, height);
		renderToCanvas(canvas);
		picture.endRecording();

		return picture;
	}

	/*
	 * Draw the current gauge on the canvas
	 */
	@Override
	public void renderToCanvas(Canvas canvas)
	{
		// Guards against drawing before buildValues has set the oval.
		if (mOvalRect == null)
			return;
		
		// Background
		if (mDrawWhiteBackground)
			canvas.drawPaint(mWhitePainter);

		// Outline
		if (mDrawOutline)
			canvas.drawRect(mOutlineRect, mOutlinePainter);

		// Gauge
		canvas.save();

		// First rotate the gauge to position it so that 0 deg, means 0 on the gauge, regardless of the real minimum
		canvas.rotate(rotationAngle, mOvalRect.centerX(), mOvalRect.centerY());

		// Draw all segments
		for (Pair<Float, Float> segment : mGreySegments)
		{
			canvas.drawArc(mOvalRect, segment.first, segment.second, true, mGreyPainter);
		}
		for (Pair<Float, Float> segment : mGreenSegments)
		{
			canvas.drawArc(mOvalRect, segment.first, segment.second, true, mGreenPainter);
		}
		for (Pair<Float, Float> segment : mYellowSegments)
		{
			canvas.drawArc(mOvalRect, segment.first, segment.second, true, mYellowPainter);
		}
		// The rotation affects only the arcs. It is undone before the hole, pointer and texts,
		// which are drawn in unrotated coordinates.
		for (Pair<Float, Float> segment : mRedSegments)
		{
			canvas.drawArc(mOvalRect, segment.first, segment.second, true, mRedPainter);
		}

		// The hole is drawn after the arcs so that it covers their centres, either in white or
		// erased to transparency by the CLEAR painter.
		canvas.restore();

		// Draw the hole in the middle
		if (mDrawWhiteBackground)
			canvas.drawCircle(mInnerCircleX, mInnerCircleY, mInnerCircleRadius, mWhitePainter);
		else
			canvas.drawCircle(mInnerCircleX, mInnerCircleY, mInnerCircleRadius, mBackgroundPainter);

		// Draw the pointer
		if (drawPointer)
		{
			// The pointer gets its own rotation about the oval centre, separate from the arc
			// rotation.
			canvas.save();

			// rotate the pointer to its actual position
			canvas.rotate(pointerRotation, mOvalRect.centerX(), mOvalRect.centerY());
			canvas.drawPath(mPointerPath, mPointerPainter);

			canvas.restore();
		}

		// Texts
		canvas.drawText(ellipsizedTitle, mTitleOffsetX, mTitleOffsetY, mTitlePainter);
		// The channel name shares the value's x position and is placed just above it.
		if (mDrawNameSeparately)
			canvas.drawText(ellipsizedName, mLastValueX, mChannelNameY, mTextPainter);
		canvas.drawText(ellipsizedLastValueText, mLastValueX, mLastValueY, mLastValuePainter);

		// The min and max texts are the formatted strings from JSON, not the scaled numbers.
		if (mDrawMinMaxValues)
		{
			canvas.drawText(graphMinText, graphMinX, graphMinY, mTextPainter);
			canvas.drawText(graphMaxText, graphMaxX, graphMaxY, mGraphMaxPainter);
		}
	}

	/*
	 * Calculate all the text and gauge sizes 
	 */
	@Override
	public void buildValues(int w, int h)
	{
		// Calculate the center of the line 
		mCenterX = w/2;

		// Covers the whole view and is drawn only when the outline option is set.
		mOutlineRect = new RectF(0, 0, w, h);

		// A padding of 4% of the height is used throughout as the inset and text margin.
		float fourinset = h * .04f;

		// Width available for the title text
		float titleWidth = w - w * .04f;

		// Text sizes scale with height but have floors of 15 and 10, so tiny views stay readable.
		float titleSize = Math.max(15, h * .1f);

		float value_below_height = titleSize / 2;
		value_below_height = Math.max(10, value_below_height); // as tiny as possible, but still on screen

		mTitlePainter.setTextSize(titleSize);
		mTextPainter.setTextSize(value_below_height);
		mLastValuePainter.setTextSize(value_below_height);
		mGraphMaxPainter.setTextSize(value_below_height);

		// This default value baseline is replaced in the side layout and in the widget layout.
		mLastValueY = h - mTextPainter.getTextSize();

		// Measure the title text
		Rect boundRect = new Rect();
		mTitlePainter.getTextBounds(this.title, 0, this.title.length(), boundRect );

		// Check if we will be able to show the gauge next to the text
		float remaining_left = w - h;
		// Side layout is used when the view is wider than tall by at least a third of its width.
		// Example: 300x150 leaves 150 ≥ 99, so the square dial takes the right 150px and the texts
		// take the left.
		if (remaining_left >= (w * 0.33f))
		{
			titleSize = Math.max(15, h * .2f);
			value_below_height = titleSize * .7f;
			value_below_height = Math.max(10, value_below_height); // as tiny as possible, but still on screen

			// The descent here comes from the text size set before this branch, because
			// mTextPainter is resized only after these lines.
			mLastValueY = h - mTextPainter.descent() - fourinset;
			mChannelNameY = mLastValueY - value_below_height - mTextPainter.descent();

			mTitlePainter.setTextSize(titleSize);
			mTextPainter.setTextSize(value_below_height);
			mLastValuePainter.setTextSize(value_below_height);

			mTitlePainter.getTextBounds(this.title, 0, this.title.length(), boundRect );

			// Gauge on the right, texts on the left
			mOvalRect = new RectF(remaining_left, 0, w, h);
			// Texts in the side layout may use the space left of the dial, minus padding.
			titleWidth = remaining_left - fourinset;

			// Inset the gauge by the padding
			mOvalRect.inset(fourinset, fourinset);

			mTitleOffsetX = fourinset;
			mLastValueX = fourinset;

			mTitlePainter.setTextAlign(Paint.Align.LEFT);
			mLastValuePainter.setTextAlign(Paint.Align.LEFT);
		}
		else
		{
			// Centred layout: texts are centred horizontally above and below the dial.
			mLastValueX = mCenterX;
			mTitleOffsetX = mCenterX;

			mTextPainter.setTextAlign(Paint.Align.CENTER);
			mLastValuePainter.setTextAlign(Paint.Align.CENTER);
			mTitlePainter.setTextAlign(Paint.Align.CENTER);

			if (mIsWidget)
			{
				// Centered circle that leaves room for the title and the value text
				float diameter = Math.min(w, h);
				// The diameter is reduced so that two title heights plus padding still fit
				// vertically.
				diameter = Math.min(diameter, h - boundRect.height() * 2 - fourinset);

				float wBuffer = mCenterX - diameter / 2;
				float hBuffer = h / 2 - diameter / 2;

				mOvalRect = new RectF(wBuffer, hBuffer, wBuffer + diameter, hBuffer + diameter);
				mOvalRect.inset(fourinset, fourinset);

				// The value goes directly below the gauge
				mLastValueY = mOvalRect.bottom + fourinset + value_below_height;
			}
			else
			{
				// A square of side w centred vertically, inset by the title size plus padding to
				// leave room for the title. Example: w = h = 200 gives a 144px square.
				mOvalRect = new RectF(0, (h / 2) - mCenterX, w, (h / 2) + mCenterX);
				mOvalRect.inset(titleSize + (fourinset), titleSize + (fourinset));
			}

			// The channel name goes above the value
			mChannelNameY = mLastValueY - mTextPainter.getTextSize() - 5;
		}

		// The title baseline equals its text size, which places it at the top edge.
		mTitleOffsetY = mTitlePainter.getTextSize();

		// Sums width and height, so for a square oval the radius is 0.97 times its side.
		float diameter = mOvalRect.width() + mOvalRect.height();
		float radius = 0.97f * diameter / 2;
		setInnerRadius(mOvalRect, radius);

		// Html.fromHtml turns markup and entities into plain text before truncation. Truncation
		// uses each painter's final size, so it must come after the sizes are set above.
		ellipsizedTitle = TextUtils.ellipsize(Html.fromHtml(title), mTitlePainter, titleWidth, TextUtils.TruncateAt.END).toString();

		ellipsizedName = TextUtils.ellipsize(Html.fromHtml(name), mTextPainter, titleWidth, TextUtils.TruncateAt.END).toString();
		ellipsizedLastValueText = TextUtils.ellipsize(Html.fromHtml(lastValueText), mLastValuePainter, titleWidth, TextUtils.TruncateAt.END).toString();

		// Min and max labels are placed 10px below the oval, measured from the view's vertical
		// centre. The max label is right-aligned to the oval's right edge.
		graphMinX = mOvalRect.left + 10;
		graphMinY = (h/2) + (mOvalRect.height() / 2) + 10;

		graphMaxX = mOvalRect.right;
		graphMaxY = graphMinY;

		// Runs last, because it needs the final oval and the scaled value. The offset is half the
		// 1px stroke.
		setPointerPath(mOvalRect, mGreenPainter.getStrokeWidth() / 2);
	}
}
