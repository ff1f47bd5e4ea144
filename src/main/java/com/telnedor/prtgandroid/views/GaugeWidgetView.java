/*
 * Renders a channel gauge off screen into a Bitmap for a home-screen app widget. setGaugeData
 * builds or refreshes the Gauge from channel JSON and marks it as a widget. getWidgetBitmap then
 * reads the widget's size from the AppWidgetManager options, turns it into pixels, has the gauge
 * record a Picture at that size and draws it into an ARGB_8888 bitmap. The same cached Picture is
 * drawn by onDraw and rebuilt by onSizeChanged, so whichever of these ran last decides what the
 * view paints.
 */
package com.telnedor.prtgandroid.views;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.BaseBundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.models.gauge.Gauge;
import com.telnedor.prtgandroid.models.gauge.GaugeFactory;
import com.telnedor.prtgandroid.utility.Utilities;

/**
 * The GaugeWidgetView is a view used for widgets on the homescreen.
 *
 */
@SuppressLint("NewApi")
public class GaugeWidgetView extends View {

	private Gauge mGauge = null;
    private Picture mGaugePicture = null;
    
    private String mAlias = null;
    private String mLastUpdated = "";
    private int mSensorId = -1;
    private int mChannelId = -1;
	/**
	 * Set false when setGaugeData receives null JSON, and back to true on the next non-null call;
	 * a false value leaves the previous gauge in place.
	 */
	private boolean mIsValid = true;
	
    public GaugeWidgetView(Context context, int width, int height) {
		super(context);
	}

    public int getChannelId() {
    	return mChannelId;
    }
    
    public String getChannelName() {
    	if(mGauge != null) {
        	return mGauge.getName();
        }
    	
    	return "";
    }

    
    public int getSensorId() {
    	return mSensorId;
    }
    
    
    /**
     * Must run after setGaugeData has created the gauge, because mGauge is used without a null
     * check. Returns null when the gauge yields no picture.
     */
    public Bitmap getWidgetBitmap(AppWidgetManager appWidgetManager, int appWidgetId) {
		
    	BaseBundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // These widget options are given in dp.
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int scaledWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
		int scaledHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);
        
        // Keep the unscaled size if the scaled one gets too large
        if(scaledHeight <= 2000 && scaledWidth <= 2000) {
        	// Example: 300 dp at density 3 gives 900 px, which is used; 800 dp gives 2400 px, so
        	// 800 is kept as the pixel size.
        	height = scaledHeight;
        	width = scaledWidth;
        }
        
        if(!Utilities.isEmpty(mAlias)) {
        	// A non-empty alias replaces the gauge's title.
        	mGauge.setTitle(mAlias);
        }
        
        if(mGauge.isWidget()) {
        	mGauge.setColors(getContext());
        	// Widget gauges are square, with the side taken from the height.
        	width = height;
        }
        
    	mGaugePicture = mGauge.getPicture(width, height);
    	
    	if(mGaugePicture != null) {
    		PictureDrawable pic = new PictureDrawable(mGaugePicture);
    		
    		// The bitmap matches the size the picture was recorded at.
    		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(bm);
    		canvas.drawPicture(pic.getPicture());
    		return bm;
    	}
		
		return null;
	}
    
    public boolean isValid() {
    	return mIsValid;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if(mGaugePicture != null) {
        	canvas.drawPicture(mGaugePicture);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	
    	// Also needs a gauge; rebuilds the cached picture for the view's new size.
    	mGaugePicture = mGauge.getPicture(w, h);
    	super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setAlias(String alias) {
    	mAlias = alias;
    }

    public void setTitle(String title) {
    	
    }

    public void setGaugeData(JsonObject jsonObject, String lastUpdated) {
    	
    	// Null data only flags the view invalid; the gauge, ids and picture keep their previous
    	// values.
    	if(jsonObject == null) {
    		mIsValid = false;
    		return;
    	}
    	
    	if(mGauge == null) {
    		mGauge = GaugeFactory.gaugeFromJson(jsonObject);
    		mGauge.setColors(getContext());
    	}
    	
    	mGauge.setIsWidget(true);
    	mGauge.setLastUpdated(lastUpdated);
    	mChannelId = jsonObject.get("id").getAsInt();
    	// Unlike GaugeView, the JSON is loaded even into a gauge that was just created.
    	mGauge.loadJson(jsonObject);
    	mIsValid = true;

    	invalidate();
    }
    
    public void setSensorId(int id) {
    	mSensorId = id;
    }
}
