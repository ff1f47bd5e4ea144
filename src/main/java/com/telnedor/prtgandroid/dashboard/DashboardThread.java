/*
 * Base for a thread that draws the dashboard on a SurfaceHolder. The constructor prepares the
 * status colours and one status badge per status type, kept both in named fields and in
 * mStatusItems. It also loads the loading and error graphics. Subclasses receive results through
 * setData and surface sizes through setSurfaceSize, and setRunning sets the flag that the running
 * thread reads.
 */
package com.telnedor.prtgandroid.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Picture;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.SurfaceHolder;

import androidx.core.content.res.ResourcesCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.settings.SettingsWrapper;

import java.util.ArrayList;

public abstract class DashboardThread extends Thread {

  protected final SurfaceHolder mHolder;
  protected Context mContext;
  /**
   * Volatile, so a change made through setRunning from another thread is seen by this thread
   * without locking.
   */
  protected volatile boolean mRunning;
  protected String mServerName;
  protected String mServerNameEllipsized;

  /**
   * The width of the entire text block
   */
  protected float mServerNameWidth = 0.0f;
  /**
   * The X coordinate of the pivot point
   * of the animated graphic
   */
  protected float mCenterX = 0.0f;
  /**
   * The Y coordinate of the location of the
   * server text
   */
  protected float mServerNameY = 0.0f;
  protected TextPaint mServerNamePainter;
  protected boolean mIsError;
  protected Rect mCenterGraphicRect;
  /**
   * Holds the seven badges in creation order: down, down acknowledged, partially down, warning,
   * up, paused, unusual.
   */
  protected ArrayList<DashboardStatusItem> mStatusItems;
  protected DashboardStatusItem mDownItem, mDownAckItem
      , mPartDownItem
      , mWarnItem
      , mUpItem
      , mPausedItem
      , mUnusualItem;
  protected Picture mLoadingGraphic, mErrorGraphic;
  /**
   * Paused has no colour field; its colour is read straight into its badge.
   */
  protected int mDownColor,
      mDownAckColor,
      mDownPartColor,
      mWarnColor,
      mUpColor,
      mUnusualColor;

  public DashboardThread(Context context, SurfaceHolder surfaceHolder, final String serverName) {
    mHolder = surfaceHolder;
    mContext = context;
    mServerName = serverName;
    mCenterGraphicRect = new Rect();
    final Resources r = context.getResources();
    // A capacity of 7 matches the seven badges created below.
    mStatusItems = new ArrayList<>(7);
    mDownColor = ResourcesCompat.getColor(r, R.color.down_icon_bg, null);
    mDownAckColor = ResourcesCompat.getColor(r, R.color.downack_icon_bg, null);
    mDownPartColor = ResourcesCompat.getColor(r, R.color.downpartial_icon_bg, null);
    mWarnColor = ResourcesCompat.getColor(r, R.color.warning_icon_bg, null);
    mUpColor = ResourcesCompat.getColor(r, R.color.up_icon_bg, null);
    mUnusualColor = ResourcesCompat.getColor(r, R.color.unusual_icon_bg, null);
    mDownItem = newStatusItem(context, DashboardStatusItem.ItemType.DOWN, mDownColor);
    mDownAckItem = newStatusItem(context, DashboardStatusItem.ItemType.DOWNACK, mDownAckColor);
    mPartDownItem = newStatusItem(context, DashboardStatusItem.ItemType.DOWNPART, mDownPartColor);
    mWarnItem = newStatusItem(context, DashboardStatusItem.ItemType.WARN, mWarnColor);
    mUpItem = newStatusItem(context, DashboardStatusItem.ItemType.UP, mUpColor);
    mPausedItem = newStatusItem(context, DashboardStatusItem.ItemType.PAUSED, ResourcesCompat.getColor(r, R.color
        .paused_icon_bg, null));
    mUnusualItem = newStatusItem(context, DashboardStatusItem.ItemType.UNUSUAL, mUnusualColor);
    SVG errorSVG, loadSVG;
    try {
      errorSVG = SVG.getFromResource(context, R.raw.cant_connect_graphic);
      // The full-screen setting, off by default, selects the variant of the loading graphic made
      // for a light background.
      if (SettingsWrapper.getBoolean(context, "dashboard_use_full_screen",
          false)) {
        loadSVG = SVG.getFromResource(context, R.raw.loading_dashboard_graphic_light_bg);
      } else {
        loadSVG = SVG.getFromResource(context, R.raw.loading_dashboard_graphic);
      }
      mErrorGraphic = errorSVG.renderToPicture();
      mLoadingGraphic = loadSVG.renderToPicture();
    } catch (SVGParseException fuck) {
      fuck.printStackTrace();
      mErrorGraphic = null;
      mLoadingGraphic = null;
    }
  }


  /**
   * Creates a new status item, adds it to the arraylist, and returns the reference
   *
   * @param context The context used to load the resources
   * @param type    The type of status item
   * @return The new item
   */
  private DashboardStatusItem newStatusItem(Context context, final DashboardStatusItem.ItemType type, int
      background) {
    // Each badge is added to mStatusItems as it is made, so the list order follows the
    // constructor's calls.
    DashboardStatusItem item = new DashboardStatusItem(context, type, background);
    mStatusItems.add(item);
    return item;
  }

  /**
   * Receives a finished dashboard fetch, which may carry isError and an error message instead of
   * data.
   */
  public abstract void setData(DashboardResultEvent result);

  public abstract void setSurfaceSize(final int width, final int height);

  public void setRunning(boolean run) {
    mRunning = run;
  }
}
