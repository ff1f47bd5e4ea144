/*
 * Displays a Picture that the user can pinch to zoom between 1x and 3x and drag to pan. Touch
 * events feed both a ScaleGestureDetector, whose ScaleDetector listener updates mScale, and the
 * drag code in onTouchEvent. The drag code moves mTranslateX and mTranslateY by the finger's
 * movement, then clamps them so the scaled picture cannot slide past the view's edges. draw
 * applies the scale and translation before painting into a padded destination rectangle that
 * onSizeChanged keeps in step with the view size. Until setPicture is called, the view measures 0
 * by 0 and draws nothing.
 */
package com.telnedor.prtgandroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.telnedor.prtgandroid.utility.ViewUtilities;

/**
 * 
 * SVGView shows a picture that can be zoomed by pinching and moved by dragging.
 *
 */
public class SVGView extends View {

	/**
	 * View size in pixels, set by onSizeChanged and used as the base of the pan limits.
	 */
	private float mWidth = 0;
	private float mHeight = 0;
	
	private Picture mPicture = null;
	/**
	 * Picture area inset by mPadding on each side; it is created on the first size change and
	 * reused afterwards.
	 */
	private Rect mDestRect = null;
	
	ScaleGestureDetector mScaleDetector;
	
	/**
	 * Current zoom, which the scale listener keeps between mMinScale and mMaxScale.
	 */
	float mScale = 1.0f;
	float mMinScale = 1.0f;
	float mMaxScale = 3.0f;
	
	/**
	 * Pan offset in screen pixels, which is always zero or negative once onTouchEvent has clamped
	 * it.
	 */
	float mTranslateX = 0.0f;
	float mTranslateY = 0.0f;
	
	/**
	 * Last finger position, so each move adds only the change since the previous event.
	 */
	float mStartX = 0;
	float mStartY = 0;
	
	private int mPadding = 8;
	private static final int INVALID_POINTER_ID = -1;
	private int mActivePointerId = INVALID_POINTER_ID;
	
	public SVGView(Context context) {
		super(context);
        setListeners(context);
	}
	
	public SVGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setListeners(context);
	}
	
	public SVGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setListeners(context);
	}

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        
        if(this.mPicture == null) {
        	return;
        }
        
        canvas.save();
        
        canvas.scale(mScale, mScale);
        
        // The canvas is already scaled, so the screen-pixel offset is divided by the scale. An
        // offset of -300 at scale 2 translates by -150 canvas units, which the scale turns back
        // into -300 pixels.
        float x = mTranslateX / mScale;
        float y = mTranslateY / mScale;
        
        canvas.translate(x, y);
        canvas.drawPicture(this.mPicture, this.mDestRect);
        canvas.restore();
    }
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if(this.mPicture == null) {
			setMeasuredDimension(0, 0);
		} else {
			// The measured size is the picture's own size less the padding; the measure specs are
			// not consulted.
			setMeasuredDimension(mPicture.getWidth() - getPaddingLeft() - getPaddingRight(), mPicture.getHeight() - getPaddingTop() - getPaddingBottom());
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		
		if(this.mDestRect == null) {
			this.mDestRect = new Rect(mPadding, 
					mPadding, w - mPadding, h - mPadding);
		} else {
			this.mDestRect.set(mPadding, mPadding, w - mPadding, h - mPadding);
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// The scale detector sees every event first, so isInProgress below reflects the current
		// gesture.
		mScaleDetector.onTouchEvent(ev);
		
		final int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Don't allow toucheEvent's when Pinch Scale occurs
			if(!mScaleDetector.isInProgress()) {
				mStartX = ev.getX();
				mStartY = ev.getY();
				mActivePointerId = ev.getPointerId(0);
			}
			
			break;
		}
		
		case MotionEvent.ACTION_MOVE: {
			// Don't allow toucheEvent's when Pinch Scale occurs
			if(!mScaleDetector.isInProgress()) {
				float x, y;
				
					x = ev.getX();
					y = ev.getY();
					
					float fx = this.mStartX - x;
					float fy = this.mStartY - y;
		
					// Moving the finger right makes fx negative and so increases mTranslateX,
					// which shifts the picture with the finger.
					mTranslateX -= fx;
					mTranslateY -= fy;

					mStartX = x;
					mStartY = y;
			}
			
			
			this.invalidate();

			break;
		}

		case MotionEvent.ACTION_UP: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}
		
		case MotionEvent.ACTION_POINTER_UP: {
			// Extracts which pointer index was lifted from the action bits.
			final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// If the tracked finger lifts, tracking moves to the other of the first two
				// pointers, and the drag start is reset to it so the picture does not jump.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				
				this.mStartX = ev.getX(newPointerIndex);
				this.mStartY = ev.getY(newPointerIndex);
				
				mActivePointerId = ev.getPointerId(newPointerIndex);
			} else {
				final int pointerIndex2 = ev.findPointerIndex(mActivePointerId);
				// If the active id is no longer found, the lookup fails and the old start point is
				// kept.
				try {
					this.mStartX = ev.getX(pointerIndex2);
					this.mStartY = ev.getY(pointerIndex2);
				} catch(IllegalArgumentException e) { }
			}
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}

		default:
			break;
		}
		
		// Scroll left maximum
		if(mTranslateX * -1 < 0) {
			mTranslateX = 0;
		// Scroll right maximum
		} else if(mTranslateX * -1 > (mScale-1) * mWidth) {
			mTranslateX = (1 - mScale) * mWidth;
		}
		
		// Scroll top maximum
		if(mTranslateY * -1 < 0) {
			mTranslateY = 0;
		// Scroll bottom maximum
		} else if(mTranslateY * -1 > (mScale-1) * mHeight) {
			mTranslateY = (1 - mScale) * mHeight;
		}
		
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
    
    public void setListeners(Context context) {
    	
    	mScaleDetector = new ScaleGestureDetector(context, new ScaleDetector());
    	// Quick scale lets a double-tap-and-drag zoom, as well as a pinch.
    	mScaleDetector.setQuickScaleEnabled(true);
    }
   

	public void setPicture(Picture picture) {
		// The padding is 8 dp converted to pixels; mDestRect picks it up on the next size change.
		mPadding = (int) ViewUtilities.dipToPixels(getContext(), 8);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		this.mPicture = picture;
		
		// requestLayout re-measures the view to the new picture's size before it is redrawn.
		requestLayout();
		invalidate();
	}
	
	
	public class ScaleDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	@Override
        public boolean onScale(ScaleGestureDetector detector) {
    		if(detector.isInProgress()) {
	            mScale *= detector.getScaleFactor();
	            // Multiplies in this event's change and clamps the result to the allowed range:
	            // 2.5 times a factor of 1.4 gives 3.5, which is stored as 3.
	            mScale = Math.max(mMinScale, Math.min(mScale, mMaxScale));
	            
	            invalidate();
    		}
            return true;
        }
    }
}
