package com.dorrano.cache;

import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map-shaped cache contract. Every operation has an overload taking an int type that picks the
 * backend; the overloads without it use a default.
 */
public interface XCacheOperator2 {

    public MappedXCache getMappedCache(String userNo)
            throws XCacheException, InterruptQueryException;

    public MappedXCache getMappedCache(int type, String userNo)
            throws XCacheException, InterruptQueryException;


    public void putMappedCache(String fieldName, Map<String, String> keyValues, long ttl)
            throws XCacheException;


    /**
     * Writes several field maps in one call, all with the same time to live.
     */
    public void putMappedCache(Map<String, Map<String, String>> fieldName2Cache, long ttl)
            throws XCacheException;

    public void putMappedCache(int type, String fieldName, Map<String, String> keyValues, long ttl)
            throws XCacheException;

    public void putMappedCache(int type, Map<String, Map<String, String>> fieldName2Cache, long ttl)
            throws XCacheException;


    public void putMappedCache(MappedXCache xCache)
            throws XCacheException;


    /**
     * Batch form of the single-cache put, taking any Collection of MappedXCache.
     */
    public void putMappedCache(Collection<MappedXCache> xCacheList)
            throws XCacheException;

    public void putMappedCache(int type, MappedXCache xCache)
            throws XCacheException;

    public void putMappedCache(int type, Collection<MappedXCache> xCacheList)
            throws XCacheException;

    public boolean exists(String key)
            throws XCacheException;

    public boolean exists(int type, String key)
            throws XCacheException;


    public void delete(String key)
            throws XCacheException;

    public void delete(int type, String key)
            throws XCacheException;


    /**
     * Varargs form removes several keys in one call; the single-key form covers the common case.
     */
    public void delete(String... key)
            throws XCacheException;

    public void delete(int type, String... key)
            throws XCacheException;


    /**
     * Returns the set of keys matching the pattern, so repeated matches are not listed twice.
     */
    public Set<String> keys(String pattern)
            throws XCacheException;

    public Set<String> keys(int type, String pattern)
            throws XCacheException;


}
