/*
 * Turns one channel's JSON description into a 270-degree dial and paints it on an Android canvas.
 * loadJson reads the limits and last value, rescales them onto a 0 to 1000 scale and stores
 * coloured arc segments as (start, sweep) degree pairs. buildValues then lays out the oval, inner
 * circle, pointer and text for a given size, and renderToCanvas paints from those fields. The
 * order matters: buildValues reads range and lastvalueraw set by loadJson, and renderToCanvas does
 * nothing until buildValues has set mOvalRect. setIsWidget must come before buildValues because it
 * switches the layout and the arc rectangle.
 */
package com.telnedor.prtgandroid.models.gauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.RawStatusWrapper;

import java.util.ArrayList;

public class StandardGauge implements Gauge {

    private static final int ROTATION_ANGLE_OFFSET = 135;

    /**
     * The channel name.
     */
    public String name = "";

    /**
     * The channel name, shortened with ellipsis.
     */
    public String ellipsizedName = "";

    /**
     * The channel title, shortened with ellipsis.
     */
    public String ellipsizedTitle = "";

    /**
     * The name of the owning sensor.
     */
    public String title = "";

    /**
     * The ID, used to identify a channel.
     */
    private int mId;

    /**
     * The minimum value of this channel.
     */
    public float minimum = 0.0F;

    /**
     * The maximum value of this channel.
     */
    public float maximum = 100.0F;

    /**
     * The graphs minimum value.
     */
    public float graphmin = 0.0F;

    /**
     * The graphs maximum value.
     */
    public float graphmax = 100.0F;

    /**
     * The range between minimum and maximum.
     */
    public float range = 0.0F;

    /**
     * Our current rotation angle.
     */
    public float rotationAngle = 0.0F;

    /**
     * The last measured value, as user-friendly string.
     */
    public String lastValueText = "";

    /**
     * The last value, as user-friendly string - ellipsized, if necessary.
     */
    public String ellipsizedLastValueText = "";

    /**
     * The minimum value, as user-friendly string.
     */
    public String graphMinText = "";

    /**
     * The maximum value, as user-friendly string.
     */
    public String graphMaxText = "";

    /**
     * The last measured value, as raw value.
     */
    public float lastvalueraw = 0.0F;

    /**
     * X position of the minimum value text.
     */
    private float graphMinX;

    /**
     * Y position of the minimum value text.
     */
    private float graphMinY;

    /**
     * X position of the maximum value text.
     */
    private float graphMaxX;

    /**
     * Y position of the maximum value text.
     */
    private float graphMaxY;

    /**
     * Y position of the channel name (when drawing it separately).
     */
    private float mChannelNameY;

    /**
     * X center point of the inner circle.
     */
    public float mInnerCircleX;

    /**
     * Y center point of the inner circle.
     */
    public float mInnerCircleY;

    /**
     * This gauge's inner circle radius.
     */
    public float mInnerCircleRadius;

    /**
     * The path for our pointer.
     */
    public Path mPointerPath = null;

    /**
     * The current pointer rotation.
     */
    public float pointerRotation = 0.0F;

    /**
     * Determines whether to draw the pointer or not.
     */
    public boolean drawPointer = true;

    /**
     * Determines whether this item is displayed in a {@link android.appwidget.AppWidgetHost}.
     */
    public boolean mIsWidget = false;

    /**
     * Determines whether the white background should be drawn.
     */
    private boolean mDrawWhiteBackground = false;

    /**
     * Determines whether the last values should be drawn.
     */
    private boolean mDrawLastValues = true;

    /**
     * My center X value.
     */
    private float mCenterX;

    /**
     * The rect of our gauge itself.
     */
    private RectF mOvalRect = null;

    /**
     * The rect that describes the outline.
     */
    private RectF mOutlineRect = null;

    /**
     * Determines whether to draw the minimum/maximum values or not.
     */
    private boolean mDrawMinMaxValues = false;

    /**
     * Determines whether to draw a border around this view.
     */
    private boolean mDrawOutline = false;

    /**
     * Determines whether the channel name should be drawn separately.
     */
    private boolean mDrawNameSeparately = false;

