package com.telnedor.prtgandroid.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.models.Sensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one server's dashboard on part of the screen: the name, a picture of status counts, and
 * two sensors at a time. A state machine fades the content between sensor pairs and data loads and
 * slides it horizontally.
 */
public class PartialScreenDashboardThread extends DashboardThread {

	/**
	 * Time each pair of sensors is displayed before fading to the next, in milliseconds
	 */
	private static final int SENSOR_TIME = 5000;
	
	/**
	 * Time the display stays in place before moving when there are no more sensors to cycle, in milliseconds
	 */
	private static final int DELAY_TIME = SENSOR_TIME * 3;
	
    public enum State {
        LOADING,
        DISPLAY,
        FADING_STATUS,
        FADING_SENSORS,
        NEED_TO_MOVE,
        MOVING
    }
    
    public enum FadeDirection {
    	/**
    	 * OUT raises the overlay alpha, covering the content, and IN lowers it. Going from 0 to
    	 * 0xFF takes 51 steps of 5, so both ends are hit exactly.
    	 */
    	OUT(5),
    	IN(-5);
    	
    	int direction;
    	
    	FadeDirection(int direction) {
    		this.direction = direction;
    	}
    	
    }
    
    public enum MoveStates {
    	LEFT,
	    CENTER_LEFT,
	    CENTER_RIGHT,
	    RIGHT;
    	
    	static {
    		// Transitions are set in a static block because a constant cannot refer to a later
    		// constant in its own initialiser. The cycle is LEFT, CENTER_LEFT, RIGHT,
    		// CENTER_RIGHT, then back to LEFT. The two center states record which side comes next.
    		LEFT.transitionState = CENTER_LEFT;
    		CENTER_LEFT.transitionState = RIGHT;
    		CENTER_RIGHT.transitionState = LEFT;
    		RIGHT.transitionState = CENTER_RIGHT;
    	}
    	
    	public MoveStates transitionState() {
    		return transitionState;
    	}
    	
    	private MoveStates transitionState;
    }
	
	private static final int SERVER_NAME_TOP_PADDING = 10;
	
	/**
	 * Spacing between the server name, the status area and the sensors
	 */
	private int STATUS_TOP_PADDING = SERVER_NAME_TOP_PADDING;
	
	/**
	 * Spacing above and between sensors
	 */
	private float STATUS_PADDING = SERVER_NAME_TOP_PADDING;
	
	/**
	 * Current fading direction for alpha
	 */
	private FadeDirection mFadeDirection = FadeDirection.IN;	
	
	/**
	 * Current Alpha to draw to as we fade up or down. Will increase or decrease by mFadeDirection value (negative or positive) each draw
	 */
	int mFadeAlpha = 0xFF;
	
	/**
	 * State of the drawing process to dictate how to fade and draw
	 */
    private State mState = State.LOADING;
    
    /**
     * True until data has been loaded once; translate X is reset on the first load
     */
    private boolean mFirstRun = true;

    /**
     * Height of the surface
     */
    private int mCanvasHeight = 0;
    
    /**
     * Server name, ellipsized to fit the canvas size measured in setSurfaceSize
     */
    private String mTopText = "";
    
    /**
     * Location of x translation when aligning left, x translation when aligning right
     */
    private int mTranslateXLeft = 0,
    		mTranslateXRight = 0;
    
    /**
     * Color of the foreground to fade with
     */
    private int mFadeColor = Color.BLACK;
    
    /**
     * Index of the next sensor to display, used to resume position after status is updated
     */
    private int mNextSensorStartPosition = -1;
    
    /**
     * If we already have sensors and they are updated, this will store the ID of the most recent one for positioning
     * after the update occurs
     */
    private int mLastSensorId = -1;
    
    /**
     * Current translation x position, values passed should be +/- translate x value
     */
    private float mTranslateX = 0f;

    /**
     * Number of fade cycles complete before an animation is started
     */
    private int fadeCount = 0;

    /**
     * Current translation x destination we are animating toward
     */
    private int mTranslateXDestination = 0;
    
