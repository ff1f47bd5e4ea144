/*
 * Ties a BackstackFragment to a dependency component and presenter that survive recreation by
 * living in the host activity's ComponentCache. onAttach requires the activity to be a
 * ComponentCache. onCreate looks up the component under an id that is new on first creation or
 * read back from saved state, and builds the component through onCreateNonConfigurationComponent
 * if none is found. The presenter is bound in onViewCreated and unbound in onDestroyView.
 * onDestroy ends the presenter and drops the cache entry only if no state was saved since the last
 * resume.
 */
package com.telnedor.prtgandroid.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public abstract class BaseFragmentImpl<C extends PresenterComponent<P>, P extends Presenter>
		extends BackstackFragment implements BaseFragment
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

		// On first creation a fresh id is generated. After recreation the saved id is reused, so
		// the same component, and therefore the same presenter, comes back; a missing key gives
		// -1.
		mComponentId = savedInstanceState == null ? mComponentCache.generateComponentCacheId()
				: savedInstanceState.getLong(CACHED_COMPONENT_KEY, -1);
		mComponent = (C) mComponentCache.getCachedComponent(mComponentId);

		if(mComponent == null)
		{
			mComponent = onCreateNonConfigurationComponent();
			// The new component is stored at once so a later recreation under this id finds it.
			mComponentCache.setCachedComponent(mComponentId, mComponent);
		}

		if(getComponent() != null) mPresenter = getComponent().getPresenter();
	}

	/** Provides a hook to create the component for dependency injection, used when a component isn't found in cache. */
	public abstract C onCreateNonConfigurationComponent();

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// If state was saved, the fragment is expected back under the saved id, so the presenter
		// and cache entry are kept. Otherwise both are released.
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
		// Resetting on resume means a save followed by a return to the screen no longer counts as
		// system destruction.
		mDestroyedBySystem = false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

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
		showProgressDialog(getString(stringResourceId));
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
