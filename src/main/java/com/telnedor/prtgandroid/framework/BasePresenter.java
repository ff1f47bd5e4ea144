/*
 * Default presenter that holds the bound screen in mScreen between bindScreen and unbindScreen, so
 * mScreen is null while no view exists. onDestroy clears every Rx subscription added to
 * mRxSubscriptions, and the other hooks do nothing.
 */
package com.telnedor.prtgandroid.framework;

import android.os.Bundle;

import rx.subscriptions.CompositeSubscription;

public class BasePresenter<S> implements Presenter<S>
{
	protected S mScreen;

	protected final CompositeSubscription mRxSubscriptions = new CompositeSubscription();

	@Override
	public void bindScreen(S screen) { mScreen = screen; }

	@Override
	public void onCreate(Bundle savedInstanceState) {}

	@Override
	public void onDestroy()
	{
		mRxSubscriptions.clear();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	public void unbindScreen() { mScreen = null; }
}