    /**
     * Picture to hold our status items in view which is visible on screen and pre-drawn to be optimal, reworked on each loadData
     */
    private Picture mStatusPicture = null;
    
    /**
     * Area of the canvas below the status items where sensors are drawn
     */
    private RectF mSensorRect = new RectF();
    
    /**
     * Map ID -> Item storage for drawing lists
     */
    private SparseArray<DashboardSensorItem> mSensors = new SparseArray<DashboardSensorItem>();
    
    private RectF mFirstSensorBoundingRect, mSecondSensorBoundingRect;
    private List<DashboardSensorItem> mVisibleSensors = new ArrayList<DashboardSensorItem>();
    
    /**
     * Background paint is initialized once, used to set the background black on every draw
     */
    private Paint mBackgroundPainter = new Paint();
    /**
     * Paint the color black with our newly initialized alpha for fading
     */
    private Paint mFadePainter;
    private  float mStatusScale;
    private MoveStates mServerPosition;
    private RectF mStatusRect;
	private DashboardResultEvent mNextEvent;

    /**
     * Create an instance of this thread to control updating the canvas
     * 
     * @param context
     * @param holder
     * @param serverName
     */
    public PartialScreenDashboardThread(Context context, SurfaceHolder holder, String serverName) {
        super(context, holder, serverName);

        // Paint objects pre-initialized for controlling the background, text,
        // perimeter drawing
        mBackgroundPainter.setColor(Color.BLACK);
        
        mServerNamePainter = new TextPaint();
        mServerNamePainter.setColor(Color.WHITE);
        mServerNamePainter.setAntiAlias(true);
        mServerNamePainter.setFakeBoldText(true);
        mServerNamePainter.setTextAlign(Paint.Align.CENTER);
        
        mFadePainter = new Paint();
        mFadePainter.setColor(Color.BLACK);
        
        mServerPosition = MoveStates.CENTER_LEFT;
        
        // This measurement uses the default text size. setSurfaceSize measures again after setting
        // the real size.
        mServerNameWidth = mServerNamePainter.measureText(mServerName);
        
        mStatusRect = new RectF();
        
        mFirstSensorBoundingRect = new RectF();
        mSecondSensorBoundingRect = new RectF();
    }
    
    /**
     * Set the state; if we have a next event stored, switch to FADING_STATUS and start fading out
     * @param nextState
     */
    private void changeState(State nextState) {
    	// A pending event overrides the requested state. The next fade becomes a status fade that
    	// starts fully transparent and darkens.
    	synchronized (mHolder) {
    	if(mNextEvent != null) {
			nextState = State.FADING_STATUS;
			mFadeAlpha = 0x00;
			mFadeDirection = FadeDirection.OUT;
    	}
		mState = nextState;
    	}
    }

    private void draw(Canvas canvas) {
        // draw the dark background
        canvas.drawPaint(mBackgroundPainter);

    	// Only if we're in an error state and have a set error object
    	if(mIsError && mErrorGraphic != null) {
    		canvas.save();
            // Translate canvas to follow our movements
            canvas.translate(mTranslateX, 0);
            
            // Draw the graphic to the canvas
    		canvas.drawPicture(mErrorGraphic, mCenterGraphicRect);
    	} 
    	// Otherwise we have normal processing
        else {
            // Translate canvas to follow our movements
            canvas.save();
            if (mState != State.LOADING) {
	            canvas.translate(mTranslateX, 0);
	            
	            // Draw server name to top of canvas
				canvas.drawText(mTopText, mCenterX, mServerNameY, mServerNamePainter);
				
				if(mStatusPicture != null) {
					canvas.save();
					canvas.translate(mStatusRect.left, mStatusRect.top);
					canvas.scale(mStatusScale, mStatusScale);
					canvas.drawPicture(mStatusPicture);
					canvas.restore();
				}
				
	            for (DashboardSensorItem item : mVisibleSensors) {
	            	item.draw(canvas);
	            }
	            
	            // Only the sensor area is darkened during a sensor fade. The restore at the end of
	            // draw removes the clip.
	            if(mState == State.FADING_SENSORS) {
		            canvas.clipRect(mSensorRect);
		            canvas.drawColor(mFadeColor);
	            } else if(mState == State.FADING_STATUS){
	            	// A status fade darkens the whole canvas, including the name and the status
	            	// counts.
	            	canvas.drawColor(mFadeColor);
	            }
            } 
            // Load state
            else  {
            	// Translate canvas to follow our movements
                canvas.translate(mTranslateX, 0);
            	canvas.drawPicture(mLoadingGraphic, mCenterGraphicRect);
            }
        }
        canvas.restore();
    }
    
