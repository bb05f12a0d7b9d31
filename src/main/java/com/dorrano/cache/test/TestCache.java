/*
 * Stores and reads cache entries as Redis hashes through a sharded Jedis pool. Each operation
 * borrows a connection through getCache(int), which selects the cache info's database index on
 * every shard. It then hands the connection back in a finally block, as healthy or broken
 * depending on whether the Redis call threw. putCache turns each Number[] value into a '#'-joined
 * string with XCacheUtils and adds a timestamp field, and getCache(String, XCacheInfo) reverses
 * that. All methods use the static pool, which only main assigns, so main must run before them.
 */
package com.dorrano.cache.test;

import com.google.common.base.Strings;
import com.dorrano.cache.CacheConstants;
import com.dorrano.cache.XCache;
import com.dorrano.cache.XCacheInfo;
import com.dorrano.cache.enumpack.CacheType;
import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;
import com.dorrano.cache.utils.XCacheUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class TestCache {


    /**
     * Shared by every instance; null until main builds it.
     */
    private static ShardedJedisPool pool;

    /**
     * Null is ignored so a finally block can call this even when borrowing failed and no
     * connection was obtained.
     */
    public void returnResource(ShardedJedis shardedJedis) {
        if (shardedJedis == null) {
            return;
        }
        try {
            pool.returnResource(shardedJedis);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Used for connections whose Redis call threw, so the pool can drop them rather than reuse
     * them; null is ignored as in returnResource.
     */
    public void returnBrokenResource(ShardedJedis shardedJedis) {
        if (shardedJedis == null) {
            return;
        }

        try {
            pool.returnBrokenResource(shardedJedis);
        } catch (RuntimeException e) {
            throw e;
        }
    }
    /**
     * Get cache according cache db count.
     *
     * @param index
     * @return
     * @throws Exception
     */
    public ShardedJedis getCache(int index) throws Exception {
        ShardedJedis shardedJedis = null;
        try {
            shardedJedis = pool.getResource();
        } catch (Exception e) {

            throw e;
        }
        Collection<Jedis> js = shardedJedis.getAllShards();
        try {
            // Each shard gets the same index, since a key may hash to any of them.
            for (Jedis jedis : js) {
                jedis.select(index);
            }
        } catch (Exception e) {
            // The caller never gets this connection, so it goes back here.
            returnBrokenResource(shardedJedis);
            throw e;
        }
        // The caller owns the connection from here and must pass it to returnResource or
        // returnBrokenResource.
        return shardedJedis;
    }
    /**
     * Get cache from redis.
     *
     * @param key complete cache key
     * @param cacheInfo xcache info
     * @return
     * @throws XCacheException
     * @throws InterruptQueryException
     */
    public XCache getCache(String key, XCacheInfo cacheInfo) throws XCacheException,
            InterruptQueryException
    {

        int dbCount = cacheInfo.getDbCount();
        ShardedJedis shardedJedis = null;
        long timestamp = 0;
        Map<String, String> resultMap = null;
        Map<String, Number[]> numberMap = null;




        // Only the catch block clears this, so the finally block knows which way to return the
        // connection.
        boolean successful = true;
        try {
            shardedJedis = getCache(dbCount);
            resultMap = shardedJedis.hgetAll(key);
        } catch (Exception e) {
            successful = false;
            throw new XCacheException("Cannot get cache from redis - " + key, e);
        } finally {
            if (successful) {
                returnResource(shardedJedis);
            } else {
                returnBrokenResource(shardedJedis);
            }
        }

        // A missing key gives an empty hash, so null here means nothing is cached under the key.
        if (resultMap != null && !resultMap.isEmpty()) {
            // A field named ADHOC_QUERY_EXCEPTION holding that same text marks a placeholder, and
            // reading it raises InterruptQueryException instead of returning data.
            String v = resultMap.get("ADHOC_QUERY_EXCEPTION");
            if ("ADHOC_QUERY_EXCEPTION".equals(v)) {
                throw new InterruptQueryException(
                        "Interrupt querying because there is a INTERRUPT-PLACEHOLDER - " + key);
            }


            // This marker is what putCache stores for an empty value; the result is an empty map,
            // with timestamp still 0 because the timestamp field is only read below.
            v = resultMap.get(CacheConstants.NULL);
            if (CacheConstants.NULL.equals(v)) {
                return new XCache(key, new HashMap<String, Number[]>(0), timestamp, cacheInfo);
            }



            // The timestamp field is parsed and then removed so the loop below converts only data
            // fields; a missing or empty field gives 0, and non-numeric text throws
            // NumberFormatException out of this method.
            String timestampString = resultMap.get(CacheConstants.TIMESTAMP);
            timestamp =
                    Strings.isNullOrEmpty(timestampString) ? 0 : Long.valueOf(resultMap.get(CacheConstants.TIMESTAMP));
            resultMap.remove(CacheConstants.TIMESTAMP);


            numberMap = new HashMap<String, Number[]>(resultMap.size());
            for (Map.Entry<String, String> entry : resultMap.entrySet()) {



                // A stored "5#10##1.0" becomes {5, 10, null, 1.0}; a value string2Array cannot
                // parse is stored as null under its field.
                numberMap.put(entry.getKey(), XCacheUtils.string2Array(entry.getValue()));



            }


            successful = true;
            return new XCache(key, numberMap, timestamp, cacheInfo, CacheType.NORMAL_CACHE);
        }

        return null;
    }

    /**
     * Put cache to redis.
     *
     * @param cache
     * @throws XCacheException
     */
    public void putCache(XCache cache) throws XCacheException {
        Map<String, Number[]> value = cache.getValue();
        // A null value writes nothing, leaving any existing entry in place.
        if (value == null) {
            return;
        }
        long timestamp = cache.getTimestamp();
        XCacheInfo cacheInfo = cache.getCacheInfo();
        int dbCount = cacheInfo.getDbCount();

        Map<String, String> dataMap = null;
        String key = cache.getKey();
        // An empty value is stored as the NULL marker field so a read can tell an empty result
        // from a missing key.
        if (value.isEmpty()) {
            dataMap = new HashMap<String, String>(2);
            dataMap.put(CacheConstants.NULL, CacheConstants.NULL);
        } else {
            // One extra slot leaves room for the timestamp field.
            dataMap = new HashMap<String, String>(value.size() + 1);
            for (Map.Entry<String, Number[]> entry : value.entrySet()) {
                dataMap.put(entry.getKey(), XCacheUtils.array2String(entry.getValue()));
            }
        }
        dataMap.put(CacheConstants.TIMESTAMP, String.valueOf(timestamp));

        ShardedJedis shardedJedis = null;

        boolean successful = true;
        try {
            shardedJedis = getCache(dbCount);
            // Deleting first keeps fields from an earlier entry under this key from surviving the
            // hmset, which only adds or overwrites fields.
            shardedJedis.del(key);
            shardedJedis.hmset(key, dataMap);
        } catch (Exception e) {
            successful = false;
            throw new XCacheException("Cannot put cache to redis - " + key, e);
        } finally {
            if (successful) {
                returnResource(shardedJedis);
            } else {
                returnBrokenResource(shardedJedis);
            }
        }
    }

    /**
     * Judge specified key is exists or not.
     *
     * @param key
     * @param cacheInfo
     * @return
     * @throws XCacheException
     */
    public boolean exists(String key, final XCacheInfo cacheInfo) throws XCacheException {
        int dbCount = cacheInfo.getDbCount();
        ShardedJedis shardedJedis = null;
        boolean successful = true;
        Collection<Jedis> js = null;
        boolean exists = false;
        try {
            shardedJedis = getCache(dbCount);
            js = shardedJedis.getAllShards();
            // Each shard is asked directly instead of routing by key, and the loop stops at the
            // first shard holding the key.
            for (Jedis j : js) {
                if (j.exists(key)) {
                    exists = true;
                    break;
                }
            }
        } catch (Exception e) {
            successful = false;
            throw new XCacheException("Cannot check exists from redis - " + key, e);
        } finally {
            if (successful) {
                returnResource(shardedJedis);
            } else {
                returnBrokenResource(shardedJedis);
            }
        }
        return exists;
    }
    public static void main(String[] args) throws XCacheException {
        final int MAX_ACTIVE = 500;
        final int MAX_IDLE = 200;
        final int MAX_WAIT = -1;
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxActive(MAX_ACTIVE);
        config.setMaxIdle(MAX_IDLE);
        config.setMaxWait(MAX_WAIT);

        String HOST = "203.0.113.10";

        List<JedisShardInfo> shardList = new ArrayList<JedisShardInfo>();
        // Four shards on one host, ports 6379 to 6382, each with a 10000 ms timeout.
        shardList.add(new JedisShardInfo(HOST, 6379, 10000, "a"));
        shardList.add(new JedisShardInfo(HOST, 6380, 10000, "b"));
        shardList.add(new JedisShardInfo(HOST, 6381, 10000, "c"));
        shardList.add(new JedisShardInfo(HOST, 6382, 10000, "d"));
        pool = new ShardedJedisPool(config, shardList);



    }


}
