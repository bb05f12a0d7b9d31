/*
 * Reads, writes, tests, deletes and lists Redis hashes across a sharded pool, where each hash
 * holds a cache entry's field map plus a timestamp field. Every public operation validates its
 * arguments and borrows a ShardedJedis from one of two pool managers, picked by database number.
 * It switches every shard to that database when it is not the default, runs the command, and hands
 * the connection back, as broken if anything threw. Single-database overloads delegate to the
 * int-db forms with the default database, and the lazily created singleton shares both pools among
 * all callers.
 */
package com.dorrano.cache.redis;

import com.google.common.base.Strings;
import com.dorrano.cache.AbstractXCache;
import com.dorrano.cache.CacheConstants;
import com.dorrano.cache.MappedXCache;
import com.dorrano.cache.RedisShardedPoolManager;
import com.dorrano.cache.XCacheOperator2;
import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;

public class RedisXCacheOperator2 implements XCacheOperator2 {
    private static XCacheOperator2 instance = null;
    private RedisXCacheOperator2() {}
    /**
     * Synchronized so concurrent first calls create exactly one instance, and with it one pair of
     * pool managers.
     */
    public synchronized static XCacheOperator2 getInstance() {
        if (instance == null) {
            instance = new RedisXCacheOperator2();
        }
        return instance;
    }

    /**
     * Connections for non-default databases come from this pool because select changes the
     * database on each shard connection; the default database uses noneSelectManager, on whose
     * connections this class never calls select.
     */
    private final RedisShardedPoolManager selectedManager = new RedisShardedPoolManager("select-cache.xml");
    private final RedisShardedPoolManager noneSelectManager = new RedisShardedPoolManager("noselect-cache.xml");

    /**
     * The check helpers throw XCacheException for an empty collection, a null cache, a null or
     * empty key, a negative database number or a null value map; each operation calls the ones it
     * needs before borrowing a connection.
     */
    private void checkXCaches(Collection<? extends AbstractXCache> caches) throws XCacheException {
        if (CollectionUtils.isEmpty(caches)) {
            throw new XCacheException("Cache collection is null or empty.");
        }
    }

    private void checkXCache(AbstractXCache cache) throws XCacheException {
        if (cache == null) {
            throw new XCacheException("XCache is null.");
        }
    }

    private void checkKey(String key) throws XCacheException {
        if (Strings.isNullOrEmpty(key)) {
            throw new XCacheException("Key is null or empty.");
        }
    }

    private void checkDB(int db) throws XCacheException {
        if (db < 0) {
            throw new XCacheException("DB is less than 0.");
        }
    }

    private void checkValue(Map<String, String> valueMap) throws XCacheException {
        if (valueMap == null) {
            throw new XCacheException("Value map is null.");
        }
    }

    private void checkDBKey(int db, String key) throws XCacheException {
        checkDB(db);
        checkKey(key);
    }

    private void checkKV(String key, Map<String, String> valueMap) throws XCacheException {
        checkKey(key);
        checkValue(valueMap);
    }

    private void checkAll(int db, String key, Map<String, String> valueMap) throws XCacheException {
        checkDB(db);
        checkKey(key);
        checkValue(valueMap);
    }

    /**
     * Does nothing for the default database, since its connections are never switched away from
     * it. Otherwise issues SELECT on every shard, because a key may hash to any of them.
     */
    private void select(ShardedJedis shardedJedis, int db) throws Exception {
        if (db == CacheConstants.DEFALUT_REDIS_DB) {
            return;
        }

        if (shardedJedis == null) {
            throw new Exception("Cannot select db because sharded jedis is null.");
        }

        Collection<Jedis> shards = shardedJedis.getAllShards();
        for (Jedis jedis : shards) {
            jedis.select(db);
        }
    }

    private RedisShardedPoolManager getManager(int db) {
        return db == CacheConstants.DEFALUT_REDIS_DB ? noneSelectManager : selectedManager;
    }

    @Override
    public MappedXCache getMappedCache(String key) throws XCacheException, InterruptQueryException {
        return getMappedCache(CacheConstants.DEFALUT_REDIS_DB, key);
    }