    private void loadData() {
    	if(mNextEvent == null) return;
    	
    	// The pending event is cleared before processing so that later changeState calls, such as
    	// the one after this reload, do not start another status fade.
    	DashboardResultEvent nextEvent = mNextEvent;
    	mNextEvent = null;
    	
    	mTopText = mServerNameEllipsized;
    	
    	GlobalStatusEvent status = nextEvent.globalStatusEvent;
    	
    	mUpItem.setCount(Integer.valueOf(status.UpSens));
    	mDownItem.setCount(Integer.valueOf(status.Alarms));
    	mDownAckItem.setCount(Integer.valueOf(status.AckAlarms));
    	mPartDownItem.setCount(Integer.valueOf(status.PartialAlarms));
    	mPausedItem.setCount(Integer.valueOf(status.PausedSens));
    	mWarnItem.setCount(Integer.valueOf(status.WarnSens));
    	mUnusualItem.setCount(Integer.valueOf(status.UnusualSens));
    	
    	// Translation positions for left and right translation justifications
    	// need to have the name's center adjust and align to the status line's center
    	mTranslateXLeft = (int) -mStatusRect.left;
    	mTranslateXRight = (int) (mStatusRect.right - mCenterX) - STATUS_TOP_PADDING;
    	
    	// On the very first run start from the center position
    	if (mFirstRun) {
    		mTranslateX = 0;
    	}
    	
    	// Loop on each status item count and determine if there are any to view, must update to be
    	// non-zero counts only
    	ArrayList<Picture> pictures = new ArrayList<Picture>();
    	int width = 0;
    	
    	for (DashboardStatusItem item : mStatusItems){
			if (item.currentCount == 0) continue;
			
			Picture pic = item.generatePicture(mStatusRect.height());
			pictures.add(pic);
			width += pic.getWidth();
    	}
    	
    	// Create a picture to draw all of our status items to
    	mStatusPicture = new Picture();
    	// The recorded width is the sum of the non-zero item widths plus the 2% margins between them.
    	Canvas holder = mStatusPicture.beginRecording((int) Math.ceil(width * (1 + .02f * (pictures.size() - 1))), (int) mStatusRect.height());
    	
		// 2% margin of the entire width
		float margin = width * .02f;

		width = 0;
		
    	for (Picture pic : pictures) {
			holder.save();
			// Translate the canvas where we are drawing
			holder.translate(width, 0);
			width += pic.getWidth() + margin;
			// Draw out the picture
			holder.drawPicture(pic);
			holder.restore();
		}
    	
    	mStatusPicture.endRecording();
    	
    	// Scale the status picture to fit the width of the status area
		mStatusScale = mStatusPicture.getWidth() > 0 ? mStatusRect.width() / mStatusPicture.getWidth() : 0f;
    	// Scaled height of the status area, sensors are drawn below it
		float scaledOffsetY = mStatusRect.height() * mStatusScale;
    	// The sensor area starts below the scaled status picture plus padding and runs to the
    	// bottom of the canvas.
    	mSensorRect.set(mStatusRect.left, mStatusRect.top + scaledOffsetY + STATUS_TOP_PADDING, mStatusRect.right, mCanvasHeight);
    	
    	// The first slot covers the upper half of the sensor area below the padding. The second
    	// slot has the same size and sits one padding below it. For example, with top 200, height
    	// 200 and padding 5, the slots are 205-300 and 305-400.
    	mFirstSensorBoundingRect.set(mSensorRect.left, mSensorRect.top + STATUS_PADDING, 
    			mSensorRect.right, mSensorRect.top + (mSensorRect.height() / 2.0f));
    	
    	mSecondSensorBoundingRect.set(mFirstSensorBoundingRect);
    	mSecondSensorBoundingRect.offsetTo(mFirstSensorBoundingRect.left, mFirstSensorBoundingRect.bottom + STATUS_PADDING);
    	
    	// Clear previous list of sensors to draw and populate from event
    	mSensors.clear();
    	Picture icon;
    	
    	// Iterate through all sensors and assign the correct Picture for their drawing
    	for (Sensor sensor : nextEvent.mSensors) {
    		icon = null;
    		// Only the statuses mapped here get an icon. Sensors in any other status are not
    		// listed.
    		if (sensor.status_raw == 5) {
    			// Down
    			icon = mDownItem.mIcon;
    		} else if (sensor.status_raw == 13) {
    			// Down (acknowledged)
    			icon = mDownAckItem.mIcon;
    		} else if (sensor.status_raw == 14) {
    			// Partially down
    			icon = mPartDownItem.mIcon;
    		} else if (sensor.status_raw == 4) {
    			// Warning
    			icon = mWarnItem.mIcon;
    		} else if (sensor.status_raw == 10) {
    			// Unusual
    			icon = mUnusualItem.mIcon;
    		}
    		
    		if (icon == null) continue;
    		
    		DashboardSensorItem item = new DashboardSensorItem(icon, sensor.name);
    		item.objid = sensor.objid;
    		mSensors.put(sensor.objid, item);
    	}
    	
    	// If this isn't the first run, re-start the list after where we last left off, otherwise
    	// start with the new set from the beginning
    	if (mLastSensorId != -1) {
    		// SparseArray keeps entries sorted by key, so display order follows objid. The +2
    		// resumes after the pair whose top item was last shown. swapSensorList resets any
    		// out-of-range position to 0.
    		mNextSensorStartPosition = mSensors.indexOfKey(mLastSensorId) + 2;
    	}
    	
    	swapSensorList();
    	
    	// Data has now been loaded at least once
        mFirstRun = false;
    }

    
    /**
     * The destination is chosen from the next position in the cycle, and both center states map to
     * 0.
     */
    private void switchDirection() {
    	// Next position is left
    	if (mServerPosition.transitionState() == MoveStates.LEFT) {
    		mTranslateXDestination = mTranslateXLeft;
    	}
    	// Next position is the center
    	else if (mServerPosition.transitionState() == MoveStates.CENTER_LEFT
    			 || mServerPosition.transitionState() == MoveStates.CENTER_RIGHT) {
    		mTranslateXDestination = 0;
    	}
    	// Next position is right
    	else if (mServerPosition.transitionState() == MoveStates.RIGHT) {
    		mTranslateXDestination = mTranslateXRight;
    	}
    	
    	// Set our new state
    	mServerPosition = mServerPosition.transitionState();
    	
    	mState = State.MOVING;
	}
    
