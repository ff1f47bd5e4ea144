/*
 * Base fragment that wraps a subclass's content view in a ViewSwitcher. Child 0 is the content and
 * child 1 is an error page with a retry button. showError and hideError flip between them. The
 * shown page and the error text are saved in onSaveInstanceState and restored in onCreateView, so
 * a rotation keeps an error on screen. Retry returns to the content and can post a ResetAlarmEvent
 * on the default EventBus.
 */
package com.telnedor.prtgandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;

import de.greenrobot.event.EventBus;

public abstract class BackstackFragment extends Fragment {
	/**
	 * Child 0 is the subclass's content view and child 1 is the error page; the code relies on
	 * these indices.
	 */
	protected ViewSwitcher mViewSwitcher;
	protected TextView mErrorMessageTextView;

	abstract protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState);
    abstract public Bundle getState();

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		if(mViewSwitcher != null)
		{
			// Saved only once the view exists; mErrorMessageTextView is set in the same
			// onCreateView call, so it is non-null here.
			outState.putInt( "parent_current_page", mViewSwitcher.getDisplayedChild() );
			outState.putString( "parent_current_error_message", mErrorMessageTextView.getText().toString() );
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int page = 0;
        String errorMessage = "";

        // Restore settings
        if( savedInstanceState != null ) {
            // With no saved state the page stays 0, so the content view is shown.
            page = savedInstanceState.getInt( "parent_current_page", 0 );
            errorMessage = savedInstanceState.getString( "parent_current_error_message" );
        }

        mViewSwitcher = new ViewSwitcher( getActivity() );

		// Subclasses build their view here, before the switcher gets the error page.
		View contentView = createContentView( inflater, savedInstanceState );
		mViewSwitcher.addView( contentView, 0 );

		View errorView = inflater.inflate( R.layout.error_fragment, null );
		mErrorMessageTextView = (TextView) errorView.findViewById( R.id.textView );
		Button retryButton = (Button) errorView.findViewById( R.id.button );
		retryButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retryClicked( true );
			}
		});

		mViewSwitcher.addView( errorView, 1 );

        // The error page is restored only when it was showing; the saved text is applied before
        // switching so it never appears blank.
        if( page != 0 ) {
            mErrorMessageTextView.setText( errorMessage );
            mViewSwitcher.setDisplayedChild( page );
        }

		return mViewSwitcher;
	}
	
	public void showError(String message) {
		// Does nothing if the error page is already shown, so repeated errors neither re-animate
		// nor replace the first message.
		if( mViewSwitcher.getDisplayedChild() != 1 )
		{
			// Animations are set only while attached to an activity; without one the switch still
			// happens, just without slides.
			if(getActivity() != null) {
				mViewSwitcher.setInAnimation( AnimationUtils.loadAnimation( getActivity(), android.R.anim.slide_in_left ) );
				mViewSwitcher.setOutAnimation( AnimationUtils.loadAnimation( getActivity(), android.R.anim.slide_out_right ) );
			}
			mErrorMessageTextView.setText( message );
			mViewSwitcher.setDisplayedChild( 1 );
		}
	}
	
	public void hideError() {
		// Switches straight back to the content view using whatever animations were set last.
		mViewSwitcher.setDisplayedChild( 0 );
	}

    /**
     * The retry button always passes true; passing false only hides the error without posting the
     * event.
     */
    public void retryClicked( boolean resetAlarm ) {
		hideError();
        if ( resetAlarm )
            EventBus.getDefault().post( new ResetAlarmEvent() );
    }
}
