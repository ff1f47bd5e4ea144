/*
 * Draws a donut chart of lookup states for one sensor, with a needle on the state that matches the
 * current raw value, plus the name, the last value and an optional last-update text. loadJson
 * fills the name, the value and a list of parts sorted by colour group. setColors gives the
 * segment paints their colours. buildValues works out text sizes, the donut rectangle and text
 * positions for a given size, choosing one of four layouts by widget mode and orientation, and
 * renderToCanvas then draws from that shared state. getPicture runs buildValues and records
 * renderToCanvas into a Picture, so a direct renderToCanvas call needs buildValues to have run
 * first.
 */
package com.telnedor.prtgandroid.models.gauges;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.GaugeInterface;
import com.telnedor.prtgandroid.wrappers.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LookupGauge implements GaugeInterface
{
	/**
	 * Cleared by loadJson when the JSON lacks the lookups or the raw value; it stays true
	 * otherwise, including before any load.
	 */
	private boolean mIsValid = true;
	private int mId;
	private boolean mDrawOutline = false;
	/**
	 * Segments in drawing order, rebuilt and re-sorted on each load; every part gets an equal
	 * share of the circle.
	 */
	public List<LookupPart> mLookupParts;
	public String lastUpdated = null;
	public boolean mIsWidget = false;
	/**
	 * Baseline of the last-update text, assigned only by the widget layouts in buildWidget.
	 */
	float mLastUpdatedY = 0;

	public String name = "";
	public int status = -1;
	public String lastValue;

	public enum LookupPartType
	{
		GREEN, YELLOW, RED, GREY
	}

	private class LookupPart implements Comparable<LookupPart>
	{
		/**
		 * Set when the part's lookup id equals lastvalueraw; if several parts match, only the
		 * first in sorted order gets the needle.
		 */
		public boolean hasPointer = false;
		/**
		 * Both are filled during each renderToCanvas: startDegree is the arc start and endDegree
		 * is the sweep passed to drawArc, not an end angle.
		 */
		public float startDegree;
		public float endDegree;
		public String name;
		public LookupPartType type;

		/**
		 * Orders parts by enum position, so after sorting the segments run green, yellow, red,
		 * then grey. A missing type sorts as grey.
		 */
		@Override
		public int compareTo(LookupPart another)
		{
			int mine = type == null ? LookupPartType.GREY.ordinal() : type.ordinal();
			int theirs = another.type == null ? LookupPartType.GREY.ordinal() : another.type.ordinal();
			return mine - theirs;
		}
	}

	private Rect mCanvasDimensions;

	private RectF mDonutRect;	

	/**
	 * Text anchor points computed by buildValues; the x values are read with each painter's
	 * alignment, left in landscape and centre in portrait.
	 */
	float mNameX;
	float mNameY;
	float mLastValueX;
	float mLastValueY;
	
	/**
	 * 3% of the canvas height, used as the gap between text, donut and edges in every layout.
	 */
	float mNamePadding; 
	float mLastUpdatedTextSize; 
	float mNameTextSize;
	float mLastValueTextSize;

	private Paint mGreenPainter = new Paint();
	private Paint mYellowPainter;
	private Paint mRedPainter;
	private Paint mGreyPainter;
	/**
	 * Paints the inner hole that turns the pie into a donut: white in the app, or a CLEAR transfer
	 * mode in widgets.
	 */
	private Paint mCenterCirclePainter;

	private TextPaint mTitlePainter;
	private TextPaint mLastUpdatedPainter;
	private TextPaint mLastValuePainter;

	private Paint mOutlinePainter;

	/**
	 * Width limit for ellipsizing the name and the last value in renderToCanvas.
	 */
	private RectF mTextBoundaries;

	public LookupGauge()
	{
		// The other fill paints are copied from this one after these settings, so they share
		// anti-aliasing and fill style; their colours come later from setColors, and until then
		// they keep Paint's default black.
		mGreenPainter.setAntiAlias(true);
		mGreenPainter.setStyle(Style.FILL_AND_STROKE);
		mGreenPainter.setStrokeWidth(1);

		mYellowPainter = new Paint(mGreenPainter);
		mRedPainter = new Paint(mGreenPainter);
		mGreyPainter = new Paint(mGreenPainter);

		mCenterCirclePainter = new Paint(mGreenPainter);		
		mCenterCirclePainter.setColor(Color.WHITE);
		mCenterCirclePainter.setStyle(Style.FILL_AND_STROKE);

		mTitlePainter = new TextPaint();
		mTitlePainter.setColor(Color.BLACK);
		mTitlePainter.setAntiAlias(true);
		mTitlePainter.setFakeBoldText(true);
		mTitlePainter.setTextAlign(Paint.Align.CENTER);

		mLastUpdatedPainter = new TextPaint();
		mLastUpdatedPainter.setColor(Color.WHITE);
		mLastUpdatedPainter.setAntiAlias(true);
		mLastUpdatedPainter.setTextSkewX(-0.25f);

		// Copied from the title paint, so the last value also starts black, bold and centred.
		mLastValuePainter = new TextPaint(mTitlePainter);

		mOutlinePainter = new Paint();
		mOutlinePainter.setAntiAlias(true);
		mOutlinePainter.setStyle(Style.STROKE);
		mOutlinePainter.setStrokeWidth(1);

		mLookupParts = new ArrayList<LookupGauge.LookupPart>();
	}

	@Override
	public void setColors(Context context)
	{
		Resources resources = context.getResources();

		// Needs to run before drawing for the segments to show state colours; the centre circle
		// and the text keep their own fixed colours.
		mGreenPainter.setColor(resources.getColor(R.color.up_icon_bg));
		mYellowPainter.setColor(resources.getColor(R.color.warning_icon_bg));
		mRedPainter.setColor(resources.getColor(R.color.down_icon_bg));
		mGreyPainter.setColor(resources.getColor(R.color.unknown_icon_bg));

		mOutlinePainter.setColor(resources.getColor(R.color.telnedor_dark_grey));
	}

	@Override
	public int getId()
	{
		return mId;
	}

	/**
	 * Layout options that this gauge type does not use are accepted and ignored.
	 */
	@Override
	public void setDrawWhiteBackground(boolean drawWhiteBackground)
	{
	}

	@Override
	public void setIsWidget(boolean isWidget)
	{
		mIsWidget = isWidget;
		
		// CLEAR makes the centre oval erase what lies beneath it, leaving a transparent hole where
		// the widget background shows through; the white text relies on the shadows that
		// buildWidget adds.
		mCenterCirclePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));		
		mCenterCirclePainter.setStyle(Style.FILL_AND_STROKE);
		mCenterCirclePainter.setStrokeWidth(1);		
		
		mTitlePainter.setColor(Color.WHITE);
		mLastValuePainter.setColor(Color.WHITE);
	}

	@Override
	public void setLastUpdated(String lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	@Override
	public Picture getPicture(int width, int height)
	{
		buildValues(width, height);

		return doDrawing();
	}

	@Override
	public void buildValues(int width, int height)
	{
		mCanvasDimensions = new Rect(0, 0, width, height);
		// Padding follows the height even in portrait layouts; e.g. a height of 400 gives 12.
		mNamePadding = height * 0.03f;

		if (mIsWidget) {
			buildWidget(width, height);
		} else {
			buildGauge(width, height);
		}

	}

	private void buildWidget(int width, int height) {
		
		mTitlePainter.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		mLastValuePainter.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		mLastUpdatedPainter.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		
		// Landscape puts the text on the left and a square donut at the right edge. E.g. at
		// 300x200 the side is min(200, 99) = 99, centred vertically with its top at 50.5, which
		// leaves room above it.
		if (width > height) {
			mNameTextSize = height * 0.2f;
			mTitlePainter.setTextSize(mNameTextSize);

			mLastUpdatedTextSize = Math.max(10, height * 0.05f);
			mLastValueTextSize = Math.max(10, height * 0.1f);
			mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
			mLastValuePainter.setTextSize(mLastValueTextSize);

			mTitlePainter.setTextAlign(Paint.Align.LEFT);
			mLastValuePainter.setTextAlign(Paint.Align.LEFT);
			mLastUpdatedPainter.setTextAlign(Paint.Align.LEFT);

			Rect topTextRect = new Rect();
			mTitlePainter.getTextBounds(name, 0, name.length(), topTextRect);

			float donutSides = Math.min(height, width * 0.33f);
			mDonutRect = new RectF(width - donutSides, 0, width, donutSides);
			float newDonutY = (float) mCanvasDimensions.centerY() - mDonutRect.height() / 2;
			mDonutRect.offsetTo(width - donutSides, newDonutY);

			mTextBoundaries = new RectF(mNamePadding, mNamePadding, mDonutRect.left - mNamePadding, height);

			// When the space above the donut is taller than the title, the name may span the full
			// width with its baseline at the donut's top edge; otherwise it sits at the top,
			// limited to the area left of the donut.
			if (mDonutRect.top > topTextRect.height()) {
				mTextBoundaries.set(0, 0, width, height);
				mNameY = mDonutRect.top;
			} else {
				mNameY = mNameTextSize;
			}

			mNameX = mNamePadding;
			mLastValueX = mNameX;
			
			// With an update time, that text takes the bottom baseline and the last value sits one
			// text height plus the padding above it.
			if (lastUpdated != null) {
				mLastUpdatedY = mCanvasDimensions.bottom;
				mLastValueY = mLastUpdatedY - mLastUpdatedPainter.getTextSize() - mNamePadding;
				
				mLastUpdatedPainter.setTextAlign(Paint.Align.LEFT);
			} else {
				mLastValueY = mCanvasDimensions.bottom  - mLastValuePainter.getTextSize();
			}

		} else {
			// Portrait uses centred text and a donut as wide as the canvas; the offsetTo below
			// centres the donut on the canvas whatever its starting top.
			mNameX = width / 2;
			mLastValueX = width / 2;
			
			mNameTextSize = Math.max(22, width * 0.1f);
			mLastUpdatedTextSize = Math.max(10, width * 0.05f);
			mLastValueTextSize = Math.max(10, width * 0.1f);

			mTitlePainter.setTextSize(mNameTextSize);
			mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
			mLastValuePainter.setTextSize(mLastValueTextSize);

			Rect titleRect = new Rect();
			mTitlePainter.getTextBounds(name, 0, name.length(), titleRect);
			
			mTextBoundaries = new RectF(0, 0, width, titleRect.height());

			float donutY = mTextBoundaries.bottom + mNamePadding;
			mDonutRect = new RectF(0, donutY, width, width  + donutY);
			mDonutRect.offsetTo(mCanvasDimensions.centerX() - mDonutRect.width() / 2, mCanvasDimensions.centerY() - mDonutRect.height() / 2);

			mTitlePainter.setTextAlign(Paint.Align.CENTER);
			mLastValuePainter.setTextAlign(Paint.Align.CENTER);
			mLastUpdatedPainter.setTextAlign(Paint.Align.CENTER);

			if (lastUpdated != null) {
				float bottomTextSize = mLastValuePainter.getTextSize() + mNamePadding + mLastUpdatedPainter.getTextSize();
				
				// If the donut reaches into the band needed for the bottom text, it shrinks by
				// that band on every side. E.g. 200x400 with an update time: padding 12, sizes
				// 22/20/10, band 42; the donut spans 100..300, above 358, so there is no inset;
				// the value goes at 332, the update at 342 and the name at 88.
				if (mDonutRect.bottom >= mCanvasDimensions.bottom - bottomTextSize)
					mDonutRect.inset(bottomTextSize, bottomTextSize);

				mLastValueY = mDonutRect.bottom + mLastValuePainter.getTextSize() + mNamePadding;
				mLastUpdatedY = mLastValueY + mLastUpdatedPainter.getTextSize();

			} else {
				if (mDonutRect.bottom >= mCanvasDimensions.bottom - mLastValuePainter.getTextSize())
					mDonutRect.inset(mLastValuePainter.getTextSize(), mLastValuePainter.getTextSize());

				mLastValueY = mCanvasDimensions.bottom;
			}			
			
			mNameY = mDonutRect.top - mNamePadding;
		}
	}

	private void buildGauge(int width, int height) {

		// Same arrangement as the landscape widget, but here the donut is also inset by the
		// padding. The last value is 70% of the name size, and its baseline stays above the bottom
		// by the descent plus the padding.
		if (width > height) {
			mNameTextSize = Math.max(15, height * 0.2f);
			mTitlePainter.setTextSize(mNameTextSize);

			mLastUpdatedTextSize = Math.max(10, height * 0.05f);
			mLastValueTextSize = Math.max(10, mNameTextSize * 0.7f);
			mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
			mLastValuePainter.setTextSize(mLastValueTextSize);

			mTitlePainter.setTextAlign(Paint.Align.LEFT);
			mLastValuePainter.setTextAlign(Paint.Align.LEFT);
			mLastUpdatedPainter.setTextAlign(Paint.Align.LEFT);

			Rect topTextRect = new Rect();
			mTitlePainter.getTextBounds(name, 0, name.length(), topTextRect);

			float donutSides = Math.min(height, width * 0.33f);
			mDonutRect = new RectF(width - donutSides, 0, width, donutSides);
			float newDonutY = (float) mCanvasDimensions.centerY() - mDonutRect.height() / 2;
			mDonutRect.offsetTo(width - donutSides, newDonutY);
			mDonutRect.inset(mNamePadding, mNamePadding);

			mTextBoundaries = new RectF(mNamePadding, mNamePadding, mDonutRect.left - mNamePadding, height);

			if (mDonutRect.top > topTextRect.height()) {
				mTextBoundaries.set(0, 0, width, height);
				mNameY = mDonutRect.top;
			} else {
				mNameY = mNameTextSize;
			}

			mNameX = mNamePadding;
			mLastValueX = mNameX;
			mLastValueY = mCanvasDimensions.bottom - mLastValuePainter.descent() - mNamePadding;

		} else {
			// E.g. 300x500: padding 15, name 50, value 25. The 300-wide donut is centred at
			// 100..400 vertically, then inset by 65 on each side to 165..335, which puts the value
			// baseline at 375 and the name baseline at 50.
			mNameTextSize = Math.max(25, height * 0.1f);
			mNameX = width / 2;
			mLastValueX = width / 2;
			
			mLastUpdatedTextSize = Math.max(10, width * 0.05f);
			mLastValueTextSize = mNameTextSize / 2;

			mTitlePainter.setTextSize(mNameTextSize);
			mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
			mLastValuePainter.setTextSize(mLastValueTextSize);

			Rect titleRect = new Rect();

			mTitlePainter.setTextAlign(Paint.Align.CENTER);
			mTitlePainter.getTextBounds(name, 0, name.length(), titleRect);
			mTextBoundaries = new RectF(0, 0, width, titleRect.height());

			float donutY = mTextBoundaries.height() + mNamePadding;
			mDonutRect = new RectF(0, donutY, width, width + donutY);
			mDonutRect.offsetTo(mCanvasDimensions.centerX() - mDonutRect.width() / 2, mCanvasDimensions.centerY() - mDonutRect.height() / 2);

			mDonutRect.inset(mNameTextSize + mNamePadding, mNameTextSize + mNamePadding);

			mLastValuePainter.setTextAlign(Paint.Align.CENTER);
			mLastUpdatedPainter.setTextAlign(Paint.Align.CENTER);
			mLastValueY = mDonutRect.bottom + mNamePadding + mLastValuePainter.getTextSize();
			mNameY = mNameTextSize;
		}
	}

	/**
	 * Records into a Picture the size of the canvas from the last buildValues, so the result can
	 * be replayed without redoing the layout.
	 */
	private Picture doDrawing()
	{
		Picture picture = new Picture();

		Canvas c = picture.beginRecording(mCanvasDimensions.width(), mCanvasDimensions.height());
		
		renderToCanvas(c);

		picture.endRecording();

		return picture;
	}

	@Override
	public void renderToCanvas(Canvas c)
	{
		// The name and the value may contain HTML, which is turned into plain text and then cut
		// with an ellipsis to the text boundary width; lastUpdated is drawn as given.
		String ellipsizedName = TextUtils.ellipsize(Html.fromHtml(name), mTitlePainter, mTextBoundaries.width(), TruncateAt.END).toString();
		Rect titleBounds = new Rect();
		mTitlePainter.getTextBounds(ellipsizedName, 0, ellipsizedName.length(), titleBounds);
		
		String ellipsizedLastValue = TextUtils.ellipsize(Html.fromHtml(lastValue != null ? lastValue : ""), mLastValuePainter, mTextBoundaries.width(), TruncateAt.END).toString();
				
		if (mDrawOutline)
		{
			c.drawRect(mCanvasDimensions, mOutlinePainter);
		}

		c.drawText(ellipsizedName, mNameX, mNameY, mTitlePainter);

		//save the canvas so we can revert the rotation
		c.save();

		// rotate the canvas -90
		c.rotate(-90.0f, mDonutRect.centerX(), mDonutRect.centerY());

		// Every part gets an equal slice. With no parts the division gives float infinity, but the
		// loop below does not run, so no arcs and no needle are drawn.
		float segmentSize = 360.f / mLookupParts.size();

		float startDegree = 0.0f;
		Pointer pointer = null;

		for (LookupPart part : mLookupParts)
		{
			float endDegree = startDegree + segmentSize;

			// Each slice starts 2 degrees late and sweeps segmentSize minus 2, leaving a 2-degree
			// gap before every segment. E.g. with 4 parts the second spans 90..180 and is drawn
			// from 92, sweeping 88.
			part.startDegree = startDegree + 2;
			part.endDegree = endDegree - startDegree - 2;

			Paint painter;

			// A null type, from an unknown status code, falls through to grey, matching compareTo.
			if (part.type == LookupPartType.GREEN)
				painter = mGreenPainter;
			else if (part.type == LookupPartType.YELLOW)
				painter = mYellowPainter;
			else if (part.type == LookupPartType.RED)
				painter = mRedPainter;
			else
				painter = mGreyPainter;

			c.drawArc(mDonutRect, part.startDegree, part.endDegree, true, painter);

			if (part.hasPointer && pointer == null)
			{
				// Only the first part flagged with a pointer creates the needle.
				// Middle of the drawn arc, start plus half the sweep: 92 + 44 = 136. The needle
				// points to 12 o'clock and is drawn after the canvas is restored. Because of the
				// -90 rotation, arc angles also count clockwise from 12 o'clock, so this angle
				// lines the needle up with the segment.
				float pointerDegree = (part.startDegree + (part.startDegree + part.endDegree)) / 2.f;
				pointer = new Pointer();
				pointer.setPath(mDonutRect, 0, pointerDegree);
				pointer.setIsWidget(mIsWidget);
			}

			startDegree = endDegree;
		}

		// The inner oval is inset 15% on each side, so its diameter is 70% of the donut's; it is
		// drawn after the arcs so that it covers their centre.
		RectF centerRect = new RectF(mDonutRect);
		float insetWidth = centerRect.width() * 0.15f;
		centerRect.inset(insetWidth, insetWidth);

		c.drawOval(centerRect, mCenterCirclePainter);
		
		// revert canvas rotation to normal
		c.restore();

		// Drawn after restore, so the needle uses only its own rotation and not the -90 applied to
		// the arcs.
		if (pointer != null)
			pointer.draw(c);

		c.drawText(ellipsizedLastValue, mLastValueX, mLastValueY, mLastValuePainter);

		if (lastUpdated != null)
			c.drawText(lastUpdated, mLastValueX, mLastUpdatedY, mLastUpdatedPainter);
	}

	@Override
	public void loadJson(JsonObject json)
	{
		if (json.has("id"))
			mId = json.get("id").getAsInt();

		// Without both keys the gauge is marked invalid, and the name, status, value and parts
		// keep their previous values.
		if (!json.has("lookups") || !json.has("lastvalueraw")) {
			mIsValid = false;
			return;
		}

		if (json.has("name"))
			name = json.get("name").getAsString();

		if (json.has("status"))
			status = json.get("status").getAsInt();

		if (json.has("lastvalue"))
			lastValue = json.get("lastvalue").getAsString();

		JsonArray lookupArray = json.get("lookups").getAsJsonArray();
		// Read as an int and compared with each lookup id to pick the part that gets the needle.
		int lastValueRaw = json.get("lastvalueraw").getAsInt();

		buildLookupDonut(lookupArray, lastValueRaw);
	}

	private void buildLookupDonut(JsonArray array, int lastvalueraw)
	{
		// Each lookup entry is an array of id, name and status string, read by position; entries
		// that are empty or have an empty status are skipped.
		mLookupParts.clear();

		int id;
		int cnt = array.size();

		for (int i = 0; i < cnt; i++)
		{
			JsonArray itemArray = array.get(i).getAsJsonArray();
			if (itemArray.size() <= 0)
				continue;

			String status = itemArray.get(2).getAsString();

			if (Utilities.isEmpty(status))
				continue;

			int statusInt = Integer.valueOf(status);

			LookupPart newPart = new LookupPart();
			id = itemArray.get(0).getAsInt();

			newPart.name = itemArray.get(1).getAsString();

			// Any code outside 0 to 3 leaves type null, which sorts and paints as grey.
			switch (statusInt)
			{
				case 0:
					newPart.type = LookupPartType.GREY;
					break;
				case 1:
					newPart.type = LookupPartType.GREEN;
					break;
				case 2:
					newPart.type = LookupPartType.RED;
					break;
				case 3:
					newPart.type = LookupPartType.YELLOW;
					break;
			}

			if (id == lastvalueraw)
				newPart.hasPointer = true;

			mLookupParts.add(newPart);
		}

		// Groups the segments by colour in enum order; Collections.sort is stable, so order within
		// a group is kept.
		Collections.sort(mLookupParts);
	}
	
	@Override
	public boolean isValid()
	{
		return mIsValid;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setDrawMinimumMaximumValues(boolean drawMinimumMaximumValues) {
	}

	@Override
	public void setDrawOutline(boolean drawOutline)
	{
		mDrawOutline = drawOutline;
	}

	@Override
	public void setTitle(String title) {
		
	}

	@Override
	public void setDrawNameSeparately(boolean drawNameSeparately) {
		
	}
}