    private void updatePositions() {
    	// The display eases toward the destination by 10% of the remaining distance each frame,
    	// for example 0 to 100 goes 10, 19, 27.1 and so on. Movement stops once within one pixel,
    	// without snapping to the exact value.
    	if(Math.abs(mTranslateXDestination - mTranslateX) < 1) {
    		// At the correct location
    		mState = State.DISPLAY;
    	}
    	// Left of destination - add 10% of the remaining distance
    	else if (mTranslateXDestination > mTranslateX) {
    		mTranslateX += ((mTranslateXDestination - mTranslateX) * .1f);
    	}
    	// Right of destination - subtract 10% of the remaining distance
    	else if (mTranslateXDestination < mTranslateX) {
    		mTranslateX -= ((mTranslateX - mTranslateXDestination) * .1f);
    	}
    }

    @Override
    public void run() {
        Canvas c;
        while (mRunning) {
            c = null;
            try {
                c = mHolder.lockCanvas(null);
                if (c != null) {
                    // Frame state and drawing happen under the holder lock, so a concurrent
                    // setSurfaceSize cannot change sizes mid-frame.
                    synchronized (mHolder) {
                    	if (mState == State.NEED_TO_MOVE) {
                    		switchDirection();
                    	}
                    	if (mState == State.MOVING) {
                    		updatePositions();
                    	}
                        draw(c);
                    }
                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    mHolder.unlockCanvasAndPost(c);
                }
            }
            
            /**
             * Controls our long-term drawing between initial view capabilities
             */
            if (mState == State.DISPLAY) {
            	try {
					// With more than two sensors, a pair is shown for SENSOR_TIME and then faded
					// to the next pair. On every third pass the display moves instead of fading.
					if (mSensors.size() > 2) {
						++fadeCount;

						Thread.sleep(SENSOR_TIME);
						
						// If this is the 3rd time this has happened, change to move states
						if (fadeCount >= 3) {
							mState = State.NEED_TO_MOVE;
							// Reset the fade count
							fadeCount = 0;
							continue;
						}

						// Start reverse fading
						mFadeAlpha = 0x00;
						mFadeDirection = FadeDirection.OUT;
                    	changeState(State.FADING_SENSORS);
					} else {
	                    // Wait for the update to complete or cycle time is reached
	                    Thread.sleep(DELAY_TIME);
	                    changeState(State.NEED_TO_MOVE);
					}
				} catch (InterruptedException e) {
	            }
            } else if (mState == State.FADING_SENSORS || mState == State.FADING_STATUS) {
            	// If the fade is at full alpha, flip the direction
            	if (mFadeAlpha >= 0xFF) {
            		synchronized (mHolder) {
            			if (mState == State.FADING_SENSORS) {
            				swapSensorList();
            			} else if(mState == State.FADING_STATUS) {
            				loadData();
            			}
            		}
            		mFadeDirection = FadeDirection.IN;
            		// Step away from full cover at once, so the next pass does not enter this
            		// branch again and swap or reload a second time.
            		mFadeAlpha += mFadeDirection.direction;
            	}
            	// If it is at 0 alpha and we coming back up, change our state
            	else if (mFadeAlpha <= 0x00 && mFadeDirection == FadeDirection.IN) {
            		if(mState == State.FADING_STATUS) {
            			// After a status reload this passes through FADING_SENSORS. With alpha
            			// already at 0 and direction IN, the next pass ends in DISPLAY.
            			changeState(State.FADING_SENSORS);
            		} else {
            			changeState(State.DISPLAY);
            		}
            	}
            	// Apply our current fade direction to the alpha
            	else {
            		mFadeAlpha += mFadeDirection.direction;
            	}
            	// The overlay colour is black with the fade alpha in the top byte of ARGB. For
            	// example, alpha 0x80 gives 0x80000000, half-transparent black drawn over the
            	// content.
            	mFadeColor = (mFadeAlpha & 0x000000FF) << 24;
            	mFadePainter.setAlpha(mFadeAlpha);
            }
        }
    }

