/*
 * Base for screens that show either their content or an error page with a retry button, swapping
 * between them in a ViewSwitcher. Child 0 is the subclass's content and child 1 is the error view.
 * onCreate takes the account and network objects from the application singleton. onCreateView
 * builds the switcher and restores the page and error text that onSaveInstanceState stored. While
 * resumed, the fragment listens on the EventBus for ActionFinishedEvent, which closes the blocking
 * dialog from showProgressDialog and then either calls actionFinished or shows an error alert.
 */
package com.telnedor.prtgandroid.framework;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ActionFinishedEvent;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;

import de.greenrobot.event.EventBus;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import rx.subscriptions.CompositeSubscription;

public abstract class BackstackFragment extends Fragment
{
	protected Account mGlobalAccount;
	protected CoreAPI mCoreAPI;
	protected CoreNetwork mCoreNetwork;

	protected ViewSwitcher mViewSwitcher;

	protected TextView mErrorMessageTextView;

	/**
	 * Null whenever no action dialog is open, because every close path resets it.
	 */
	protected ProgressDialog mActionProgress = null;

	/**
	 * Subclasses add their Rx subscriptions here, and onDestroy clears them all at once.
	 */
	protected final CompositeSubscription mRxSubscriptions = new CompositeSubscription();

	public BackstackFragment() {}

	/**
	 * Hook that receives the event message when an action ends with SUCCESS; it does nothing
	 * unless overridden.
	 */
	public void actionFinished(String message) {}

	public abstract View createContentView(LayoutInflater inflater, Bundle savedInstanceState);

	public abstract Bundle getState();

	/**
	 * Needs onCreateView to have run, since mViewSwitcher is null before that.
	 */
	public void hideError()
	{
		mViewSwitcher.setDisplayedChild(0);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGlobalAccount = PRTGDroid.getInstance().getAccount();
		mCoreAPI = PRTGDroid.getInstance().getCoreAPI();
		mCoreNetwork = PRTGDroid.getInstance().getCoreNetwork();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int savedPage = 0;
		String message = "";

		if(savedInstanceState != null)
		{
			savedPage = savedInstanceState.getInt("parent_current_page", 0);
			// The message may come back null if the key is absent, but it is only used when a
			// nonzero page was saved.
			message = savedInstanceState.getString("parent_current_error_message");
		}

		// noinspection ConstantConditions
		mViewSwitcher = new ViewSwitcher(getActivity());
		View contentView = createContentView(inflater, savedInstanceState);
		// The indices 0 and 1 must stay aligned with hideError and showError, which switch by
		// these numbers.
		mViewSwitcher.addView(contentView, 0);

		View errorView = inflater.inflate(R.layout.error_fragment, null);
		mErrorMessageTextView = (TextView) errorView.findViewById(R.id.textView);
		Button button = (Button) errorView.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				retryClicked(true);
			}
		});
		mViewSwitcher.addView(errorView, 1);

		// For example, a saved page of 1 restores the error text and shows the error view, while 0
		// leaves the content shown.
		if(savedPage != 0)
		{
			mErrorMessageTextView.setText(message);
			mViewSwitcher.setDisplayedChild(savedPage);
		}

		return mViewSwitcher;
	}


	@Override
	public void onDestroy()
	{
		mRxSubscriptions.clear();
		if(mActionProgress != null)
		{
			mActionProgress.dismiss();
			mActionProgress = null;
		}
		super.onDestroy();
	}

	public void onEventMainThread(final ActionFinishedEvent event)
	{
		if(mActionProgress != null)
		{
			mActionProgress.cancel();
			mActionProgress = null;
		}

		// Any status other than SUCCESS, not only an explicit failure, produces the error alert.
		if(event.status == ActionFinishedEvent.ActionStatus.SUCCESS) actionFinished(event.message);
		else
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(event.message);
			builder.setTitle(R.string.dialog_error_title);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {}

			});
			builder.show();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering here means events posted while paused are not delivered to this fragment.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(this, ActionFinishedEvent.class);

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setBackgroundDrawable(new ColorDrawable(
					ResourcesCompat.getColor(this.getContext().getResources(), R.color.primary, null)));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(mViewSwitcher != null)
		{
			outState.putInt("parent_current_page", mViewSwitcher.getDisplayedChild());
			// mErrorMessageTextView is set in the same onCreateView as mViewSwitcher, so it is
			// non-null here too.
			outState.putString("parent_current_error_message", mErrorMessageTextView.getText().toString());
		}
	}

	/**
	 * Returns to the content view, and when withResetAlarm is true also posts a ResetAlarmEvent on
	 * the default bus.
	 */
	public void retryClicked(boolean withResetAlarm)
	{
		hideError();
		if(withResetAlarm) EventBus.getDefault().post(new ResetAlarmEvent());
	}

	public void showError(String message)
	{
		// While the error view is already shown, the new message is dropped and the first text
		// stays.
		if(mViewSwitcher.getDisplayedChild() == 1) return;

		// The slide animations need a context, so a detached fragment switches without them.
		if(getActivity() != null)
		{
			mViewSwitcher.setInAnimation(
					AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left));
			mViewSwitcher.setOutAnimation(
					AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right));
		}

		mErrorMessageTextView.setText(message);
		mViewSwitcher.setDisplayedChild(1);
	}

	public void showProgressDialog(String text)
	{
		FragmentActivity activity = getActivity();
		if(activity == null) return;
		// The previous dialog is cancelled first, so at most one action dialog is open at a time.
		if(mActionProgress != null) mActionProgress.cancel();
		mActionProgress = new ProgressDialog(activity);
		mActionProgress.setIndeterminate(true);
		mActionProgress.setIndeterminateDrawable((new CircularProgressBar(getActivity()))
				.getIndeterminateDrawable());
		mActionProgress.setMessage(text);
		// The user cannot dismiss it. An ActionFinishedEvent, a later dialog or destroy closes it.
		mActionProgress.setCancelable(false);
		mActionProgress.show();
	}

}
