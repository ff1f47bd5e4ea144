/*
 * Renders one status badge into a Picture whose size follows the requested height: a coloured
 * rounded rectangle holding the status icon and a white pill with the current count. setCount
 * updates the text that the next generatePicture call draws.
 */
package com.telnedor.prtgandroid.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.telnedor.prtgandroid.R;

public class DashboardStatusItem {

  /**
   * Each status maps to the raw SVG resource drawn as its icon.
   */
  public enum ItemType {
    UP(R.raw.icon_up)
    , DOWN(R.raw.icon_down)
    , DOWNPART(R.raw.icon_partdown)
    , DOWNACK(R.raw.icon_downack)
    , PAUSED(R.raw.icon_paused)
    , WARN(R.raw.icon_warning)
    , UNUSUAL(R.raw.icon_unusual)
    ;

    public final int icon;

    ItemType(int icon) {
      this.icon = icon;
    }
  }

  private static final int PADDING = 5;
  public int currentCount = 0;
  float mTextX = 0.0f;
  float mTextY = 0.0f;
  public Picture mIcon;
  public String mCountString = "";
  RectF mCurrentRect, mIconRect;
  private Paint mTextPainter;
  private Paint mBackgroundPainter;
  private ItemType mItemType;

  public DashboardStatusItem(Context ctx, ItemType type, int backgroundColor) {
    mItemType = type;

    try {
      // If the SVG fails to parse, mIcon stays null.
      mIcon = SVG.getFromResource(ctx, type.icon).renderToPicture();
    } catch (SVGParseException fuck) {
      fuck.printStackTrace();
    }

    mBackgroundPainter = new Paint();
    mBackgroundPainter.setColor(backgroundColor);
    mBackgroundPainter.setStyle(Paint.Style.FILL);

    mTextPainter = new Paint();
    mTextPainter.setColor(Color.BLACK);
    mTextPainter.setTextAlign(Paint.Align.CENTER);
    mTextPainter.setAntiAlias(true);
    mTextPainter.setFakeBoldText(true);

    mCurrentRect = new RectF();
    mIconRect = new RectF();
  }

  public Picture generatePicture(final float pixelSize) {
    // Everything scales from pixelSize. At 100, the padding is 5 and the text size is 80, and the
    // icon fills the 90-pixel square inside the padding. The text bounds then grow by 10 on every
    // side before being placed at the icon's right edge, vertically centred.
    int padding = (int) (0.05 * pixelSize);
    mTextPainter.setTextSize(pixelSize - (4 * padding));
    mTextPainter.setColor(Color.BLACK);
    final Rect textRect = new Rect();
    mTextPainter.getTextBounds(mCountString, 0, mCountString.length(), textRect);
    final float textOffsetY = -textRect.height() / 2;
    textRect.inset((-padding * 2), (-padding * 2));

    final Paint paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setAntiAlias(true);

    RectF iconRect = new RectF(padding, padding, pixelSize - padding, pixelSize - padding);

    textRect.offsetTo((int) iconRect.right, (int) iconRect.centerY() - textRect.height() / 2);

    // Adding half the text height to the pill's centre places the baseline so the digits sit
    // vertically centred.
    final float charY = textRect.centerY() + (-textOffsetY);
    // The total adds three paddings to the icon and pill widths: with padding 5, that is 90 + 15 +
    // the pill width.
    final float totalWidth = iconRect.width() + padding + padding + textRect.width() + padding;
    final RectF rect = new RectF(0, 0, totalWidth, pixelSize);

    final Picture pic = new Picture();
    final Canvas canvas = pic.beginRecording((int) rect.width(), (int) rect.height());

    canvas.clipRect(rect);

    canvas.drawRoundRect(rect, padding, padding, mBackgroundPainter);
    canvas.drawPicture(mIcon, iconRect);
    canvas.drawRoundRect(new RectF(textRect), padding, padding, paint);
    canvas.drawText(mCountString, textRect.centerX(), charY, mTextPainter);

    pic.endRecording();

    return pic;
  }

  /**
   * @param count Calculates the amount to add to move us in the direction of count.
   * @return The NEGATIVE amount to add!
   */
  public int setCount(int count) {
    // Moving from 3 to 5 returns -2, the old count minus the new.
    int delta = currentCount - count;
    currentCount = count;
    mCountString = String.valueOf(currentCount);
    return delta;
  }
}
