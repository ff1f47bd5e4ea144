/*
 * A daydream that rotates through the stored accounts, fetching each one's global status and
 * showing it with a countdown in seconds to the next fetch. onAttachedToWindow builds the views
 * and network objects, then findAccounts reads account ids from the content provider and calls
 * loadAccount. A Handler ticker runs once a second, counts down to mNextRun, and calls loadAccount
 * for the next account once that time passes and no load is running. mNextRun, mUpdating and mRun
 * are shared by the ticker and the subscriber callbacks, which all run on the main thread.
 * Detaching or stopping the dream ends the ticker.
 */
package com.telnedor.prtgandroid.daydream;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.widget.TextView;
import android.widget.Toast;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.GlobalStatusEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;

import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressLint("NewApi")
public class PRTGDream extends DreamService {
	/**
	 * 30 s wait, counted from when a status result or error arrives.
	 */
	private static final int UPDATE_TIME_IN_MILLIS = 30000;

	private DaydreamStatusView mDaydreamStatusView;

	private TextView mCountdown;

	private ArrayList<Account> mAccounts = new ArrayList<Account>();
	private long mNextRun = 0;
	private boolean mRun = true;
	private boolean mUpdating = false;
	private Account mAccount = null;
	/**
	 * Holds the index of the account to load next, not the current one; with three accounts, loads
	 * go 0, 1, 2, 0.
	 */
	private int mAccountIndex = 0;
	private String mUrl = null;
	private CoreNetwork mCoreNetwork;
	private CoreAPI mCoreApi;
	private Subscription mSubscription;

	private Handler mCountdownHandler = new Handler();

	private Runnable mCountdownUpdater = new Runnable() {
		@Override
		public void run() {
			if (!mRun) {
				return;
			}
			Date now = new Date();
			// Stays 0 until the first load ends or an invalid account is skipped, so nothing is shown
			// or loaded before then.
			if (mNextRun > 0) {
				long diff = mNextRun - now.getTime();
				if (diff > 0) {
					// Integer division truncates the remaining time: 29500 ms left shows as "29".
					mCountdown.setText(String.valueOf(diff / 1000));
				} else if (!mUpdating) {
					loadAccount();
				} else {
					mCountdown.setText(getString(R.string.message_updating));
				}
			}
			// Reposts itself, so once started the ticker runs until mRun is false or its callbacks
			// are removed.
			mCountdownHandler.postDelayed(this, 1000);
		}
	};

	private void findAccounts() {
		final String[] PROJECTION = new String[]{
				"_id",
				"name"
		};
		Cursor result = getContentResolver().query(PRTGContentProvider.ACCOUNTS_URI, PROJECTION, null, null,
				null);
		while (result.moveToNext()) {

			mAccounts.add(new Account(PRTGDream.this, result.getLong(0)));
		}
		result.close();

		// Transitions are enabled only when more than one account will rotate through the view.
		if (mAccounts.size() > 1) {
			mDaydreamStatusView.setUseTransitions();
		}

		// With no accounts the dream shows a toast and ends itself.
		if (mAccounts.isEmpty()) {
			Toast.makeText(this, "No servers found!", Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			loadAccount();
		}
	}

	private void loadAccount() {
		// Expects mAccounts to be non-empty; findAccounts calls this only in that case.
		mAccount = mAccounts.get(mAccountIndex);
		mCoreApi.setAccount(mAccount);

		// Do we have further accounts?
		if (mAccounts.size() - 1 > mAccountIndex) {
			mAccountIndex++;
		} else {
			mAccountIndex = 0;
		}

		if (mAccount == null || !mAccount.mIsValid) {
			// Start the ticker if it is not running yet and let it move on to the next account.
			if (mNextRun == 0) {
				mCountdownHandler.post(mCountdownUpdater);
			}
			// Setting the next run to now makes diff zero or less on the next tick, so the
			// following account loads within about a second. If every account is invalid, this
			// repeats about once a second.
			mNextRun = new Date().getTime();
			return;
		}

		// Start the countdown and update
		mCountdownHandler.post(mCountdownUpdater);
		// Keeps the ticker from starting another load until onNext or onError clears it.
		mUpdating = true;

		// The status request runs on the io scheduler, and its results come back on the main
		// thread, where the ticker also reads these fields.
		mSubscription = mCoreNetwork.getStatus()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).
				subscribe(new Subscriber<GlobalStatusEvent>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						// After an error the view keeps its previous content, and the next account
						// is loaded after the same 30 s wait.
						mNextRun = new Date().getTime() + UPDATE_TIME_IN_MILLIS;
						mUpdating = false;
					}

					@Override
					public void onNext(GlobalStatusEvent event) {
						mDaydreamStatusView.setData(mAccount.mName, event);
						final Date now = new Date();
						mNextRun = now.getTime() + UPDATE_TIME_IN_MILLIS;
						mUpdating = false;
					}
				});

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setInteractive(true);
		setFullscreen(true);
		setContentView(R.layout.daydream);

		mCountdown = (TextView) findViewById(R.id.countdown);
		mDaydreamStatusView = (DaydreamStatusView) findViewById(R.id.statusView);
		// Created without an account; loadAccount sets the account before each request.
		mCoreApi = new CoreAPI(null);
		mCoreNetwork = new CoreNetwork(mCoreApi);
		findAccounts();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mRun = false;
		// A null token removes every pending tick, including ticks posted by more than one
		// loadAccount call.
		mCountdownHandler.removeCallbacksAndMessages(null);
		if (mSubscription != null) {
			mSubscription.unsubscribe();
		}
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
	}

	@Override
	public void onDreamingStopped() {
		super.onDreamingStopped();
		// Once mRun is false, the next tick returns without reposting, so the countdown stops.
		mRun = false;
	}
}
