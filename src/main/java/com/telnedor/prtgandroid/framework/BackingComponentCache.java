package com.telnedor.prtgandroid.framework;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Store behind an activity's ComponentCache. The components are handed over as the activity's
 * non-configuration instance; the next id is kept in the saved state, so ids stay unique after a restore.
 */
public class BackingComponentCache
{
	private static final String NEXT_ID_KEY = "component_cache_next_id";

	private HashMap<Long, Object> mComponents = new HashMap<>();
	private long mNextId;

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedState, Object lastCustomNonConfigurationInstance)
	{
		if(lastCustomNonConfigurationInstance instanceof HashMap)
			mComponents = (HashMap<Long, Object>) lastCustomNonConfigurationInstance;
		if(savedState != null) mNextId = savedState.getLong(NEXT_ID_KEY, mNextId);
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return mComponents;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		outState.putLong(NEXT_ID_KEY, mNextId);
	}

	public long generateId()
	{
		return mNextId++;
	}

	@SuppressWarnings("unchecked")
	public <C> C getComponent(long id)
	{
		return (C) mComponents.get(id);
	}

	public void setComponent(long id, Object component)
	{
		if(component == null) mComponents.remove(id);
		else mComponents.put(id, component);
	}
}
