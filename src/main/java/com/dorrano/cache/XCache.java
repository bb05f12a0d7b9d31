/*
 * Holds one cache entry: its key, a map from string to Number arrays, a timestamp, its XCacheInfo
 * and its CacheType. Only value and timestamp carry @Expose, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation, such as DEFAULT_GSON_PLAIN, writes and reads just those
 * two. Key, cacheInfo and cacheType must be set again after reading.
 */
package com.dorrano.cache;

import com.google.gson.annotations.Expose;
import com.dorrano.cache.enumpack.CacheType;

import java.util.Map;

public class XCache {

    /**
     * Not part of the JSON form, so a deserialized entry has it null until setKey is called.
     */
    private String key;

    @Expose
    private Map<String, Number[]> value;

    @Expose
    private long timestamp;

    private XCacheInfo cacheInfo;

    private CacheType cacheType;

    public XCache(){}

    /**
     * Leaves value null, timestamp 0 and cacheInfo null.
     */
    public XCache(String key, CacheType cacheType){
        this.key = key;
        this.cacheType = cacheType;
    }

    /**
     * Leaves value null, timestamp 0 and cacheType null.
     */
    public XCache(String key, XCacheInfo cacheInfo){
        this.key=key;
        this.cacheInfo=cacheInfo;
    }

    /**
     * Leaves cacheType null.
     */
    public XCache(String key, Map<String, Number[]> value, long timestamp, XCacheInfo cacheInfo){
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.cacheInfo = cacheInfo;
    }
    public XCache(String key, Map<String, Number[]> value, long timestamp, XCacheInfo cacheInfo, CacheType cacheType) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.cacheInfo = cacheInfo;
        this.cacheType = cacheType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Number[]> getValue() {
        return value;
    }

    public void setValue(Map<String, Number[]> value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public XCacheInfo getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheInfo(XCacheInfo cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    /**
     * With a standard Map, the Number arrays print as array identities rather than their contents.
     */
    @Override
    public String toString() {
        return "XCache@" + timestamp + "[" + key + "].cacheInfo="
                + cacheInfo + "." + cacheType + " - " + value;
    }

}
