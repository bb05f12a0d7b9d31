/*
 * Implements the cache operator on sharded Redis, storing each cache entry as a Redis hash whose
 * fields map names to serialized number arrays, plus a timestamp field and an optional NULL
 * placeholder field. Most methods follow one pattern: borrow a ShardedJedis from the shared pool
 * manager, select the database number, run the commands, then return the connection in the finally
 * block. On any Throwable the connection is handed back as broken and the local is set to null, so
 * the finally block does not also return it as healthy. Pattern-based methods loop over every
 * shard, because keys are spread across shards.
 */
package com.dorrano.cache.redis;

import com.google.common.base.Strings;
import com.dorrano.cache.CacheConstants;
import com.dorrano.cache.RedisShardedPoolResourceManager;
import com.dorrano.cache.XCache;
import com.dorrano.cache.XCacheInfo;
import com.dorrano.cache.XCacheOperator;
import com.dorrano.cache.enumpack.CacheExpireType;
import com.dorrano.cache.enumpack.CacheType;
import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;
import com.dorrano.cache.utils.XCacheUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;

public class RedisXCacheOperator implements XCacheOperator {

  private static final Logger LOGGER = Logger.getLogger(RedisXCacheOperator.class);

  /**
   * Lazily created singleton, set only inside the synchronized getInstance.
   */
  private static XCacheOperator INSTANCE;

  /**
   * Obtained once in the constructor and shared by every call on the singleton.
   */
  private RedisShardedPoolResourceManager shardedManager;

  private RedisXCacheOperator() {
    shardedManager = RedisShardedPoolResourceManager.getInstance();
  }