    @Override
    public void setData(DashboardResultEvent event) {
    	synchronized (mHolder) {
    	// Set the data for this server
		if (event.isError) {
			// If this is the first run of this server, must set the translate
			// values, as well as translate X to set this view as already
			// visible
			if (mFirstRun) {
				mTranslateX = 0;
				mServerPosition = MoveStates.CENTER_LEFT;
				mFirstRun = false;
			}
			// Reset current data, list, and all error items
			mSensors.clear();
			// Dropping any pending event makes changeState go straight to DISPLAY instead of a
			// status fade.
			mNextEvent = null;
			mIsError = true;
			// Translation limits based on the position of the error graphic
		   	mTranslateXLeft = -mCenterGraphicRect.left;
		   	mTranslateXRight = -mTranslateXLeft;
		   	changeState(State.DISPLAY);
		} else {
			// After the first run, the event waits until the next changeState call in the run
			// loop.
			mNextEvent = event;
			mIsError = false;
			if(mFirstRun) {
				changeState(State.FADING_STATUS);
			}
		}
    	}
    }

	@Override
	public void setSurfaceSize(int width, int height) {
		// synchronized to make sure these all change atomically
        synchronized (mHolder) {
        	mCanvasHeight = height;

        	// Half of the width, used by setData() and draw()
        	mCenterX = width / 2;

            // Initialize the new status height, top padding, and server name offset
        	STATUS_TOP_PADDING = (int) (height * .03);
            STATUS_PADDING = height * .01f;
            
            // Reset the text size
            mServerNamePainter.setTextSize((float) (height * .1));
            // The name is ellipsized to half the canvas width.
            mServerNameEllipsized = TextUtils.ellipsize(mServerName, mServerNamePainter,
            		mCenterX, TextUtils.TruncateAt.END).toString();
            mServerNameWidth = mServerNamePainter.measureText(mServerName);
            
            // Measure the server name bounds
            Rect bounds = new Rect();
            mServerNamePainter.getTextBounds(mServerName, 0, mServerName.length(), bounds);

            // Baseline of the server name
            mServerNameY = bounds.height();
            
            // Status top is the height of the server name plus the status padding
            int statusTop = bounds.height() + STATUS_TOP_PADDING;
            
            int statusHeight = (int) (mCanvasHeight * .5);
            
            // The source of the status lines and aligning the center graphic
            float statusCenter = width / 4;
            
            // Status rect is canvas top padding + height and aligns to center of canvas width
            mStatusRect.set((mCenterX - statusCenter) , statusTop, 
            		(mCenterX + statusCenter) - STATUS_TOP_PADDING, statusTop + statusHeight);
            
            // Place the center graphic a quarter of the canvas height from the top
            int halfHeight = mCanvasHeight / 2;
            // This places the graphic a quarter of the height from the top, for example at 100 on
            // a 400-high canvas.
            int iconCenter = halfHeight - (halfHeight / 2);

            // Determine the correct scaling to match the master status rect's width
            float y = (float) mErrorGraphic.getWidth() / mErrorGraphic.getHeight();
            // The error graphic is scaled to the status rect width while keeping its aspect ratio.
            float scaledHeight = mStatusRect.width() / y;
            
            mCenterGraphicRect.set((int)mStatusRect.left, iconCenter,
            		(int)mStatusRect.right, iconCenter + (int) scaledHeight);
		   	
		   	// These limits slide the name until its edge meets the canvas edge.
		   	mTranslateXLeft = (int) (-mCenterX + (mServerNameWidth / 2.0f));
		   	mTranslateXRight = -mTranslateXLeft;
            
        	// The display is re-centered whenever the surface size changes.
        	mTranslateX = 0;
        }
	}
	
	public void swapSensorList() {
		mVisibleSensors.clear();
		// If we are beyond the end of our list, start at the beginning
        if (mNextSensorStartPosition < 0 || mNextSensorStartPosition >= mSensors.size()) {
        	mNextSensorStartPosition = 0;
        }
        if (mSensors.size() == 0) {
        	return;
        }
        //  Young will automatically be the upper sensor, then increment position and old will
        // be second, increment again to the position of the new old item
        DashboardSensorItem young = mSensors.valueAt(mNextSensorStartPosition);
        if (young != null) {
        	young.setBoundingRect(mFirstSensorBoundingRect);
        	// The top item's id is remembered so that a data reload can resume from the same
        	// place.
        	mLastSensorId = young.objid;
        	mVisibleSensors.add(young);
        }
        
        // Add the next sensor below the first one if there is one, otherwise wrap around
        if (++mNextSensorStartPosition < mSensors.size()) {
        	DashboardSensorItem old = mSensors.valueAt(mNextSensorStartPosition);
        	if (old != null) {
	        	old.setBoundingRect(mSecondSensorBoundingRect);
	        	mVisibleSensors.add(old);
        	}
        	++mNextSensorStartPosition;
        } else {
        	mNextSensorStartPosition = 0;
        }
	}

}