    @Override
    public MappedXCache getMappedCache(int db, String key) throws XCacheException, InterruptQueryException {
        checkDBKey(db, key);

        ShardedJedis shardedJedis = null;

        Map<String, String> valueMap = null;
        long timestamp = 0;
        boolean successful = true;

        RedisShardedPoolManager manager = getManager(db);

        // The flag is cleared before rethrowing so the finally block returns the connection as
        // broken rather than to the healthy pool; every operation below repeats this pattern.
        try {
            shardedJedis = manager.borrowShardedJedis();
            select(shardedJedis, db);
            valueMap = shardedJedis.hgetAll(key);
        } catch (Exception e) {
            successful = false;
            throw new XCacheException(e);
        } finally {
            if (successful) {
                manager.returnShardedJedis(shardedJedis);
            } else {
                manager.returnBrokenShardedJedis(shardedJedis);
            }
        }

        // A missing key comes back from HGETALL as an empty map, so both null and empty end in a
        // null return.
        if (valueMap != null && !valueMap.isEmpty()) {
            // A hash whose ADHOC_QUERY_EXCEPTION field holds that same text is a placeholder that
            // aborts the lookup with InterruptQueryException instead of yielding an entry.
            String v = valueMap.get("ADHOC_QUERY_EXCEPTION");
            if ("ADHOC_QUERY_EXCEPTION".equals(v)) {
                throw new InterruptQueryException("Interrupt querying because there is a INTERRUPT-PLACEHOLDER - " + key);
            }

            String timestampString = valueMap.get(CacheConstants.TIMESTAMP);
            // The timestamp field is parsed, defaulting to 0 when absent or empty, and then
            // removed so the returned map holds only the caller's own fields.
            timestamp = (Strings.isNullOrEmpty(timestampString)) ? 0 : Long.valueOf(valueMap.get(CacheConstants.TIMESTAMP));
            valueMap.remove(CacheConstants.TIMESTAMP);

            // A hash carrying the NULL placeholder stands for a cached absence: it yields an entry
            // with an empty map but the stored timestamp, unlike the null returned on a miss.
            v = valueMap.get(CacheConstants.NULL);
            if (CacheConstants.NULL.equals(v)) {
                return new MappedXCache(key, new HashMap<String, String>(), timestamp);
            }

            return new MappedXCache(key, valueMap, timestamp);
        }

        // when reach here, valueMap is null or empty
        return null;
    }

    @Override
    public void putMappedCache(String key, Map<String, String> valueMap, long timestamp) throws XCacheException {
        putMappedCache(CacheConstants.DEFALUT_REDIS_DB, key, valueMap, timestamp);
    }

    @Override
    public void putMappedCache(Map<String, Map<String, String>> kvMap, long timestamp) throws XCacheException {
        putMappedCache(CacheConstants.DEFALUT_REDIS_DB, kvMap, timestamp);
    }

    @Override
    public void putMappedCache(int db, String key, Map<String, String> valueMap, long timestamp) throws XCacheException {
        checkKV(key, valueMap);
        // The timestamp is written into the caller's map itself, so after the call that map also
        // holds the TIMESTAMP field; HMSET sets these fields and leaves any other fields of an
        // existing hash in place.
        valueMap.put(CacheConstants.TIMESTAMP, Long.toString(timestamp));

        boolean successful = true;
        ShardedJedis shardedJedis = null;

        RedisShardedPoolManager manager = getManager(db);

        try {
            shardedJedis = manager.borrowShardedJedis();
            select(shardedJedis, db);
            shardedJedis.hmset(key, valueMap);
        } catch (Exception e) {
            successful = false;
            throw new XCacheException(e);
        } finally {
            if (successful) {
                manager.returnShardedJedis(shardedJedis);
            } else {
                manager.returnBrokenShardedJedis(shardedJedis);
            }
        }
    }

