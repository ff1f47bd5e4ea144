package com.telnedor.prtgandroid.seriousbusiness;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface of the ping game. PingThread plays and draws on it; dragging moves the player's paddle.
 */
public class PingView extends SurfaceView implements SurfaceHolder.Callback {
    private PingThread mThread;
    private float mLastY;

    public PingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The thread exists before the surface, so the activity can set its state in onCreate.
        mThread = new PingThread(getHolder());
        getHolder().addCallback(this);
        setFocusable(true);
    }

    public PingThread getThread() {
        return mThread;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The thread takes the paddle move as an offset from the last touch position.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mThread.playerMoveEvent(event.getY() - mLastY);
        }
        mLastY = event.getY();
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A finished thread cannot be started again, so a new surface starts a new game.
        if (mThread.getState() != Thread.State.NEW) {
            mThread = new PingThread(holder);
            mThread.setState(PingThread.STATE_NEW_GAME);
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