    /**
     * Determines whether this gauge is valid, and can be displayed.
     */
    private boolean mIsValid = true;

    /**
     * The list of our green segments.
     */
    public ArrayList<Pair<Float, Float>> mGreenSegments = new ArrayList<>();

    /**
     * The list of our yellow segments.
     */
    public ArrayList<Pair<Float, Float>> mYellowSegments = new ArrayList<>();

    /**
     * The list of our red segments.
     */
    public ArrayList<Pair<Float, Float>> mRedSegments = new ArrayList<>();

    /**
     * The list of our grey segments.
     */
    public ArrayList<Pair<Float, Float>> mGreySegments = new ArrayList<>();

    /**
     * The paint object that we will use for drawing the outline.
     */
    private Paint mOutlinePainter;

    /**
     * The painter we'll use for the background.
     */
    private Paint mBackgroundPainter;

    /**
     * The paint object for our "green" area.
     */
    private Paint mGreenPainter;

    /**
     * The paint object for our "yellow" area.
     */
    private Paint mYellowPainter;

    /**
     * The paint object for our "red" area.
     */
    private Paint mRedPainter;

    /**
     * The paint object for our "grey" area.
     */
    private Paint mGreyPainter;

    /**
     * Our white painter.
     */
    private Paint mWhitePainter;

    /**
     * The painter we'll use for the pointer.
     */
    private Paint mPointerPainter;

    /**
     * Our painter for text, used for gauge min & max & channel name
     */
    private TextPaint mTextPainter;

    /**
     * Our painter for last values.
     */
    private TextPaint mLastValuePainter;

    /**
     * The one for max value (special because of right alignment)
     */
    private TextPaint mGraphMaxPainter;

    /**
     * The title painter.
     */
    private TextPaint mTitlePainter;

    /**
     * X position of the title, last value and channel name (when drawing it separately).
     */
    private float mTitleOffsetX;
    /**
     * Set to the same value as mTitleOffsetX in buildValues; the separately drawn channel name
     * also uses this x.
     */
    private float mLastValueX;

    /**
     * Y positions for title, last value.
     */
    private float mTitleOffsetY;
    /**
     * Derived from the height in buildValues; the channel name baseline mChannelNameY is placed
     * relative to it.
     */
    private float mLastValueY;

    /**
     * The background color we'll use.
     */
    private int mBackgroundColor;