    @Override
    public void putMappedCache(int db, Map<String, Map<String, String>> kvMap, long timestamp) throws XCacheException {
        // Only the database number is checked here; entries whose map is null are skipped rather
        // than rejected.
        checkDB(db);

        ShardedJedis shardedJedis = null;
        ShardedJedisPipeline pipeline = null;
        boolean successful = true;

        RedisShardedPoolManager manager = getManager(db);

        String key = null;
        Map<String, String> valueMap = null;
        try {
            shardedJedis = manager.borrowShardedJedis();
            select(shardedJedis, db);
            // All HMSETs are queued on one pipeline and sent with a single sync, so no write is
            // confirmed until sync returns; each map gets the same timestamp added in place.
            pipeline = shardedJedis.pipelined();
            for (Map.Entry<String, Map<String, String>> entry : kvMap.entrySet()) {
                key = entry.getKey();
                valueMap = entry.getValue();
                if (valueMap == null) continue;
                valueMap.put(CacheConstants.TIMESTAMP, Long.toString(timestamp));
                pipeline.hmset(key, valueMap);
            }
            pipeline.sync();
        } catch (Exception e) {
            successful = false;
            throw new XCacheException(e);
        } finally {
            if (successful) {
                manager.returnShardedJedis(shardedJedis);
            } else {
                manager.returnBrokenShardedJedis(shardedJedis);
            }
        }
    }

    @Override
    public void putMappedCache(MappedXCache mappedXCache) throws XCacheException {
        checkXCache(mappedXCache);
        putMappedCache(CacheConstants.DEFALUT_REDIS_DB, mappedXCache);
    }

    @Override
    public void putMappedCache(Collection<MappedXCache> mappedXCaches) throws XCacheException {
        checkXCaches(mappedXCaches);
        putMappedCache(CacheConstants.DEFALUT_REDIS_DB, mappedXCaches);
    }

    @Override
    public void putMappedCache(int db, MappedXCache mappedXCache) throws XCacheException {
        checkDB(db);
        checkXCache(mappedXCache);
        // The cache's own value map is passed on, so it gains the TIMESTAMP field.
        putMappedCache(db, mappedXCache.getKey(), mappedXCache.getValue(), mappedXCache.getTimestamp());
    }

    @Override
    public void putMappedCache(int db, Collection<MappedXCache> mappedXCaches) throws XCacheException {
        checkDB(db);
        checkXCaches(mappedXCaches);
        // Walks the caches in iteration order, grouping consecutive caches with the same timestamp
        // into one pipelined batch. For timestamps 5, 5, 7 the first two go out together stamped
        // 5, then the third alone stamped 7. A non-empty collection always leaves a final batch
        // for the call after the loop.
        Map<String, Map<String, String>> valueMapMap = new HashMap<>(mappedXCaches.size());
        long timestamp = 0l;
        for (MappedXCache mappedXCache : mappedXCaches) {
            // A cache with another timestamp than the batch so far starts a new batch, so each
            // cache is written with its own timestamp.
            if (!valueMapMap.isEmpty() && mappedXCache.getTimestamp() != timestamp) {
                putMappedCache(db, valueMapMap, timestamp);
                valueMapMap = new HashMap<>();
            }
            // Duplicate keys in a batch collapse, and only the last MappedXCache for a key is
            // written.
            valueMapMap.put(mappedXCache.getKey(), mappedXCache.getValue());
            timestamp = mappedXCache.getTimestamp();
        }

        putMappedCache(db, valueMapMap, timestamp);
    }

    @Override
    public boolean exists(String key) throws XCacheException {
        return exists(CacheConstants.DEFALUT_REDIS_DB, key);
    }

    @Override
    public boolean exists(int db, String key) throws XCacheException {
        checkKey(key);
        checkDB(db);

        ShardedJedis shardedJedis = null;
        boolean successful = true;
        RedisShardedPoolManager manager = getManager(db);

        try {
            shardedJedis = manager.borrowShardedJedis();
            select(shardedJedis, db);
            // The result is computed before the finally block runs, and that block still sees the
            // flag set, so the connection goes back to the healthy pool.
            return shardedJedis.exists(key);
        } catch (Exception e) {
            successful = false;
            throw new XCacheException(e);
        } finally {
            if (successful) {
                manager.returnShardedJedis(shardedJedis);
            } else {
                manager.returnBrokenShardedJedis(shardedJedis);
            }
        }
    }

    @Override
    public void delete(String key) throws XCacheException {
        delete(CacheConstants.DEFALUT_REDIS_DB, key);
    }

    @Override
    public void delete(int db, String key) throws XCacheException {
        checkDBKey(db, key);

        ShardedJedis shardedJedis = null;
        boolean successful = true;
        RedisShardedPoolManager manager = getManager(db);

        try {
            shardedJedis = manager.borrowShardedJedis();
            select(shardedJedis, db);
            shardedJedis.del(key);
        } catch (Exception e) {
            successful = false;
            throw new XCacheException(e);
        } finally {
            if (successful) {
                manager.returnShardedJedis(shardedJedis);
            } else {
                manager.returnBrokenShardedJedis(shardedJedis);
            }
        }
    }

