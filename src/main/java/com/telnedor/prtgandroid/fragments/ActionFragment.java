/*
 * Base fragment for screens that start a background action and wait for an ActionFinishedEvent. A
 * subclass shows the blocking spinner with showProgressDialog, and the event handler closes it.
 * Success is passed to actionFinished, while failure opens an error dialog with the event's
 * message. The fragment listens on the default EventBus only between onResume and onPause, so an
 * event posted while it is paused is not received here.
 */
package com.telnedor.prtgandroid.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ActionFinishedEvent;

import de.greenrobot.event.EventBus;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

abstract public class ActionFragment extends BackstackFragment {
	/**
	 * Holds the spinner while an action runs and null once the action finishes.
	 */
	protected ProgressDialog mActionProgress = null;
	protected void actionFinished( String message )
	{
	}
	
	/**
	 * Runs on the main thread because it touches dialogs; the spinner is cancelled before
	 * branching so it closes on both success and failure.
	 */
	public void onEventMainThread( ActionFinishedEvent event ) {
		if( mActionProgress != null)
		{
			mActionProgress.cancel();
			mActionProgress = null;
		}
				
		if(event.status == ActionFinishedEvent.ActionStatus.SUCCESS)
		{
			actionFinished( event.message );
		}
		else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(event.message);
			builder.title(R.string.dialog_error_title);
			builder.positiveText(R.string.ok);
			builder.build().show();
		}
	}
	
	protected void showProgressDialog(String message)
	{
		mActionProgress = new ProgressDialog( getActivity() );
		mActionProgress.setIndeterminate(true);
		mActionProgress.setIndeterminateDrawable(new CircularProgressBar(getActivity()).getIndeterminateDrawable());
		mActionProgress.setMessage(message);
		// Not cancellable, so the user waits until the finishing event dismisses it.
		mActionProgress.setCancelable(false);
		mActionProgress.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Registers only for ActionFinishedEvent; onPause unregisters the whole subscriber.
		EventBus.getDefault().register(this, ActionFinishedEvent.class);

        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary)));
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

    @Override
    public Bundle getState() {
        return null;
    }
}
