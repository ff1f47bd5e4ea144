/*
 * Draws a Game of Life board of sensors onto a SurfaceView from a background thread. setup sizes
 * the board from the display size divided by the up bitmap's size. start launches a thread that
 * executes run, which advances the board about every 300 ms and paints each sensor as the up or
 * down bitmap. stop clears the volatile running flag and joins the thread, so calls must alternate
 * with start first, since stop joins mThread.
 */
package com.telnedor.prtgandroid.seriousbusiness.gameoflife;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.telnedor.prtgandroid.R;

public class GameOfLifeSurfaceView extends SurfaceView implements Runnable {

	private Thread mThread;
	private Board mBoard;
	private Bitmap mUpBitmap;
	private Bitmap mDownBitmap;
	private volatile boolean mRunning = false;
	/**
	 * When set, the next loop pass randomizes the board before updating, and run then clears it.
	 */
	private boolean mNeedRefresh = false;
	private Paint mUpPaint;
	private Paint mDownPaint;

	public GameOfLifeSurfaceView(final Context context) {
		super(context);
		setup();
	}

	public GameOfLifeSurfaceView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public GameOfLifeSurfaceView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private Canvas doDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		for (Sensor sensorToDraw : mBoard.getSensors()) {
			if (sensorToDraw.isUp)
				canvas.drawBitmap(mUpBitmap, sensorToDraw.x, sensorToDraw.y,
						mUpPaint);
			else
				canvas.drawBitmap(mDownBitmap, sensorToDraw.x, sensorToDraw.y,
						mDownPaint);
		}
		return canvas;
	}

	private void setup() {
		// A standard Paint
		mUpPaint = new Paint();
		mUpPaint.setAntiAlias(true);

		// A "transparent" Paint
		mDownPaint = new Paint();
		mDownPaint.setAntiAlias(true);
		// An alpha of 100 out of 255 draws down sensors dimmed against the black background.
		mDownPaint.setAlpha(100);

		// we need to access the windowmanager to get information about the screen size
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Setup Bitmaps
		mUpBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.listview_icon_up);
		mDownBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.listview_icon_down);
		// Calculate amount of columns/rows from width/height divided by size of Bitmap
		int cols = size.x / mUpBitmap.getWidth();
		int rows = size.y / mUpBitmap.getHeight();
		// Create the board
		mBoard = new Board(cols, rows, mUpBitmap.getWidth(),
				mUpBitmap.getHeight());
	}

	@Override
	public void run() {
		while (mRunning) {
			// While the surface is invalid the loop repeats without sleeping until it becomes
			// valid or mRunning turns false.
			if (getHolder().getSurface().isValid()) {
				if (mNeedRefresh) {
					mBoard.randomize();
					mNeedRefresh = false;
				}
				Canvas canvas = getHolder().lockCanvas();

				// Update the board
				mBoard.update();

				// unlockCanvasAndPost with a doDraw(canvas) as parameter
				getHolder().unlockCanvasAndPost(doDraw(canvas));

				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void start() {
		mThread = null;
		mRunning = true;
		mThread = new Thread(this);
		mThread.start();
	}

	public void stop() {
		mRunning = false;
		try {
			// The join waits for run's current pass, including its 300 ms sleep, to end.
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