    @Override
    public void delete(String... keys) throws XCacheException {
        delete(CacheConstants.DEFALUT_REDIS_DB, keys);
    }

    @Override
    public void delete(int db, String... keys) throws XCacheException {
        // Keys are deleted with one DEL each on the same connection; an exception partway leaves
        // earlier keys deleted and later ones untouched, and an empty key array still borrows and
        // returns a connection.
        checkDB(db);

        ShardedJedis shardedJedis = null;
        boolean successful = true;
        RedisShardedPoolManager manager = getManager(db);

        try {
            shardedJedis = manager.borrowShardedJedis();
            select(shardedJedis, db);
            for (String key : keys) {
                shardedJedis.del(key);
            }
        } catch (Exception e) {
            successful = false;
            throw new XCacheException(e);
        } finally {
            if (successful) {
                manager.returnShardedJedis(shardedJedis);
            } else {
                manager.returnBrokenShardedJedis(shardedJedis);
            }
        }
    }

    /**
     * Worker that lists one shard's matching keys into a queue shared with keys(int, String),
     * ending with the PILL marker from its finally block, which runs even when the shard lookup
     * throws.
     */
    private class Keys implements Runnable {
        // Put on the queue to signal that a shard has finished sending its keys
        public static final String PILL = "";

        private LinkedBlockingQueue<String> allKeys;
        private Jedis shard;
        private String pattern;

        public Keys(LinkedBlockingQueue<String> allKeys, Jedis shard, String pattern) {
            this.allKeys = allKeys;
            this.shard = shard;
            this.pattern = pattern;
        }

        @Override
        public void run() {
            try {
                if (shard == null) {
                    // A null shard pushes only the marker of the finally block.
                    return;
                }
                // KEYS runs on this shard's own connection, whose database the caller has already
                // selected.
                Set<String> keysOfThisShard = shard.keys(pattern);
                for (String key : keysOfThisShard) {
                    allKeys.put(key);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                try {
                    allKeys.put(PILL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Set<String> keys(String pattern) throws XCacheException  {
        return keys(CacheConstants.DEFALUT_REDIS_DB, pattern);
    }

    @Override
    public Set<String> keys(int db, String pattern) throws XCacheException {
        checkDB(db);

        ShardedJedis shardedJedis = null;
        Collection<Jedis> shards = null;
        boolean successful = true;
        RedisShardedPoolManager manager = getManager(db);
        Set<String> set = new HashSet<String>();

        // The no-argument LinkedBlockingQueue has effectively unbounded capacity, so worker put
        // calls do not wait on the consumer.
        LinkedBlockingQueue<String> allKeys = new LinkedBlockingQueue<String>();

        try {
            shardedJedis = manager.borrowShardedJedis();
            select(shardedJedis, db);
            shards = shardedJedis.getAllShards();

            // One thread per shard runs Keys concurrently. The loop then takes from the queue
            // until it has counted one marker per shard, so with three shards it ends after the
            // third marker whatever order keys arrive in. The HashSet drops keys reported more
            // than once.
            int shardCount = shards.size();
            int cnt = 0;
            for (Jedis shard : shards) {
                new Thread(new Keys(allKeys, shard, pattern), "KeysThread-" + (++cnt)).start();
            }
            cnt = 0;
            String key = null;
            while (cnt != shardCount) {
                key = allKeys.take();
                if (key == null) continue;
                if (Keys.PILL.equals(key)) {
                    cnt += 1;
                    continue;
                }
                set.add(key);
            }
        } catch (InterruptedException e) {
            // The shard threads may still be running on this connection, so it goes back as
            // broken, and the keys collected so far are not returned as the whole set.
            Thread.currentThread().interrupt();
            successful = false;
            throw new XCacheException(e);
        } catch (Exception e) {
            successful = false;
            throw new XCacheException(e);
        } finally {
            if (successful) {
                manager.returnShardedJedis(shardedJedis);
            } else {
                manager.returnBrokenShardedJedis(shardedJedis);
            }
        }

        // Reached only after a marker from every shard has been counted.
        return set;
    }
}
