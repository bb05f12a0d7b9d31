package com.dorrano.cache;

/**
 * What every cache entry has: the key it is stored under and the time it was made.
 */
public abstract class AbstractXCache {

    private String key;

    private long timestamp;

    /**
     * Key and timestamp are set only here; no setter changes them afterwards.
     */
    protected AbstractXCache(String key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
