/*
 * Writes a numeric cache entry through RedisXCacheOperator under the query-result cache info and
 * prints each field's array as read back, then writes a string map through RedisXCacheOperator2
 * and prints what comes back; both steps need the Redis shards to be reachable.
 */
package com.dorrano.cache.example;

import com.dorrano.cache.MappedXCache;
import com.dorrano.cache.XCache;
import com.dorrano.cache.XCacheInfo;
import com.dorrano.cache.XCacheOperator;
import com.dorrano.cache.XCacheOperator2;
import com.dorrano.cache.redis.RedisXCacheOperator;
import com.dorrano.cache.redis.RedisXCacheOperator2;
import com.dorrano.cache.utils.XCacheUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts an XCache and a MappedXCache on the Redis shards and prints what reads back.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        XCacheInfo cacheInfo = XCacheUtils.getQueryResultXCacheInfo();
        Map<String, Number[]> value = new HashMap<String, Number[]>();
        // Each field maps to four numbers; Long and Double are mixed and uv leaves its last slot
        // null, so the printout shows how such slots come back.
        value.put("pv", new Number[]{3L, 10L, 2L, 0.5});
        value.put("uv", new Number[]{7L, 21L, 5L, null});
        XCacheOperator operator = RedisXCacheOperator.getInstance();
        operator.putCache(new XCache("example:xcache", value, System.currentTimeMillis(), cacheInfo));
        XCache cache = operator.getCache("example:xcache", cacheInfo);
        System.out.println("XCache " + cache.getKey() + " in db " + cacheInfo.getDbCount() + ":");
        for (Map.Entry<String, Number[]> entry : cache.getValue().entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + Arrays.toString(entry.getValue()));
        }

        Map<String, String> fields = new HashMap<String, String>();
        fields.put("city", "Lisbon");
        XCacheOperator2 operator2 = RedisXCacheOperator2.getInstance();
        // The map entry carries no cache info; the one-argument put and get use db 0, as
        // XCacheOperator2Test checks, hence the label printed below.
        operator2.putMappedCache(new MappedXCache("example:mapped", fields, System.currentTimeMillis()));
        MappedXCache mapped = operator2.getMappedCache("example:mapped");
        System.out.println("MappedXCache " + mapped.getKey() + " in db 0: " + mapped.getValue());
    }
}
