package com.dorrano.cache;

import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;

import java.util.Map;
import java.util.Set;

/**
 * Cache access contract. Every method reports backend failures as XCacheException, so callers need
 * only one failure path per call.
 */
public interface XCacheOperator {
    /**
     * Lookup by key and cache description; InterruptQueryException is a separate checked
     * type so an interrupted lookup is not confused with a backend error.
     */
    public XCache getCache(String key, XCacheInfo cacheInfo)
            throws XCacheException, InterruptQueryException;

    public void putCache(XCache xCache)
            throws XCacheException;

    public boolean exists(String key, XCacheInfo cacheInfo)
            throws XCacheException;

    public void putExceptionCache(Set<String> nodeIds)
            throws XCacheException;

    /**
     * Same lookup as the XCacheInfo form, but the Redis db is given by number.
     */
    public XCache getCache(String key, int db)
            throws XCacheException, InterruptQueryException;

    /**
     * Returns a long count from the backend; this overload also stores the given timestamp.
     */
    public long putMap(String key, Map<String, String> map, int db, long timestamp)
            throws XCacheException;

    public long putMap(String key, Map<String, String> map, int db)
            throws XCacheException;

    public Set<String> listKeys(String pattern, XCacheInfo cacheInfo)
            throws XCacheException;

    /**
     * Deletes every key matching a pattern and returns how many were removed.
     */
    public int deleteKeys(String pattern, XCacheInfo xCacheInfo)
            throws XCacheException;

    public int deleteKey(String key, XCacheInfo xCacheInfo)
            throws XCacheException;

    public Set<String> getStrings(String pattern, XCacheInfo xCacheInfo)
            throws XCacheException;


    public void delete(int db, String key)
            throws XCacheException;

    public Map<String, String> hmget(int db, String key)
            throws XCacheException;
}
