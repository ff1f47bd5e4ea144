/*
 * Custom view that shows one channel gauge. A Gauge is either handed in through setGauge or built
 * from channel JSON by setGaugeData, and the view's display flags are pushed onto it before it is
 * redrawn. onMeasure settles a size, which is square by default. onSizeChanged lets the gauge lay
 * out its values for that size, and onDraw asks the gauge to paint itself or fills grey while none
 * is set. Sensor and channel ids are kept alongside so callers can tell which channel this view
 * belongs to.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.models.gauge.Gauge;
import com.telnedor.prtgandroid.models.gauge.GaugeFactory;

/**
 * The GaugeView is a view
 *
 */
public class GaugeView extends View {

    /**
     * Null until setGauge or setGaugeData supplies one; several methods below quietly do nothing
     * while it is null.
     */
    private Gauge mGauge = null;
    public int mSensorId = -1;
    public int mChannelId = -1;
    /**
     * These display flags are copied onto the gauge only inside setGauge and setGaugeData, so
     * changing them later has no effect until one of those runs again.
     */
    private boolean mDrawMinMaxValues = false;
    private boolean mDrawOutline = false;
    
    
	public GaugeView(Context context) {
		super(context);
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	
	/**
	 * Constructor for code that creates the view directly and fixes both display flags up front,
	 * before any gauge is attached.
	 */
	public GaugeView(Context context, boolean drawMinMaxValues, boolean drawOutline) {
		super(context);
		
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		mDrawMinMaxValues = drawMinMaxValues;
		mDrawOutline = drawOutline;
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
    
    public Gauge getGauge() {
    	return mGauge;
    }
    
    public int getSensorId() {
    	return mSensorId;
    }
    
    public boolean isValid() {
    	return mGauge.isValid();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Render Gauge to canvas
    	if(mGauge != null) {
    		mGauge.renderToCanvas(canvas);
    	} else {
    		canvas.drawColor(Color.GRAY);
    	}
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	int mode_width = MeasureSpec.getMode(widthMeasureSpec);
    	int mode_height = MeasureSpec.getMode(heightMeasureSpec);
    	
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	
    	if(mode_width == MeasureSpec.UNSPECIFIED) {
    		// An unconstrained width falls back to 400 pixels.
    		width = 400;
    	}
    	
    	// Square gauge unless the height is given exactly
    	if(mode_height != MeasureSpec.EXACTLY) {
    		// For example, a width of AT_MOST 600 and a height of AT_MOST 1000 measure as 600 by
    		// 600.
    		height = width;
    	}
    	
    	setMeasuredDimension(width, height);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	if(mGauge != null) {
    		// Lets the gauge precompute its drawing values for the new pixel size.
    		mGauge.buildValues(w, h);
    	}
    }
    
    public void setDrawMinMaxValues(boolean drawMinMaxValues) {
    	mDrawMinMaxValues = drawMinMaxValues;
    }
    
    public void setDrawNameSeparately(boolean draw) {
    	if(mGauge != null) {
    		mGauge.setDrawNameSeparately(draw);
    	}
    }
    
    public void setGauge(Gauge gauge) {
    	mGauge = gauge;
    	mGauge.setColors(getContext());
    	mGauge.setDrawOutline(mDrawOutline);
    	mGauge.setDrawWhiteBackground(true);
    	mGauge.setDrawMinimumMaximumValues(mDrawMinMaxValues);
    	// The channel id comes from the gauge itself here, whereas setGaugeData reads it from the
    	// JSON.
    	mChannelId = mGauge.getId();
    	invalidate();
    }
    
    public void setGaugeData(JsonObject jsonObject) {
    	// Becomes true when a gauge already exists, meaning this call is a refresh rather than the
    	// first load.
    	boolean initially_loaded = false;
    	
    	if(mGauge == null) {
    		// On the first call the gauge type and contents come from the factory, and its colours
    		// come from the view's context.
    		mGauge = GaugeFactory.gaugeFromJson(jsonObject);
    		mGauge.setColors(getContext());
    	} else {
    		initially_loaded = true;
    	}
    	
    	mGauge.setDrawOutline(mDrawOutline);
    	mGauge.setDrawWhiteBackground(true);
    	mGauge.setDrawMinimumMaximumValues(mDrawMinMaxValues);
    	// The JSON must carry an integer "id" field.
    	mChannelId = jsonObject.get("id").getAsInt();
    	
    	if(initially_loaded) {
    		// Only an existing gauge is refreshed from the JSON; a newly built one is not passed
    		// through loadJson.
    		mGauge.loadJson(jsonObject);
    	}
    	
    	invalidate();
    }
    
    public void setSensorId(int id) {
    	mSensorId = id;
    }
    
    public void setTitle(String title) {
    	if(mGauge != null) {
    		mGauge.setTitle(title);
    	}
    }
}