  /**
   * Synchronized so that concurrent first calls still build only one instance.
   */
  public synchronized static XCacheOperator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new RedisXCacheOperator();
    }
    return INSTANCE;
  }


  @Override
  public XCache getCache(String key, XCacheInfo cacheInfo)
      throws XCacheException, InterruptQueryException {
    // The database number that select switches the borrowed connection to before any command.
    int dbCount = cacheInfo.getDbCount();
    ShardedJedis shardedJedis = null;
    long timestamp = 0;
    Map<String, String> resultMap = null;
    Map<String, Number[]> numberMap = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, dbCount);
      // Redis returns an empty map for a missing key, which leads to the null return at the end of
      // this method.
      resultMap = shardedJedis.hgetAll(key);
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException("Cannot get cache from redis - " + key, t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }
    if (resultMap != null && !resultMap.isEmpty()) {
      // A hash whose ADHOC_QUERY_EXCEPTION field holds its own name marks an interrupted query; it
      // is rejected before any timestamp or data parsing happens.
      String v = resultMap.get("ADHOC_QUERY_EXCEPTION");
      if ("ADHOC_QUERY_EXCEPTION".equals(v)) {
        throw new InterruptQueryException(
            "Interrupt querying because there is a INTERRUPT-PLACEHOLDER - " + key);
      }
      String timestampString = resultMap.get(CacheConstants.TIMESTAMP);
      // A missing or empty timestamp field becomes 0.
      timestamp = Strings.isNullOrEmpty(timestampString) ? 0L
                                                         : Long.valueOf(resultMap.get(CacheConstants.TIMESTAMP));
      // The timestamp field is removed so the conversion loop below does not treat it as a data
      // entry.
      resultMap.remove(CacheConstants.TIMESTAMP);
      v = resultMap.get(CacheConstants.NULL);
      // The NULL placeholder means an empty result was cached on purpose. For example, the hash
      // {NULL:NULL, TIMESTAMP:"5"} yields an XCache with an empty map and timestamp 5, built
      // through the constructor that takes no CacheType.
      if (CacheConstants.NULL.equals(v)) {
        return new XCache(key, new HashMap<String, Number[]>(0), timestamp, cacheInfo);
      }
      numberMap = new HashMap<String, Number[]>(resultMap.size());
      // Every remaining field is parsed with string2Array. For example, {a:"…", b:"…",
      // TIMESTAMP:"7"} gives a two-entry map with timestamp 7.
      for (Entry<String, String> entry : resultMap.entrySet()) {
        numberMap.put(entry.getKey(), XCacheUtils.string2Array(entry.getValue()));
      }

      return new XCache(key, numberMap, timestamp, cacheInfo, CacheType.NORMAL_CACHE);
    }
    return null;
  }

  @Override
  public void putCache(XCache cache) throws XCacheException {
    Map<String, Number[]> value = cache.getValue();
    // A null value writes nothing, so any existing hash for the key is left untouched.
    if (value == null) {
      LOGGER.info("[CACHE-OPERATOR] - Cache is null, return directly.");
      return;
    }

    long timestamp = cache.getTimestamp();
    XCacheInfo cacheInfo = cache.getCacheInfo();
    int dbCount = cacheInfo.getDbCount();
    Map<String, String> dataMap = null;
    String key = cache.getKey();
    // An empty map is stored as the NULL placeholder, so getCache can tell a cached empty result
    // from an absent key, which returns null.
    if (value.isEmpty()) {
      LOGGER.info("[CACHE-OPERATOR] - Cache is empty, making NULL placeholder - " + key);
      dataMap = new HashMap<String, String>(2);
      dataMap.put(CacheConstants.NULL, CacheConstants.NULL);
    } else {
      // The extra slot is for the timestamp field added below.
      dataMap = new HashMap<String, String>(value.size() + 1);
      for (Entry<String, Number[]> entry : value.entrySet()) {
        dataMap.put(entry.getKey(), XCacheUtils.array2String(entry.getValue()));
      }
    }
    // Every stored hash gets the timestamp field; a data entry with the same field name would be
    // overwritten here.
    dataMap.put(CacheConstants.TIMESTAMP, String.valueOf(timestamp));

    ShardedJedis shardedJedis = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, dbCount);
      // The delete comes first so fields from an earlier hash do not survive, since hmset only
      // adds or overwrites fields. The two commands are sent separately, so a reader between them
      // finds the key missing.
      shardedJedis.del(key);
      shardedJedis.hmset(key, dataMap);
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      LOGGER.info("[CACHE-OPERATOR] - Cache putted failed - " + key);
      throw new XCacheException("Cannot put cache to redis - " + key, t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
        // Success is logged only on the healthy path, because the catch block nulls the local.
        LOGGER.info("[CACHE-OPERATOR] - Cache putted successfully - " + key);
      }
    }
  }

  @Override
  public XCache getCache(String key, int db) throws XCacheException, InterruptQueryException {
    // Wraps the database number in an XCacheInfo with a fixed expire type. That info is carried
    // into the returned XCache.
    return getCache(key, new XCacheInfo(db, CacheConstants.CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED));
  }

  @Override
  public long putMap(String key, Map<String, String> value, int db, long timestamp) throws XCacheException {
    if (value == null) {
      LOGGER.info("[CACHE-OPERATOR] - Cache is null, return directly.");
      return 0;
    }
    if (value.isEmpty()) {
      LOGGER.info("[CACHE-OPERATOR] - Cache is empty, making NULL placeholder - " + key);
      value.put(CacheConstants.NULL, CacheConstants.NULL);
    }
    value.put(CacheConstants.TIMESTAMP, String.valueOf(timestamp));
    ShardedJedis shardedJedis = null;
    long l = 0;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, db);
      l = shardedJedis.del(key);
      shardedJedis.hmset(key, value);
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      LOGGER.info("[CACHE-OPERATOR] - Cache putted failed - " + key);
      throw new XCacheException("Cannot put cache to redis - " + key, t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
        LOGGER.info("[CACHE-OPERATOR] - Cache putted successfully - " + key);
      }
    }
    return l;
  }

  @Override
  public long putMap(String key, Map<String, String> value, int db) throws XCacheException {
    if (value == null) {
      LOGGER.info("[CACHE-OPERATOR] - Cache is null, return directly.");
      return 0;
    }
    if (value.isEmpty()) {
      LOGGER.info("[CACHE-OPERATOR] - Cache is empty, making NULL placeholder - " + key);
      value.put(CacheConstants.NULL, CacheConstants.NULL);
    }
    ShardedJedis shardedJedis = null;
    long l = 0;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, db);
      l = shardedJedis.del(key);
      shardedJedis.hmset(key, value);
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      LOGGER.info("[CACHE-OPERATOR] - Cache putted failed - " + key);
      throw new XCacheException("Cannot put cache to redis - " + key, t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
        LOGGER.info("[CACHE-OPERATOR] - Cache putted successfully - " + key);
      }
    }
    return l;
  }

  @Override
  public void putExceptionCache(Set<String> keys) throws XCacheException {
    // Delegates to the no-select operator; no database is selected here.
    NoSelectRedisXCacheOperator.getInstance().putExceptionCache(keys);
  }

  @Override
  public boolean exists(String key, XCacheInfo cacheInfo) throws XCacheException {
    int dbCount = cacheInfo.getDbCount();
    ShardedJedis shardedJedis = null;
    boolean exists = false;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, dbCount);
      exists = shardedJedis.exists(key);
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException("Cannot check exists from redis - " + key, t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }
    return exists;
  }

  @Override
  public Map<String, String> hmget(int db, String key) throws XCacheException {
    ShardedJedis shardedJedis = null;
    Map<String, String> resultMap = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, db);
      resultMap = shardedJedis.hgetAll(key);
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException("Cannot get cache from redis - " + key, t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }
    return resultMap;
  }

  @Override
  public Set<String> listKeys(String pattern, XCacheInfo cacheInfo) throws XCacheException {
    if (Strings.isNullOrEmpty(pattern)) {
      throw new XCacheException("Pattern cannot be null.");
    }
    int dbCount = cacheInfo.getDbCount();
    Set<String> keys = new HashSet<String>();
    ShardedJedis shardedJedis = null;
    Collection<Jedis> js = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, dbCount);
      // KEYS runs on each shard separately and the results are merged into a set, so each key
      // appears once.
      js = shardedJedis.getAllShards();
      for (Jedis j : js) {
        keys.addAll(j.keys(pattern));
      }
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }
    return keys;
  }

  @Override
  public int deleteKey(String key, XCacheInfo cacheInfo) throws XCacheException {
    if (Strings.isNullOrEmpty(key)) {
      throw new XCacheException("Key cannot be null.");
    }
    int dbCount = cacheInfo.getDbCount();
    int result = 0;
    ShardedJedis shardedJedis = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, dbCount);
      // For a single key, del returns 1 if it was removed and 0 if it was absent.
      result = shardedJedis.del(key).intValue();
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }
    return result;
  }

  @Override
  public int deleteKeys(String pattern, XCacheInfo cacheInfo) throws XCacheException {
    if (Strings.isNullOrEmpty(pattern)) {
      throw new XCacheException("Pattern cannot be null.");
    }
    int dbCount = cacheInfo.getDbCount();
    int result = 0;
    ShardedJedis shardedJedis = null;
    Set<String> keys = null;
    Response<Long> response = null;
    Pipeline p = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, dbCount);
      // Each shard deletes its own matching keys with one DEL, and the counts are summed. For
      // example, 3 matches on one shard and 2 on another return 5.
      for (Jedis j : shardedJedis.getAllShards()) {
        keys = j.keys(pattern);
        if (keys != null && !keys.isEmpty()) {
          p = j.pipelined();
          response = p.del(keys.toArray(new String[0]));
          // sync must run before response.get(), because the pipelined reply is not available
          // until the pipeline is flushed.
          p.sync();
          if (response != null) {
            result += response.get();
          }
        }
      }
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }

    return result;
  }

  @Override
  public Set<String> getStrings(String pattern, XCacheInfo cacheInfo) throws XCacheException {
    // Unlike listKeys and deleteKeys, an empty pattern returns null instead of throwing.
    if (Strings.isNullOrEmpty(pattern)) {
      return null;
    }
    int dbCount = cacheInfo.getDbCount();
    ShardedJedis shardedJedis = null;
    Set<String> keys = null;
    Set<String> existKeys = null;
    Set<String> stringValues = null;
    Collection<Jedis> shards = null;
    ShardedJedisPipeline sjp = null;
    Response<String> response = null;
    Set<Response<String>> responses = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, dbCount);

      shards = shardedJedis.getAllShards();
      for (Jedis jedis : shards) {
        existKeys = jedis.keys(pattern);

        if (existKeys != null && !existKeys.isEmpty()) {
          if (keys == null) {
            keys = new HashSet<String>(existKeys.size());
          }
          keys.addAll(existKeys);
        }
      }

      // Returns null, not an empty set, when no shard has a matching key.
      if (keys == null || keys.isEmpty()) {
        return null;
      }
      responses = new HashSet<Response<String>>(keys.size());
      // Values go into a set, so duplicate values collapse and the link to their keys is lost. For
      // example, two keys both holding "x" give {"x"}.
      stringValues = new HashSet<String>(keys.size());

      // The sharded pipeline sends each GET to the shard that owns the key, and one sync flushes
      // all of them.
      sjp = shardedJedis.pipelined();
      for (String key : keys) {
        response = sjp.get(key);
        responses.add(response);
      }
      sjp.sync();

      for (Response<String> r : responses) {
        // A key removed between KEYS and GET contributes a null element.
        stringValues.add(r.get());
      }
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }
    return stringValues;
  }

  @Override
  public void delete(int db, String key) throws XCacheException {
    ShardedJedis shardedJedis = null;
    try {
      shardedJedis = shardedManager.getCache();
      shardedManager.select(shardedJedis, db);
      shardedJedis.del(key);
    } catch (Throwable t) {
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    } finally {
      if (shardedJedis != null) {
        shardedManager.returnResource(shardedJedis);
      }
    }
  }

}
