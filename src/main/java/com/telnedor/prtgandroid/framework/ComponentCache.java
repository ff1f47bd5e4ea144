package com.telnedor.prtgandroid.framework;

/** Exposes simple cache capabilities for scoped components between destructions. */
public interface ComponentCache
{
	/**
	 * Ids from this method are the keys for get and set. The fragments store null to release an
	 * entry.
	 */
	long generateComponentCacheId();

	<C> C getCachedComponent(long componentId);

	<C> void setCachedComponent(long componentId, C component);
}
