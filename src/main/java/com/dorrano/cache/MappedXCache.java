package com.dorrano.cache;

import java.util.Map;

/**
 * A cache entry whose value is a plain field-to-string map.
 */
public class MappedXCache extends AbstractXCache {

    private Map<String, String> value;

    public MappedXCache(String key, Map<String, String> value, long timestamp) {
        super(key, timestamp);
        // The caller's map is kept as given, so later changes to it show through getValue.
        this.value = value;
    }

    public Map<String, String> getValue() {
        return value;
    }
}
