package com.telnedor.prtgandroid.daydream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;

import com.telnedor.prtgandroid.events.GlobalStatusEvent;

/**
 * Surface on which a DaydreamStatusThread draws the global status of one account. Touches drag
 * and fling the status tiles.
 */
public class DaydreamStatusView extends SurfaceView implements SurfaceHolder.Callback {
	private DaydreamStatusThread mThread;
	private boolean mUseTransitions = false;
	private boolean mHasData = false;
	private String mAccountName;
	private GlobalStatusEvent mEvent;
	/**
	 * Index of the tile being dragged, or -1.
	 */
	private int mHit = -1;
	private float mLastX;
	private float mLastY;
	private VelocityTracker mVelocityTracker;

	public DaydreamStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The thread exists from the start, so the dream can hand it settings and data before the
		// surface is there.
		mThread = new DaydreamStatusThread(context, getHolder());
		getHolder().addCallback(this);
		setKeepScreenOn(true);
	}

	public void setUseTransitions() {
		mUseTransitions = true;
		mThread.setUseTransitions();
	}

	public void setData(String accountName, GlobalStatusEvent event) {
		mAccountName = accountName;
		mEvent = event;
		mHasData = true;
		mThread.setData(accountName, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mHit = mThread.downEvent(event.getX(), event.getY());
				mVelocityTracker = VelocityTracker.obtain();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mHit != -1)
					mThread.moveEvent(mHit, event.getX() - mLastX, event.getY() - mLastY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mHit != -1) {
					mVelocityTracker.addMovement(event);
					// Pixels per millisecond; the thread caps a tile's speed anyway.
					mVelocityTracker.computeCurrentVelocity(1);
					mThread.upEvent(mHit, mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
				}
				mHit = -1;
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				return true;
		}
		mVelocityTracker.addMovement(event);
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A finished thread cannot be started again, so a new surface gets a new one.
		if (mThread.getState() != Thread.State.NEW) {
			mThread = new DaydreamStatusThread(getContext(), holder);
			if (mUseTransitions)
				mThread.setUseTransitions();
			if (mHasData) {
				// setData lays the tiles out on the canvas size, which surfaceChanged gives only later.
				mThread.setSurfaceSize(getWidth(), getHeight());
				mThread.setData(mAccountName, mEvent);
			}
		}
		mThread.setRunning(true);
		mThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mThread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mThread.setRunning(false);
		boolean retry = true;
		// The surface must not go away while the thread can still lock a canvas.
		while (retry) {
			try {
				mThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
}
