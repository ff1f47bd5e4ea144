/*
 * Gives a plain Fragment, without the error switcher or the event bus handling, the same cached
 * component and presenter lifecycle. The host activity must implement ComponentCache. The
 * component is stored under an id that survives in saved state and is built through
 * onCreateNonConfigurationComponent when missing. The presenter attaches to the fragment in
 * onViewCreated and detaches in onDestroyView. onDestroy releases the presenter and clears the
 * cache slot only when onSaveInstanceState has not run since the last onResume. showProgressDialog
 * does nothing here.
 */
package com.telnedor.prtgandroid.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class BasePlainFragmentImpl<C extends PresenterComponent<P>, P extends Presenter>
		extends Fragment implements BaseFragment
{
	private static final String CACHED_COMPONENT_KEY = "component_index";

	private ComponentCache mComponentCache;
	private C mComponent;
	private long mComponentId;

	protected P mPresenter;

	// Set once state has been saved, so onDestroy keeps the cached component and presenter.
	private boolean mDestroyedBySystem;

	public C getComponent()
	{
		return mComponent;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		if(context instanceof ComponentCache) mComponentCache = (ComponentCache) context;
		else throw new RuntimeException(getClass().getSimpleName()
				+ " must be attached to an Activity that implements "
				+ ComponentCache.class.getSimpleName());
	}

	@Override
	@SuppressWarnings({ "unchecked", "PMD.UselessParentheses" })
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(false); // The component survives through the cache, not the fragment.

		// A new id comes from the cache when there is no saved state. A restored fragment reads
		// its old id, or -1 if the key is absent, and so receives its earlier component.
		mComponentId = savedInstanceState == null ? mComponentCache.generateComponentCacheId()
				: savedInstanceState.getLong(CACHED_COMPONENT_KEY, -1);
		mComponent = (C) mComponentCache.getCachedComponent(mComponentId);

		if(mComponent == null)
		{
			mComponent = onCreateNonConfigurationComponent();
			mComponentCache.setCachedComponent(mComponentId, mComponent);
		}

		// The presenter is always taken from the component, so it is shared across recreations
		// that reuse the cached component.
		if(getComponent() != null) mPresenter = getComponent().getPresenter();
	}

	/** Provides a hook to create the component for dependency injection, used when a component isn't found in cache. */
	public abstract C onCreateNonConfigurationComponent();

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// After onSaveInstanceState the destruction is treated as temporary, and the presenter and
		// cache entry stay for the recreated fragment.
		if (!mDestroyedBySystem) {
			if (mPresenter != null)
				mPresenter.onDestroy();
			mComponentCache.setCachedComponent(mComponentId, null);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if(mPresenter != null) mPresenter.unbindScreen();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mDestroyedBySystem = false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Set together with the saved id, so the same id that keeps the cache entry alive is the
		// one written to the bundle.
		mDestroyedBySystem = true;
		outState.putLong(CACHED_COMPONENT_KEY, mComponentId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if(mPresenter != null) mPresenter.bindScreen(this);
	}

	@Override
	public void showProgressDialog(int stringResourceId)
	{
	}

	@Override
	public void startActivity(Intent intent, Class activityClass)
	{
		intent.setClass(getActivity(), activityClass);
		getActivity().startActivity(intent);
	}

	@Override
	public void startService(Intent intent, Class serviceClass)
	{
		intent.setClass(getActivity(), serviceClass);
		getActivity().startService(intent);
	}

}
