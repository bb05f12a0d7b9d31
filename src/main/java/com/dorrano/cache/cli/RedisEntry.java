package com.dorrano.cache.cli;

import java.util.Map;

/**
 * A Redis key with its hash value.
 */
public class RedisEntry {

    /**
     * Shared end marker a worker puts on its value queue; consumers detect it by reference.
     */
    public static final RedisEntry STOP_REDIS_ENTRY = new RedisEntry(null, null);
    private String key;
    private Map<String, String> value;

    /**
     * Key and value may both be null; the stop marker has both, and only its reference tells it
     * apart.
     */
    public RedisEntry(String key, Map<String, String> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getValue() {
        return value;
    }

    public void setValue(Map<String, String> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "RedisEntry[" + key + "] - " + value;
    }
}
