/*
 * Hosts the dashboard on a SurfaceView and ties a drawing thread's life to the surface.
 * surfaceCreated builds a full- or partial-screen thread according to the
 * dashboard_use_full_screen setting, surfaceChanged passes it the size, and surfaceDestroyed stops
 * and joins it. setData hands data to that thread, so it needs a live surface.
 */
package com.telnedor.prtgandroid.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telnedor.prtgandroid.settings.SettingsWrapper;

public class DashboardView extends SurfaceView implements SurfaceHolder.Callback {
    private DashboardThread mThread;
    /**
     * Read only when surfaceCreated builds a thread, so setServerName affects the next surface and
     * not the running thread.
     */
    private String mServerName = "Unknown"; //initial server name
    private boolean mUseFullScreen;

    public DashboardView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.mUseFullScreen = SettingsWrapper.getBoolean(context, "dashboard_use_full_screen", false);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        getHolder().addCallback(this);
        setFocusable(false);
        setKeepScreenOn(true);
    }

    public void setData(DashboardResultEvent event) {
        mThread.setData(event);
        // The interrupt ends any sleep in the thread, so new data is drawn without waiting out its
        // pause.
        mThread.interrupt();
    }

    public void setServerName(String serverName){
        mServerName = serverName;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mThread.setSurfaceSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mThread = (mUseFullScreen) ? new FullScreenDashboardThread(getContext(), holder, mServerName) :
                new PartialScreenDashboardThread(getContext(), holder, mServerName);
        mThread.start();
        mThread.setRunning(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mThread != null) {
            mThread.setRunning(false);
            mThread.interrupt(); //wake up if it's waiting
            boolean retry = true;
            // join is retried until it returns, so this callback never finishes while the thread
            // still runs; clearing mThread lets the next surfaceCreated start fresh.
            while (retry) {
                try {
                    mThread.join();
                    retry = false;
                } catch (InterruptedException e) {}
            }
            mThread = null;
        }
    }
}
