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
     * Lookup by user number and cache description; InterruptQueryException is a separate checked
     * type so an interrupted lookup is not confused with a backend error.
     */
    public XCache getCache(String userNo, XCacheInfo cacheInfo)
            throws XCacheException, InterruptQueryException;

    public void putCache(XCache xCache)
            throws XCacheException;

    public boolean exists(String key, XCacheInfo cacheInfo)
            throws XCacheException;

    public void putExceptionCache(Set<String> nodeIds)
            throws XCacheException;

    /**
     * Same lookup as the XCacheInfo form, but the backend is chosen by an integer type.
     */
    public XCache getCache(String userNo, int type)
            throws XCacheException, InterruptQueryException;

    /**
     * Returns a long count from the backend; this overload takes an explicit time to live.
     */
    public long putMap(String key, Map<String, String> map, int type, long ttl)
            throws XCacheException;

    public long putMap(String key, Map<String, String> map, int type)
            throws XCacheException;

    public Set<String> listKeys(String tableId, XCacheInfo cacheInfo)
            throws XCacheException;

    /**
     * Deletes every key matching a pattern and returns how many were removed.
     */
    public int deleteKeys(String keyPatten, XCacheInfo xCacheInfo)
            throws XCacheException;

    public int deleteKey(String key, XCacheInfo xCacheInfo)
            throws XCacheException;

    public Set<String> getStrings(String tableid, XCacheInfo xCacheInfo)
            throws XCacheException;


    public void delete(int type, String key)
            throws XCacheException;

    public Map<String, String> hmget(int type, String key)
            throws XCacheException;
}