    /**
     * Our constructor.
     */
    public StandardGauge() {
        // A starting size only; buildValues replaces the title and text sizes with values derived
        // from the height it is given.
        float textSize = 20.0F;
        // First, instantiate our pre-requisites
        mOutlinePainter = new Paint();
        mOutlinePainter.setAntiAlias(true);
        mOutlinePainter.setTextSize(textSize);
        mOutlinePainter.setStyle(Paint.Style.STROKE);
        mOutlinePainter.setStrokeWidth(1.0f);

        // Each shape painter below copies mOutlinePainter, so it inherits anti-aliasing and the
        // 1-pixel stroke. setPointerPath reads the green painter's stroke width and moves the
        // pointer tip up by half of it, 0.5 px.
        mBackgroundPainter = new Paint(mOutlinePainter);
        // CLEAR turns whatever this painter covers transparent. renderToCanvas draws the inner
        // circle with it to cut the centre out of the pie wedges, which leaves a ring.
        mBackgroundPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mBackgroundPainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mGreenPainter = new Paint(mOutlinePainter);
        mGreenPainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mYellowPainter = new Paint(mOutlinePainter);
        mYellowPainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mRedPainter = new Paint(mOutlinePainter);
        mRedPainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mGreyPainter = new Paint(mOutlinePainter);
        mGreyPainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mWhitePainter = new Paint(mOutlinePainter);
        mWhitePainter.setStyle(Paint.Style.FILL_AND_STROKE);
        mWhitePainter.setColor(Color.WHITE);

        mPointerPainter = new Paint(mOutlinePainter);
        mPointerPainter.setStrokeCap(Paint.Cap.BUTT);
        mPointerPainter.setStyle(Paint.Style.FILL_AND_STROKE);
        mPointerPainter.setStrokeWidth(1.0F);

        mTextPainter = new TextPaint();
        mTextPainter.setAntiAlias(true);
        mTextPainter.setTextSize(textSize);

        // The copies share the plain text painter's size and anti-aliasing. Only bold text or
        // right alignment differs, so the max-value text ends at the oval's right edge instead of
        // starting there.
        mLastValuePainter = new TextPaint(mTextPainter);
        mLastValuePainter.setFakeBoldText(true);

        mGraphMaxPainter = new TextPaint(mTextPainter);
        mGraphMaxPainter.setTextAlign(Paint.Align.RIGHT);

        mTitlePainter = new TextPaint();
        mTitlePainter.setAntiAlias(true);
        // 1.5 × 20 gives 30 until buildValues sets the title size to the top margin.
        mTitlePainter.setTextSize(textSize * 1.5f);
        mTitlePainter.setTextAlign(Paint.Align.CENTER);
        mTitlePainter.setFakeBoldText(true);
        mTitlePainter.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Widens the value range and the graph range so a limit or reading outside them still lands on
     * the dial. A null limit is ignored. For example, with a maximum of 100, a limit of 150 raises
     * both maximum and graphmax to 150.
     */
    private void checkMinMax(Float value) {
        if (value == null) return;
        if (value > this.maximum) {
            this.maximum = value;
            this.graphmax = value;
        }
        if (value < this.minimum) {
            this.minimum = value;
            this.graphmin = value;
        }
    }

    /**
     * Reads a flag sent either as a number or as a boolean. Any non-zero number counts as true, so
     * 2 is true; 0.5 becomes 0 through getAsInt and is false. A missing key, a string such as "1"
     * or a non-primitive value gives false.
     */
    private boolean getItemEvenIfInt(JsonObject object, String item) {
        boolean result = false;
        if (object.has(item) && object.get(item).isJsonPrimitive()) {
            JsonPrimitive primitive = object.get(item).getAsJsonPrimitive();
            if (primitive.isNumber()) {
                result = primitive.getAsInt() != 0;
            } else if (primitive.isBoolean()) {
                result = primitive.getAsBoolean();
            }
        }
        return result;
    }

    /**
     * Returns the value only when the JSON holds a numeric primitive, read through BigDecimal and
     * narrowed to float. A missing key, a string or an object gives null, which callers treat as
     * "no such limit".
     */
    @Nullable
    private Float getItemIfPossible(JsonObject object, String item) {
        Float result = null;
        if (object.has(item) && object.get(item).isJsonPrimitive() && object.get(item).getAsJsonPrimitive().isNumber()) {
            result = object.get(item).getAsBigDecimal().floatValue();
        }

        return result;
    }

    /**
     * True only for a string primitive; numbers, booleans, objects and missing keys give false.
     */
    private boolean isItemAString(JsonObject object, String item) {
        boolean result = false;
        if (object.has(item) && object.get(item).isJsonPrimitive()) {
            if (object.get(item).getAsJsonPrimitive().isString()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Lays out the gauge for a width and height in pixels and stores positions, text sizes,
     * rectangles and the pointer path for renderToCanvas. It must run after loadJson, because
     * setPointerPath turns lastvalueraw into an angle through range.
     */
    @Override
    public void buildValues(int width, int height) {
        // Integer division, so an odd width of 301 gives a centre of 150.
        mCenterX = width / 2;
        mOutlineRect = new RectF(0, 0, width, height);
        // With a height of 200: spacing is 8, topMargin is max(15, 20) = 20 and the standard text
        // size is max(10, 10) = 10. The floors of 15 and 10 keep text readable on small heights.
        float spacing = height * 0.04f;
        float contentWidth = width - (width * 0.04f);
        float topMargin = Math.max(15.0f, height * 0.1f);
        float standardTextSize = Math.max(10.0f, topMargin / 2);
        mTitlePainter.setTextSize(topMargin);
        mTextPainter.setTextSize(standardTextSize);
        mLastValuePainter.setTextSize(standardTextSize);
        mGraphMaxPainter.setTextSize(standardTextSize);
        // A default baseline one text height above the bottom. The wide branch and the widget
        // branch replace it; the narrow non-widget case keeps it.
        mLastValueY = height - mTextPainter.getTextSize();

        Rect titleTextBounds = new Rect();
        mTitlePainter.getTextBounds(title, 0, title.length(), titleTextBounds);

        float ovalDifference = width - height;
        // Wide layout when the height is at most about two thirds of the width. For 300 × 150 the
        // difference is 150, which is at least 99, so the dial fills the right-hand 150 × 150
        // square and the text goes left-aligned in the 144 px left of it.
        if (ovalDifference >= width * 0.33f) {
            topMargin = Math.max(15.0f, height * 0.2f);
            standardTextSize = Math.max(10.0f, topMargin * 0.7f);
            mLastValueY = height - mTextPainter.descent() - spacing;
            mChannelNameY = mLastValueY - standardTextSize - mTextPainter.descent();
            mTitlePainter.setTextSize(topMargin);
            mTextPainter.setTextSize(standardTextSize);
            mLastValuePainter.setTextSize(standardTextSize);
            // Measured again because the title size has just changed.
            mTitlePainter.getTextBounds(title, 0, title.length(), titleTextBounds);

            mOvalRect = new RectF(ovalDifference, 0, width, height);
            contentWidth = ovalDifference - spacing;
            mTitleOffsetX = mLastValueX = spacing;
            mTitlePainter.setTextAlign(Paint.Align.LEFT);
            mLastValuePainter.setTextAlign(Paint.Align.LEFT);
        } else {
            mTitleOffsetX = mLastValueX = mCenterX;
            mTitlePainter.setTextAlign(Paint.Align.CENTER);
            mTextPainter.setTextAlign(Paint.Align.CENTER);
            mLastValuePainter.setTextAlign(Paint.Align.CENTER);

            if (mIsWidget) {
                // A square that fits the canvas and leaves room for two title heights plus
                // spacing. The square is then centred and inset by spacing on every side.
                float size = Math.min(Math.min(width, height), (height - (titleTextBounds.height() * 2)) - spacing);
                mOvalRect = new RectF(mCenterX - (size / 2.0f), (height / 2) - (size / 2.0f), mCenterX - (size / 2.0f) + size, ((height / 2) - (size / 2.0f)) + size);
                mOvalRect.inset(spacing, spacing);
                mLastValueY = mOvalRect.bottom + spacing + standardTextSize;
            } else {
                // A square as wide as the canvas, centred vertically around height / 2, then
                // shrunk by topMargin + spacing on every side to leave room for the title and
                // values.
                mOvalRect = new RectF(0, (height / 2) - mCenterX, width, (height / 2) + mCenterX);
                mOvalRect.inset(topMargin + spacing, topMargin + spacing);
            }
            // One text height plus 5 px above the last value, so the separately drawn name sits
            // directly over it.
            mChannelNameY = mLastValueY - mTextPainter.getTextSize() - 5.0f;
        }
        mTitleOffsetY = mTitlePainter.getTextSize();
        // The mean of the width and height of the arc rectangle, scaled by 0.97. A widget uses the
        // whole canvas, because it draws its arcs in mOutlineRect. For a 200 × 200 oval: (200 +
        // 200) × 0.97 / 2 = 194, which setInnerRadius turns into a radius of about 71.8.
        float ovalIncrease = (((mIsWidget) ? mOutlineRect.width() : mOvalRect.width()) + ((mIsWidget) ? mOutlineRect.height() : mOvalRect.height())) * 0.97f / 2.0f;
        setInnerRadius(mOvalRect, ovalIncrease);

        // Text is passed through Utilities.fromHtml and cut at the end to fit contentWidth. The
        // narrow layout allows 96 % of the width; the wide one allows only the strip left of the
        // dial.
        ellipsizedTitle = TextUtils.ellipsize(Utilities.fromHtml(title), mTitlePainter, contentWidth, TextUtils.TruncateAt.END).toString();
        ellipsizedName = TextUtils.ellipsize(Utilities.fromHtml(name), mTextPainter, contentWidth, TextUtils.TruncateAt.END).toString();
        ellipsizedLastValueText = TextUtils.ellipsize(Utilities.fromHtml(lastValueText), mLastValuePainter, contentWidth, TextUtils.TruncateAt.END).toString();

        graphMinX = mOvalRect.left + 10;
        // height / 2 plus half the oval height, plus 10. When the oval is centred vertically this
        // is 10 px below its bottom edge.
        graphMinY = (height / 2) + (mOvalRect.height() / 2) + 10;
        // The right-aligned max painter makes this x the end of the text.
        graphMaxX = mOvalRect.right;
        graphMaxY = graphMinY;

        // The pointer uses the same rectangle as the arcs, so in a widget it spans the whole
        // canvas.
        setPointerPath((mIsWidget) ? mOutlineRect : mOvalRect, mGreenPainter.getStrokeWidth() / 2);
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Lays out again for each requested size before recording, so one gauge can produce pictures
     * of several sizes.
     */
    @Override
    public Picture getPicture(int width, int height) {
        Picture picture = new Picture();
        buildValues(width, height);
        Canvas canvas = picture.beginRecording(width, height);
        renderToCanvas(canvas);
        picture.endRecording();
        return picture;
    }

    @Override
    public boolean isValid() {
        return mIsValid;
    }

    @Override
    public boolean isWidget() {
        return mIsWidget;
    }

    @Override
    public void loadJson(JsonObject gauge) {
        // The name doubles as the title until setTitle replaces it. A missing "name" key makes
        // gauge.get return null and this line throws.
        title = name = gauge.get("name").getAsString();
        if (gauge.has("id")) {
            mId = gauge.get("id").getAsInt();
        }

        // Lookup channels are marked invalid and stop here, so no segments or values are set for
        // them.
        boolean isLookup = gauge.has("islookup") && gauge.get("islookup").getAsBoolean();

        if (isLookup) {
            mIsValid = false;
            return;
        }

        // Without a raw value there is nothing to place on the dial, so the gauge is marked
        // invalid.
        if (gauge.has("lastvalueraw")) {
            // Grab a few items first
            if (gauge.has("lastvalue")) {
                lastValueText = gauge.get("lastvalue").getAsString();
            }
            if (gauge.has("graphmax")) {
                graphMaxText = gauge.get("graphmax").getAsString();
            }
            if (gauge.has("graphmin")) {
                graphMinText = gauge.get("graphmin").getAsString();
            }
            // A missing status stays 0, which later selects the all-grey dial.
            int rawStatus = 0;
            if (gauge.has("status")) {
                rawStatus = gauge.get("status").getAsInt();
            }
            Float graphMaxRaw = getItemIfPossible(gauge, "graphmaxraw");
            Float graphMinRaw = getItemIfPossible(gauge, "graphminraw");
            // Without raw graph bounds the scale runs from 0 to 1000, which matches the normalised
            // scale used below.
            minimum = (graphMinRaw != null) ? graphMinRaw : 0;
            maximum = (graphMaxRaw != null) ? graphMaxRaw : 1000;

            // A string raw value is rejected as invalid. A value whose text reads as NaN also
            // invalidates the gauge before it can be scaled.
            if (gauge.has("lastvalueraw") && !isItemAString(gauge, "lastvalueraw")) {
                if (gauge.get("lastvalueraw").getAsString().toUpperCase().equals("NAN")) {
                    mIsValid = false;
                    return;
                }
                // floatValue keeps the fractional part, so 12.9 is stored as 12.9 before scaling.
                lastvalueraw = gauge.get("lastvalueraw").getAsBigDecimal().floatValue();

                Float limitMinWarning = getItemIfPossible(gauge, "limitminwarning"),
                        limitMaxWarning = getItemIfPossible(gauge, "limitmaxwarning"),
                        limitMinError = getItemIfPossible(gauge, "limitminerror"),
                        limitMaxError = getItemIfPossible(gauge, "limitmaxerror");

                // Every limit and the reading itself widen the bounds first, so after
                // normalisation they all fall inside 0 to 1000.
                checkMinMax(limitMinWarning);
                checkMinMax(limitMaxWarning);
                checkMinMax(limitMinError);
                checkMinMax(limitMaxError);
                checkMinMax(lastvalueraw);

                // Limits are rescaled and drawn only when this flag is set. Unscaled limits are
                // never used, because segment drawing below also checks the flag.
                boolean showLimits = getItemEvenIfInt(gauge, "limitmode");

                range = maximum - minimum;
                // For a minimum of 20, maximum of 120 and reading of 70: range is 100, the minimum
                // maps to 0, the maximum to 1000 and the reading to round(50 / 100 × 1000) = 500.
                // A range of zero or less skips rescaling and leaves the raw values.
                if (range > 0) {
                    // Normalize all values onto a scale from 0 to 1000
                    float oldMin = minimum;
                    minimum = Math.round((((minimum - oldMin) / range) * 1000));
                    maximum = Math.round((((maximum - oldMin) / range) * 1000));
                    lastvalueraw = Math.round((((lastvalueraw - oldMin) / range) * 1000));
                    if (showLimits) {
                        if (limitMinWarning != null) {
                            limitMinWarning = ((float) Math.round((((limitMinWarning - oldMin) / range) * 1000)));
                        }
                        if (limitMaxWarning != null) {
                            limitMaxWarning = ((float) Math.round((((limitMaxWarning - oldMin) / range) * 1000)));
                        }
                        if (limitMinError != null) {
                            limitMinError = ((float) Math.round((((limitMinError - oldMin) / range) * 1000)));
                        }
                        if (limitMaxError != null) {
                            limitMaxError = ((float) Math.round((((limitMaxError - oldMin) / range) * 1000)));
                        }
                    }
                }

                // Recomputed on the new scale, normally 1000 − 0 = 1000, because valueToDegrees
                // divides by it.
                range = maximum - minimum;

                // A negative reading hides the pointer and, below, forces the grey dial and
                // suppresses the limit segments.
                if (lastvalueraw < 0) {
                    drawPointer = false;
                }

                // Status 1 or any status RawStatusWrapper.isPaused accepts hides both the value
                // text and the pointer.
                if (rawStatus == 1 || RawStatusWrapper.isPaused(rawStatus)) {
                    mDrawLastValues = false;
                    drawPointer = false;
                }

                if (gauge.has("graphmaxraw") && gauge.has("graphminraw")) {
                    // A green arc covers the whole scale only when both raw bounds were sent, the
                    // status is not 0, 1, 6 or paused, and the reading is not negative. Every
                    // other case falls to a full grey arc instead.
                    if ((rawStatus != 0 && rawStatus != 1 && rawStatus != 6 && !RawStatusWrapper.isPaused(rawStatus)) && !(lastvalueraw < 0)) {
                        float startAngle = valueToDegrees(minimum), sweepAngle = valueToDegrees(maximum) - startAngle;
                        // With startAngle 0 the canvas turns by 135°. Since drawArc starts at 3
                        // o'clock and turns clockwise, the 270° scale then runs from lower left
                        // over the top to lower right.
                        rotationAngle = (135 - startAngle);
                        mGreenSegments.add(new Pair<>(startAngle, sweepAngle));
                    } else {
                        // Mark all as grey, min. is zero here.
                        minimum = 0;
                        maximum = 1000;
                        range = maximum - minimum;
                        float startAngle = valueToDegrees(minimum);
                        rotationAngle = (135 - startAngle);
                        mGreySegments.add(new Pair<>(startAngle, valueToDegrees(maximum) - startAngle));
                    }
                } else {
                    // Same full grey arc as the status case above, with the scale reset to 0 to
                    // 1000.
                    minimum = 0;
                    maximum = 1000;
                    range = maximum - minimum;
                    float startAngle = valueToDegrees(minimum);
                    rotationAngle = (135 - startAngle);
                    mGreySegments.add(new Pair<>(startAngle, valueToDegrees(maximum) - startAngle));
                }

                // Low limits colour from the minimum up to the limit; high limits colour from the
                // limit to the maximum. With range 1000, a high warning at 800 gives yellow from
                // 216° sweeping 54°, and a high error at 900 gives red from 243° sweeping 27°.
                // Each call appends to the segment lists, and nothing here clears them.
                if (showLimits && lastvalueraw >= 0) {
                    if (limitMinWarning != null) {
                        float startAngle = valueToDegrees(minimum);
                        mYellowSegments.add(new Pair<>(startAngle, valueToDegrees(limitMinWarning) - startAngle));
                    }
                    if (limitMinError != null) {
                        float startAngle = valueToDegrees(minimum);
                        mRedSegments.add(new Pair<>(startAngle, valueToDegrees(limitMinError) - startAngle));
                    }
                    if (limitMaxWarning != null) {
                        float startAngle = valueToDegrees(limitMaxWarning);
                        mYellowSegments.add(new Pair<>(startAngle, valueToDegrees(maximum) - startAngle));
                    }
                    if (limitMaxError != null) {
                        float startAngle = valueToDegrees(limitMaxError);
                        mRedSegments.add(new Pair<>(startAngle, valueToDegrees(maximum) - startAngle));
                    }
                }
            } else {
                mIsValid = false;
            }
        } else {
            mIsValid = false;
        }
    }

    @Override
    public void renderToCanvas(Canvas canvas) {
        // buildValues sets the rectangle, so painting before layout is skipped.
        if (mOvalRect == null) {
            // No oval rect? Trying to draw before it's available.
            return;
        }

        // Fills the whole canvas with white before anything else is drawn.
        if (mDrawWhiteBackground) {
            canvas.drawPaint(mWhitePainter);
        }
        if (mDrawOutline) {
            canvas.drawRect(mOutlineRect, mOutlinePainter);
        }

        canvas.save();

        // Rotation is around the oval centre so the segment angles from loadJson line up with the
        // pointer, which turns about the same point.
        canvas.rotate(rotationAngle, mOvalRect.centerX(), mOvalRect.centerY());

        // useCenter=true makes each arc a filled pie wedge. The inner circle drawn afterwards
        // hollows the wedges into a ring.
        RectF rect = (mIsWidget) ? mOutlineRect : mOvalRect;
        // Drawing order sets the layering: red is painted over yellow, yellow over green and grey,
        // so an error band overlapping a warning band stays red.
        for (Pair<Float, Float> segment : mGreySegments) {
            canvas.drawArc(rect, segment.first, segment.second, true, mGreyPainter);
        }
        for (Pair<Float, Float> segment : mGreenSegments) {
            canvas.drawArc(rect, segment.first, segment.second, true, mGreenPainter);
        }
        for (Pair<Float, Float> segment : mYellowSegments) {
            canvas.drawArc(rect, segment.first, segment.second, true, mYellowPainter);
        }
        for (Pair<Float, Float> segment : mRedSegments) {
            canvas.drawArc(rect, segment.first, segment.second, true, mRedPainter);
        }
        canvas.restore();

        // Drawn after the wedges so it covers their centre. It uses white when the
        // white-background flag is set, otherwise the CLEAR background painter, which leaves a
        // transparent hole.
        canvas.drawCircle(mInnerCircleX, mInnerCircleY, mInnerCircleRadius, mDrawWhiteBackground ? mWhitePainter : mBackgroundPainter);

        // Painted after the inner circle so the pointer's base is not covered.
        if (drawPointer) {
            canvas.save();
            canvas.rotate(pointerRotation, mOvalRect.centerX(), mOvalRect.centerY());
            canvas.drawPath(mPointerPath, mPointerPainter);
            canvas.restore();
        }

        // Widgets get no text at all from this method; only the dial is drawn.
        if (!mIsWidget) {
            canvas.drawText(ellipsizedTitle, mTitleOffsetX, mTitleOffsetY, mTitlePainter);
            if (mDrawNameSeparately) {
                canvas.drawText(ellipsizedName, mLastValueX, mChannelNameY, mTextPainter);
            }
            if (mDrawLastValues) {
                canvas.drawText(ellipsizedLastValueText, mLastValueX, mLastValueY, mLastValuePainter);
            }

            if (mDrawMinMaxValues) {
                canvas.drawText(graphMinText, graphMinX, graphMinY, mTextPainter);
                canvas.drawText(graphMaxText, graphMaxX, graphMaxY, mGraphMaxPainter);
            }
        }
    }

    @Override
    public void setColors(Context context) {
        // Colours come from app resources, and this must run before painting. Until then the
        // painters keep Paint's default black, and mBackgroundColor, which setDrawWhiteBackground
        // applies, stays 0.
        Resources resources = context.getResources();
        mBackgroundColor = resources.getColor(R.color.accented_background, null);

        int defaultColor = resources.getColor(R.color.default_text, null);

        // Text and pointer share one colour. A later setIsWidget(true) turns the text white, but
        // calling setColors afterwards resets it.
        mPointerPainter.setColor(defaultColor);
        mTitlePainter.setColor(defaultColor);
        mLastValuePainter.setColor(defaultColor);
        mTextPainter.setColor(defaultColor);
        mGraphMaxPainter.setColor(defaultColor);

        mOutlinePainter.setColor(ResourcesCompat.getColor(resources, R.color.telnedor_dark_grey, null));
        mGreenPainter.setColor(ResourcesCompat.getColor(resources, R.color.up_icon_bg, null));
        mYellowPainter.setColor(ResourcesCompat.getColor(resources, R.color.warning_icon_bg, null));
        mRedPainter.setColor(ResourcesCompat.getColor(resources, R.color.down_icon_bg, null));
        mGreyPainter.setColor(ResourcesCompat.getColor(resources, R.color.unknown_icon_bg, null));
    }

    @Override
    public void setDrawMinimumMaximumValues(boolean draw) {
        this.mDrawMinMaxValues = draw;
    }

    @Override
    public void setDrawNameSeparately(boolean draw) {
        this.mDrawNameSeparately = draw;
    }

    @Override
    public void setDrawOutline(boolean focused) {
        mDrawOutline = focused;
    }

    @Override
    public void setDrawWhiteBackground(boolean drawWhiteBackground) {
        // Clearing the transfer mode makes the inner circle paint mBackgroundColor; false keeps
        // the CLEAR hole. setColors must run first, or the color is still 0.
        mBackgroundPainter.setXfermode(drawWhiteBackground ? null : new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mBackgroundPainter.setColor(mBackgroundColor);
    }

    /**
     * Places the centre 7 % of the rectangle's width left of its centre and 4 % of its height
     * below it. The radius is 37 % of the given value, so 194 gives about 71.8.
     */
    public void setInnerRadius(RectF rect, float radius) {
        mInnerCircleX = rect.centerX() - (rect.width() * 0.07f);
        mInnerCircleY = rect.centerY() + (rect.height() * 0.04f);
        mInnerCircleRadius = radius * 0.37f;
    }

    /**
     * Must be called before buildValues, which picks the widget layout and the arc rectangle from
     * this flag. Turning it off does not restore the text colours or remove the title shadow.
     */
    @Override
    public void setIsWidget(boolean widget) {
        mIsWidget = widget;
        if (widget) {
            mTextPainter.setColor(Color.WHITE);
            mTitlePainter.setColor(Color.WHITE);
            mLastValuePainter.setColor(Color.WHITE);
            mTitlePainter.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        }
    }

    @Override
    public void setLastUpdated(String lastUpdated) {
        // Does currently nothing on standard gauges.
    }

    /**
     * Builds an upward-pointing triangle: the tip sits just above the rectangle's top edge, and
     * the base is 10 px below its centre and rect.width() / 10 wide. A 200 px rectangle gives a 20
     * px base.
     */
    public void setPointerPath(RectF rect, float upperLimitOffset) {
        float pointerSize = rect.width() / 20;
        Path path = new Path();
        path.moveTo(rect.centerX(), rect.top - upperLimitOffset);
        path.lineTo(rect.centerX() - pointerSize, rect.centerY() + 10);
        path.lineTo(rect.centerX() + pointerSize, rect.centerY() + 10);
        path.close();
        mPointerPath = path;
        // The path points straight up, so subtracting 135 maps the scale onto the arc: a value of
        // 0 gives −135° (lower left), 500 gives 0° (top) and 1000 gives 135° (lower right) when
        // range is 1000.
        pointerRotation = (valueToDegrees(lastvalueraw) - 135);
    }

    /**
     * Sets the title.
     *
     * @param title The new title.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Maps a value linearly onto the 270° sweep. With range 1000, 250 gives 67.5°. It depends on
     * range, which loadJson sets.
     */
    public float valueToDegrees(float value) {
        return ((value / range) * 270);
    }
}
