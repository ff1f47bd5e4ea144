package com.telnedor.prtgandroid.dashboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * One dashboard row: a square status icon at the left and the sensor name beside it, laid out
 * inside mBoundingRect.
 */
public class DashboardSensorItem {

  /**
   * Internal padding between elements of the sensor item
   */
  private static final int PADDING = 20;

  /**
   * The relative bounds inside the canvas to draw on
   */
  public RectF mBoundingRect = null;

  /**
   * If this is a valid object
   */
  public boolean mIsValid = true;

  /**
   * The sensor icon
   */
  private Picture mIcon;

  /**
   * The relative location of the Icon inside the BoundingRect
   */
  private RectF mIconRect;
  public int objid;
  private String mName;
  private TextPaint mTextPainter;
  private StaticLayout mStaticLayout;
  private float mTextX, mTextY;
  private float mScale = 1.0f;

  /**
   * @param icon The icon for the status type
   * @param name The name of the sensor
   */
  public DashboardSensorItem(Picture icon, String name) {
    mIcon = icon;
    mName = name;
    mIconRect = new RectF();
    mTextPainter = new TextPaint();
    mTextPainter.setColor(Color.WHITE);
    mTextPainter.setFakeBoldText(true);
    mTextPainter.setAntiAlias(true);
  }

  /**
   * Draws the icon and the name.
   * If the name doesn't fit completely, it's cropped.
   *
   * @param canvas The canvas to draw into
   */
  public void draw(Canvas canvas) {

    // Nothing is drawn until setBoundingRect has built the layout.
    if (mBoundingRect == null) {
      return;
    }

    canvas.drawPicture(mIcon, mIconRect);
    canvas.save();
    canvas.translate(mTextX, mTextY);
    canvas.scale(mScale, mScale);
    mStaticLayout.draw(canvas);
    canvas.restore();
  }

  /**
   * Assigns the bounding rect and sets all subrects accordingly
   *
   * @param boundingRect The bounding rect for the item
   */
  public void setBoundingRect(RectF boundingRect) {
    mBoundingRect = boundingRect;
    // The text size is 20% of the row height; a 100 px row gives 20 px text.
    float textSize = mBoundingRect.height() * 0.2f;
    mTextPainter.setTextSize(textSize);
    // The icon is a rect with a size equal to the height
    mIconRect.set(mBoundingRect.left, mBoundingRect.top, mBoundingRect.left + mBoundingRect.height(),
        mBoundingRect.bottom);
    // Text width is the row width minus the icon (the row height) minus PADDING, and text past it
    // is ellipsized. For example, a 400x100 row gives 400 - 100 - 20 = 280 px.
    mStaticLayout = new StaticLayout(mName, 0, mName.length(), mTextPainter,
        (int) (mBoundingRect.width() - mIconRect.width() - PADDING), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
        false,
        TextUtils.TruncateAt.END, (int) (mBoundingRect.width() - mIconRect.width() - PADDING));
    // If the text rect is too long, make the scaling less than 1
    mScale = Math.min((float) (mBoundingRect.height() - PADDING) / (float) mStaticLayout.getHeight(), 1.0f);
    // The text starts PADDING to the right of the icon, at the top of the row.
    mTextX = mIconRect.right + PADDING;
    mTextY = mBoundingRect.top;
  }
}
