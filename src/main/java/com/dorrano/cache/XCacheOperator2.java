/*
 * Declares a map-shaped cache contract in which each key holds a string-to-string value map.
 * Writes take either a key, map and timestamp, or MappedXCache objects, and reads return a
 * MappedXCache. Only the reads also declare InterruptQueryException.
 */
package com.dorrano.cache;

import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map-shaped cache contract. Every operation has an overload taking an int db that picks the Redis
 * db; the overloads without it use the default db.
 */
public interface XCacheOperator2 {

    /**
     * Callers must handle both checked exceptions, since the interrupted case is declared
     * separately from XCacheException.
     */
    public MappedXCache getMappedCache(String key)
            throws XCacheException, InterruptQueryException;

    public MappedXCache getMappedCache(int db, String key)
            throws XCacheException, InterruptQueryException;


    /**
     * Each outer key of the batch overload below pairs with a value map, as in this single-key
     * form.
     */
    public void putMappedCache(String key, Map<String, String> valueMap, long timestamp)
            throws XCacheException;


    /**
     * Writes several value maps in one call, all with the same timestamp.
     */
    public void putMappedCache(Map<String, Map<String, String>> kvMap, long timestamp)
            throws XCacheException;

    public void putMappedCache(int db, String key, Map<String, String> valueMap, long timestamp)
            throws XCacheException;

    public void putMappedCache(int db, Map<String, Map<String, String>> kvMap, long timestamp)
            throws XCacheException;


    /**
     * Has no separate key, map or timestamp argument, so the MappedXCache alone supplies them.
     */
    public void putMappedCache(MappedXCache xCache)
            throws XCacheException;


    public void putMappedCache(Collection<MappedXCache> xCacheList)
            throws XCacheException;

    public void putMappedCache(int db, MappedXCache xCache)
            throws XCacheException;

    public void putMappedCache(int db, Collection<MappedXCache> xCacheList)
            throws XCacheException;

    public boolean exists(String key)
            throws XCacheException;

    public boolean exists(int db, String key)
            throws XCacheException;


    public void delete(String key)
            throws XCacheException;

    public void delete(int db, String key)
            throws XCacheException;


    /**
     * A one-key call such as delete("a") resolves to delete(String), not this varargs form.
     */
    public void delete(String... key)
            throws XCacheException;

    public void delete(int db, String... key)
            throws XCacheException;


    /**
     * The result is a Set, so each matching key appears once.
     */
    public Set<String> keys(String pattern)
            throws XCacheException;

    public Set<String> keys(int db, String pattern)
            throws XCacheException;


}
