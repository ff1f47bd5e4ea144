/*
 * Shows a value that a lookup table maps to named states as a donut of equal colored slices, with
 * a pointer on the slice whose lookup value matches the current raw value. loadJson reads name,
 * status, formatted value and the lookup table, and buildLookupDonut turns each typed entry into a
 * LookupPart and sorts the parts by color. buildValues then computes the donut rectangle, the text
 * positions and the ellipsized texts for gauge or widget mode and for landscape or portrait sizes,
 * and renderToCanvas draws from that state. loadJson must run before buildValues, which measures
 * mName, and buildValues must run before renderToCanvas; getPicture runs both steps and records
 * the result.
 */
package com.telnedor.prtgandroid.models.gauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DonutGauge extends BaseLookupGauge {
    /**
     * Read from the JSON "id" field; keeps its previous value, 0 at first, when the field is
     * missing.
     */
    protected int mId;

    /**
     * Formatted value text from "lastvalue"; the gauge layout ellipsizes it before drawing.
     */
    public String lastValue;
    /**
     * Slices in drawing order, rebuilt by each lookup builder and sorted green, yellow, red, then
     * grey; the range subclass fills the same list.
     */
    public List<LookupPart> mLookupParts;

    /**
     * When non-null, adds a line under the value, and in the landscape gauge layout it pushes the
     * value line upward.
     */
    public String lastUpdated = null;
    float mNameX;
    float mNameY;
    float mLastValueX;
    float mLastValueY;
    /**
     * Spacing unit that buildValues sets to 3% of the canvas height, for example 12 for a height
     * of 400.
     */
    float mNamePadding;
    float mLastUpdatedY = 0f;
    private Paint mCenterCirclePainter;
    private RectF mDonutRect;
    /**
     * Area the title has to fit in; its width is the ellipsizing limit for both the name and the
     * value.
     */
    private RectF mTextBoundaries;
    private Rect mCanvasDimensions;
    private int mTextColor;
    private int mBackgroundColor;

    private Paint mOutlinePainter;
    private boolean mDrawOutline = false;

    private TextPaint mLastUpdatedPainter;
    float mLastUpdatedTextSize;
    /**
     * Shortened by buildGauge with a trailing ellipsis; renderToCanvas draws these instead of the
     * full strings.
     */
    private String mEllipsizedName;
    private String mEllipsizedValue;

    float mNameTextSize;
    float mLastValueTextSize;

    public DonutGauge() {
        // Copies the green paint's settings, so later color or transfer-mode changes to the center
        // circle leave the green slices untouched; setColors later replaces the color with the
        // background color.
        mCenterCirclePainter = new Paint(mGreenPainter);
        mCenterCirclePainter.setStyle(Paint.Style.FILL_AND_STROKE);

        mLastUpdatedPainter = new TextPaint();
        mLastUpdatedPainter.setColor(Color.WHITE);
        mLastUpdatedPainter.setAntiAlias(true);

        // A negative skew slants the last-updated text to the right, like italics.
        mLastUpdatedPainter.setTextSkewX(-0.25f);

        mOutlinePainter = new Paint();
        mOutlinePainter.setAntiAlias(true);
        mOutlinePainter.setStyle(Paint.Style.STROKE);
        mOutlinePainter.setStrokeWidth(1);

        mLookupParts = new ArrayList<>();
    }

    /**
     * Slice colors; the declaration order is also the sort order of the parts.
     */
    public enum LookupPartType {
        GREEN,
        YELLOW,
        RED,
        GREY
    }

    @Override
    public boolean isWidget() {
        return mIsWidget;
    }

    private void buildGauge(int width, int height) {
        // Landscape layout puts the donut on the right and stacks the text on the left. For width
        // 600, height 200 and padding 6: name size is max(15, 40) = 40 and value size is 28. The
        // donut side is min(200, 198) = 198, placed at x 402..600 and centered at y 1..199, then
        // inset to x 408..594, y 7..193, so the text can run up to x 402.
        if ((width > height)) { //horizontal
            mNameTextSize = Math.max(15f, (height) * 0.2f);
            mTitlePainter.setTextSize(mNameTextSize);
            mLastUpdatedTextSize = Math.max(10f, (height) * 0.05f);
            mLastValueTextSize = Math.max(10f, mNameTextSize * 0.7f);
            mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
            mLastValuePainter.setTextSize(mLastValueTextSize);

            mTitlePainter.setTextAlign(Paint.Align.LEFT);
            mLastValuePainter.setTextAlign(Paint.Align.LEFT);
            mLastUpdatedPainter.setTextAlign(Paint.Align.LEFT);

            Rect textBounds = new Rect();
            // Measures the full name; its pixel height decides below whether the name fits above
            // the donut.
            mTitlePainter.getTextBounds(mName, 0, mName.length(), textBounds);

            float sizeOfDonut = Math.min(height, 0.33f * width);
            mDonutRect = new RectF(width - sizeOfDonut, 0, width, sizeOfDonut);
            mDonutRect.offsetTo(width - sizeOfDonut,
                    mCanvasDimensions.centerY() - mDonutRect.height() / 2);
            mDonutRect.inset(mNamePadding, mNamePadding);

            mTextBoundaries = new RectF(mNamePadding, mNamePadding,
                    mDonutRect.left - mNamePadding, height);

            // When the gap above the donut is taller than the name, the name's baseline goes at
            // the donut's top and it may use the whole canvas width. Otherwise it stays left of
            // the donut, one text size down from the top.
            if (mDonutRect.top > textBounds.height()) {
                mTextBoundaries.set(0, 0, width, height);

                mNameY = mDonutRect.top;
            } else {
                mNameY = mNameTextSize;
            }


            mNameX = mNamePadding;

            mLastValueX = mNameX;
            // Baseline chosen so the descenders plus one padding stay inside the bottom edge.
            mLastValueY = mCanvasDimensions.bottom - mLastValuePainter.descent() - mNamePadding;
            if (lastUpdated != null) {
                // The last-updated line takes the bottom baseline, and the value moves up by that
                // line's text size plus padding.
                mLastUpdatedY = mLastValueY;
                mLastValueY = mLastUpdatedY - mLastUpdatedPainter.getTextSize() - mNamePadding;
            }
        } else {
            // Portrait layout puts the title on top, centers the donut, and puts the value and
            // last-updated lines below it. For width 300, height 500 and padding 15: sizes are 50,
            // 25 and 15. The 300-wide square is centered at y 100..400 and inset by 65 to x
            // 65..235, y 165..335. That gives a value baseline of 375 and a last-updated baseline
            // of 390.
            mNameTextSize = Math.max(25f, height * 0.1f);

            mNameX = width / 2f;
            mLastValueX = mNameX;

            mLastUpdatedTextSize = Math.max(10f, width * 0.05f);

            mLastValueTextSize = mNameTextSize / 2;

            mTitlePainter.setTextSize(mNameTextSize);
            mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
            mLastValuePainter.setTextSize(mLastValueTextSize);

            Rect textBounds = new Rect();
            mTitlePainter.setTextAlign(Paint.Align.CENTER);
            mTitlePainter.getTextBounds(mName, 0, mName.length(), textBounds);

            mTextBoundaries = new RectF(0, 0, width, textBounds.height());
            mDonutRect = new RectF(0, mTextBoundaries.height() + mNamePadding, width,
                    width + mTextBoundaries.height() + mNamePadding);

            mDonutRect.offsetTo(mCanvasDimensions.centerX() - mDonutRect.width() / 2,
                    mCanvasDimensions.centerY() - mDonutRect.height() / 2);

            // Shrinking by a full title size plus padding on every side leaves room above and
            // below the donut for the title and the value lines.
            mDonutRect.inset(mNameTextSize + mNamePadding,
                    mNameTextSize + mNamePadding);

            mLastValuePainter.setTextAlign(Paint.Align.CENTER);
            mLastUpdatedPainter.setTextAlign(Paint.Align.CENTER);

            mLastValueY = mDonutRect.bottom + mNamePadding
                    + mLastValuePainter.getTextSize();
            mLastUpdatedY = mLastValueY + mLastUpdatedPainter.getTextSize();

            mNameY = mNameTextSize;
        }

        // Both texts go through Utilities.fromHtml and are cut with a trailing ellipsis to the
        // width of the text area.
        mEllipsizedName = TextUtils
                .ellipsize(Utilities.fromHtml(mName), mTitlePainter,
                        mTextBoundaries.width(), TextUtils.TruncateAt.END)
                .toString();
        mEllipsizedValue = TextUtils
                .ellipsize(Utilities.fromHtml(lastValue), mLastValuePainter,
                        mTextBoundaries.width(), TextUtils.TruncateAt.END)
                .toString();
    }

    /*
     * Example Prtg incoming JSON data for the lookups:
     *
     * [
     *   [0, "Einsatzbereit","1"], 0=value, 1=name, 2=type(0=grey,1=green,2=red,3=yellow)
     *   [1, "Hinweis", "3"],
     *   [2, "Teilausfall", "3"],
     *   [3, "Revision", "0"],
     *   [4, "Arbeitsgang", "1"],
     *   [5, "Nacharbeit", "3"],
     *   [6, "Umr√ºsten", "0"],
     *   [7, "Ausfall", "2"],
     *   [8, "Einmannbetrieb", "0"],
     *   [9, "Werkzeugwechsel", "0"],
     *   [10, "Ausschuss", "3"]
     * ]
     */
    private void buildLookupDonut(JsonArray lookups, int rawValue) {
        // Cleared first, so loading JSON again replaces the slices instead of adding to them.
        mLookupParts.clear();

        int length = lookups.size();
        for (int i = 0; i < length; i++) {
            JsonArray element = lookups.get(i).getAsJsonArray();
            // Empty entries are skipped here, and entries whose type string is empty are skipped
            // below, so neither kind becomes a slice.
            if (element.size() > 0) {

                // extract the type from the lookup:
                String tempType = element.get(2).getAsString();

                // only add the element, if it has a type:
                if (!Utilities.isEmpty(tempType)) {
                    // A non-numeric type string makes parseInt throw NumberFormatException out of
                    // loadJson, leaving the list only partly rebuilt.
                    int type = Integer.parseInt(tempType);
                    LookupPart lookupPart = new LookupPart();
                    int tempValue = element.get(0).getAsInt();
                    lookupPart.name = element.get(1).getAsString();

                    // Codes outside 0 to 3 leave type null; such parts sort and draw as grey.
                    switch (type) {
                        case 0:
                            lookupPart.type = LookupPartType.GREY;
                            break;
                        case 1:
                            lookupPart.type = LookupPartType.GREEN;
                            break;
                        case 2:
                            lookupPart.type = LookupPartType.RED;
                            break;
                        case 3:
                            lookupPart.type = LookupPartType.YELLOW;
                            break;

                    }

                    // check if a pointer has to be shown in this part:
                    if (tempValue == rawValue) {
                        lookupPart.hasPointer = true;
                    }

                    mLookupParts.add(lookupPart);
                }

            }
        }

        // sort the lookupParts by their type and order:
        // * at first the green element
        // * after that the yellow ones
        // * red ones
        // * and after that the hidden (grey) ones
        Collections.sort(mLookupParts);
    }

    private void buildWidget(int width, int height) {
        // Adds a black shadow to the last-updated text, with blur radius 2 and an offset of one
        // pixel right and one down.
        mLastUpdatedPainter
                .setShadowLayer(2f, 1f, 1f, Color.BLACK);

        if ((width > height)) { //horizontal
            mLastUpdatedTextSize = Math.max(10f, (height) * 0.05f);
            mLastValueTextSize = Math.max(10f, (height) * 0.1f);
            mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
            mLastValuePainter.setTextSize(mLastValueTextSize);

            mTitlePainter.setTextAlign(Paint.Align.LEFT);
            mLastValuePainter.setTextAlign(Paint.Align.LEFT);
            mLastUpdatedPainter.setTextAlign(Paint.Align.LEFT);

            Rect textBounds = new Rect();
            mTitlePainter.getTextBounds(mName, 0, mName.length(), textBounds);

            // Same donut placement as the landscape gauge, but without the padding inset, so the
            // donut touches the right edge.
            float sizeOfDonut = Math.min(height, 0.33f * width);
            mDonutRect = new RectF(width - sizeOfDonut, 0, width, sizeOfDonut);
            mDonutRect.offsetTo(width - sizeOfDonut,
                    mCanvasDimensions.centerY() - mDonutRect.height() / 2);

            mTextBoundaries = new RectF(mNamePadding, mNamePadding,
                    mDonutRect.left - mNamePadding, height);

            if (mDonutRect.top > textBounds.height()) {
                mTextBoundaries.set(0, 0, width, height);

                mNameY = mDonutRect.top;
            } else {
                mNameY = mNameTextSize;
            }

            mNameX = mNamePadding;

            mLastValueX = mNameX;
            // With a last-updated line, that line sits on the canvas bottom and the value goes one
            // text size plus padding above it. Without it, the value baseline sits one value text
            // size above the bottom.
            if (lastUpdated != null) {
                mLastUpdatedY = mCanvasDimensions.bottom;
                mLastValueY = mLastUpdatedY - mLastUpdatedPainter.getTextSize()
                        - mNamePadding;

                mLastUpdatedPainter.setTextAlign(Paint.Align.LEFT);
            } else {
                mLastValueY = mCanvasDimensions.bottom - mLastValuePainter.getTextSize();
            }
        } else {
            mNameX = width / 2f;
            mLastValueX = mNameX;

            // The name size has a floor of 22; for example, width 180 gives max(22, 18) = 22.
            mNameTextSize = Math.max(22, width * 0.1f);
            mLastUpdatedTextSize = Math.max(10f, width * 0.05f);

            mLastValueTextSize = Math.max(10f, width * 0.1f);

            mTitlePainter.setTextSize(mNameTextSize);
            mLastUpdatedPainter.setTextSize(mLastUpdatedTextSize);
            mLastValuePainter.setTextSize(mLastValueTextSize);

            Rect textBounds = new Rect();
            mTitlePainter.getTextBounds(mName, 0, mName.length(), textBounds);

            mTextBoundaries = new RectF(0, 0, width, textBounds.height());
            if (!isWidget()) {
                mDonutRect = new RectF(0, mTextBoundaries.bottom + mNamePadding, width,
                        width + mTextBoundaries.bottom + mNamePadding);
            } else {
                mDonutRect = new RectF(0, mTextBoundaries.bottom, width,
                        width + mTextBoundaries.bottom);
            }

            mDonutRect.offsetTo(mCanvasDimensions.centerX() - mDonutRect.width() / 2,
                    mCanvasDimensions.centerY() - mDonutRect.height() / 2);

            mTitlePainter.setTextAlign(Paint.Align.CENTER);
            mLastValuePainter.setTextAlign(Paint.Align.CENTER);
            mLastUpdatedPainter.setTextAlign(Paint.Align.CENTER);

            if (lastUpdated != null) {
                float textBlockHeight = mLastValuePainter.getTextSize() + mNamePadding
                        + mLastUpdatedPainter.getTextSize();
                if (mDonutRect.bottom >= mCanvasDimensions.bottom - textBlockHeight && !isWidget()) {
                    mDonutRect.inset(textBlockHeight,
                            textBlockHeight);
                }

                // The value baseline sits padding plus one value size below the donut, and the
                // last-updated baseline sits one last-updated size below that.
                mLastValueY = mDonutRect.bottom + mLastValuePainter.getTextSize()
                        + mNamePadding;
                mLastUpdatedY = mLastValueY + mLastUpdatedPainter.getTextSize();
            } else {
                if (mDonutRect.bottom >=
                        mCanvasDimensions.bottom - mLastValuePainter.getTextSize() && !isWidget()) {
                    mDonutRect.inset(mLastValuePainter.getTextSize(),
                            mLastValuePainter.getTextSize());
                }

                mLastValueY = mCanvasDimensions.bottom;
            }

            // The name baseline sits one padding above the donut's top.
            mNameY = mDonutRect.top - mNamePadding;
        }
    }

    @Override
    public void buildValues(int width, int height) {
        // super runs first, then the canvas rectangle and padding are set, because both layout
        // builders read mCanvasDimensions and mNamePadding.
        super.buildValues(width, height);

        mCanvasDimensions = new Rect(0, 0, width, height);

        mNamePadding = height * 0.03f;

        if (isWidget()) {
            buildWidget(width, height);
        } else {
            buildGauge(width, height);
        }
    }

    private Picture doDrawing() {
        Picture picture = new Picture();
        // Recording size comes from the last buildValues call, so drawing here has to follow a
        // layout pass.
        Canvas canvas = picture.beginRecording(mCanvasDimensions.width(), mCanvasDimensions.height());

        // draw the widget:
        renderToCanvas(canvas);

        picture.endRecording();

        return picture;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public Picture getPicture(int width, int height) {
        // Layout is recomputed on every call, so each requested size gets fresh positions and text
        // sizes.
        buildValues(width, height);

        return doDrawing();
    }

    @Override
    public void loadJson(JsonObject json) {
        if (json.has("id")) {
            mId = json.get("id").getAsInt();
        }
        // Without both lookups and lastvalueraw, the gauge is only marked invalid. The id may
        // already have been read, while name, value and slices keep their earlier values.
        if (json.has("lookups") && json.has("lastvalueraw")) {
            if (json.has("name")) {
                mName = json.get("name").getAsString();
            }
            if (json.has("status")) {
                mStatus = json.get("status").getAsInt();
            }
            if (json.has("lastvalue")) {
                lastValue = json.get("lastvalue").getAsString();
            }

            JsonArray lookups = json.get("lookups").getAsJsonArray();
            // BigDecimal.intValue drops the fraction, so 7.9 becomes 7 before the lookup match.
            int intValue = json.get("lastvalueraw").getAsBigDecimal().intValue();
            buildLookupDonut(lookups, intValue);
        } else {
            mIsValid = false;
        }
    }

    /**
     * Reads mDonutRect, mCanvasDimensions and the text positions, so buildValues must have run
     * first.
     */
    @Override
    public void renderToCanvas(Canvas canvas) {
        // draw the outline:
        if (mDrawOutline) {
            canvas.drawRect(mCanvasDimensions, mOutlinePainter);
        }

        // draw the name (top):
        if (!isWidget()) {
            canvas.drawText(mEllipsizedName, mNameX, mNameY, mTitlePainter);
        }

        // Turning by -90 makes arc angle 0 point to 12 o'clock. restore undoes the turn before the
        // pointer and texts are drawn, and the pointer applies its own rotation around the same
        // center.
        canvas.save();
        // rotate so that the part begins in the 12'o clock:
        canvas.rotate(-90, mDonutRect.centerX(), mDonutRect.centerY());

        // divide the donut to the single parts:
        float donutPartSize = 360f / mLookupParts.size();
        // Each part gets an equal share of 360 degrees; with no parts the loop draws nothing. With
        // the 11 sample parts each share is about 32.73 degrees.
        float tempStartDegree = 0;
        Pointer pointer = null;
        for (LookupPart lookupPart : mLookupParts) {
            float curEnd = tempStartDegree + donutPartSize;
            // draw one part of the donut:
            lookupPart.startDegree = tempStartDegree + 2;
            lookupPart.endDegree = curEnd - tempStartDegree - 2;
            // Grey is the default, so GREY and null types both end up with it.
            Paint painter = mGreyPainter;

            // parts without a known type are drawn grey
            if (lookupPart.type != null) {
                switch (lookupPart.type) {
                    case GREEN:
                        painter = mGreenPainter;
                        break;
                    case YELLOW:
                        painter = mYellowPainter;
                        break;
                    case RED:
                        painter = mRedPainter;
                        break;
                }
            }

            // draw a part of the donut:
            canvas.drawArc(mDonutRect, lookupPart.startDegree,
                    lookupPart.endDegree, true,
                    painter);

            // handle the pointer for this lookup part:
            if (lookupPart.hasPointer) {
                // Only the first flagged part in sorted order gets the pointer. Its angle is the
                // middle of the slice, start plus half the sweep: 198.36 + 15.36 ≈ 213.73 degrees
                // clockwise from 12 o'clock, since the pointer path points straight up.
                if (pointer == null) {
                    pointer = new Pointer(mTextColor);
                    float mid =
                            (lookupPart.startDegree + lookupPart.startDegree + lookupPart.endDegree) / 2;

                    pointer.setPath(mDonutRect,0,mid);
                    pointer.setIsWidget(isWidget());
                }
            }

            tempStartDegree = curEnd;

        }

        // Works on a copy, so shrinking it leaves mDonutRect intact for the pointer, which keeps
        // that rectangle.
        RectF innerCircleRect = new RectF(mDonutRect);

        // Insetting by 15% of the width on each side leaves an inner circle with 70% of the
        // diameter, so the filled wedges show as a ring 15% of the width thick.
        innerCircleRect.inset(innerCircleRect.width() * 0.15f, innerCircleRect.width() * 0.15f);

        // In widget mode this paint clears the pixels it covers; otherwise it fills with the
        // background color.
        canvas.drawOval(innerCircleRect, mCenterCirclePainter);

        canvas.restore();

        if (pointer != null) {
            pointer.draw(canvas);
        }

        if (!isWidget()) {
            // draw the last value (bottom):
            canvas.drawText(mEllipsizedValue, mLastValueX, mLastValueY, mLastValuePainter);
            if (lastUpdated != null) {
                canvas.drawText(lastUpdated, mLastValueX, mLastUpdatedY, mLastUpdatedPainter);
            }
        }
    }

    @Override
    public void setColors(Context context) {
        super.setColors(context);

        Resources resources = context.getResources();

        // The pointer takes mTextColor at render time, so the pointer color stays 0 until this
        // runs. The last-value color set here and the white set by setIsWidget overwrite each
        // other, so whichever runs later wins.
        mTextColor = resources.getColor(R.color.default_text,null);
        mBackgroundColor = resources.getColor(R.color.accented_background,null);
        mCenterCirclePainter.setColor(mBackgroundColor);
        mLastValuePainter.setColor(mTextColor);
        mOutlinePainter.setColor(ResourcesCompat.getColor(resources, R.color.telnedor_dark_grey,
                null));
    }

    @Override
    public void setDrawMinimumMaximumValues(boolean drawMinimumMaximumValues) {
        // no min/max in this gauge type
    }

    @Override
    public void setDrawNameSeparately(boolean drawNameSeparately) {
        // we don't need to draw the name here
    }

    /**
     * Draw an outline around the Gauge
     *
     * @param drawOutline should the outline be drawn
     */
    @Override
    public void setDrawOutline(boolean drawOutline) {
        mDrawOutline = drawOutline;
    }

    @Override
    public void setDrawWhiteBackground(boolean drawWhiteBackground) {
        // no white background in this gauge type
    }


    @Override
    public void setIsWidget(boolean isWidget) {
        super.setIsWidget(isWidget);

        // CLEAR erases whatever the center circle covers, so the middle of the ring becomes
        // transparent instead of background-colored.
        mCenterCirclePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mCenterCirclePainter.setStyle(Paint.Style.FILL_AND_STROKE);
        mCenterCirclePainter.setStrokeWidth(1);
        mTitlePainter.setColor(Color.WHITE);
        mLastValuePainter.setColor(Color.WHITE);
    }

    @Override
    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public void setTitle(String title) {
        // we don't need a different setTitle method here
    }

    /**
     * A LookupPart contains all values of one part in the donut.
     */
    public static class LookupPart implements Comparable<LookupPart> {
        /**
         * renderToCanvas refills these on every draw; endDegree holds the sweep, not an end angle.
         */
        public float startDegree;
        public float endDegree;
        public String name;
        public LookupPartType type;
        public boolean hasPointer = false;

        @Override
        public int compareTo(LookupPart another) {
            // Orders by enum declaration: green, yellow, red, then grey. A missing type sorts as
            // grey. The ordinals are small, so the subtraction cannot overflow.
            int mine = type == null ? LookupPartType.GREY.ordinal() : type.ordinal();
            int theirs = another.type == null ? LookupPartType.GREY.ordinal()
                    : another.type.ordinal();
            return mine - theirs;
        }
    }
}
