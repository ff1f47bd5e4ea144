/*
 * Thread-safe cache whose entries each carry an absolute expiry in epoch milliseconds, or -1 to
 * never expire. put stamps the expiry, and get drops a stale entry lazily when it is read. Null
 * keys are rejected by get and put, and null values by put.
 */
package com.telnedor.prtgandroid.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map for caching objects where cached items time out.
 *
 * @param <K> The cache key
 * @param <V> The cache value
 */
public class PRTGTimedCache<K, V> {

  /**
   * The actual map holding the cache values
   */
  private Map<K, CacheValue<V>> mCacheMap = new ConcurrentHashMap<>();

  public V get(final K key) {
    if (key == null) {
      throw new IllegalArgumentException("Invalid Key.");
    }

    CacheValue<V> value = mCacheMap.get(key);
    if (value == null) {
      return null;
    }

    final long expires = value.getExpires();

    if (expires != -1 && System.currentTimeMillis() > expires) {
      ((ConcurrentHashMap<K, CacheValue<V>>) mCacheMap).remove(key, value);
      return null;
    }

    return value.getValue();
  }

  public void put(final K key, final V obj, final int timeout) {
    if (key == null) {
      throw new IllegalArgumentException("Invalid Key.");
    }

    if (obj == null) {
      throw new IllegalArgumentException("Invalid Value.");
    }

    long timeToExpire = timeout;
    if (timeout != -1) {
      // The timeout is in seconds: 30 at a current time of 1000 ms gives an expiry of 31000.
      timeToExpire = System.currentTimeMillis() + (timeout * 1000);
    }

    mCacheMap.put(key, new CacheValue<V>(timeToExpire, obj));
  }

  public void remove(final K key) {
    mCacheMap.remove(key);
  }

  public class CacheValue<V> {

    private long mExpires;
    private V mValue;

    public CacheValue(long expires, V value) {
      mExpires = expires;
      mValue = value;
    }

    public long getExpires() {
      return mExpires;
    }

    public V getValue() {
      return mValue;
    }
  }
}
