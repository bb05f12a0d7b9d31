/*
 * Stores and reads hash-shaped cache entries in a sharded Redis pool from
 * NoSelectRedisShardedPoolResourceManager, converting between Redis string fields and Number[]
 * arrays through XCacheUtils. Every operation borrows one ShardedJedis. On success it hands it
 * back with returnResource; after any Throwable it hands it back with returnBrokenResource and
 * rethrows as XCacheException. Setting the local to null in the catch keeps the finally block from
 * returning it a second time. Stored hashes carry a TIMESTAMP field, and the reserved NULL and
 * ADHOC_QUERY_EXCEPTION fields mark empty results and failed queries. Pattern operations run KEYS
 * on each shard separately.
 */
package com.dorrano.cache.redis;

import com.google.common.base.Strings;
import com.dorrano.cache.CacheConstants;
import com.dorrano.cache.NoSelectRedisShardedPoolResourceManager;
import com.dorrano.cache.XCache;
import com.dorrano.cache.XCacheInfo;
import com.dorrano.cache.XCacheOperator;
import com.dorrano.cache.enumpack.CacheType;
import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;
import com.dorrano.cache.utils.XCacheUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;

public class NoSelectRedisXCacheOperator implements XCacheOperator{

  private static final Logger LOGGER = Logger.getLogger(NoSelectRedisXCacheOperator.class);
  
  private static XCacheOperator INSTANCE;
  
  /**
   * Taken from the manager's shared instance when this object is built; every method borrows its
   * connections from here.
   */
  private NoSelectRedisShardedPoolResourceManager shardedManager = NoSelectRedisShardedPoolResourceManager.getInstance();
  
  private NoSelectRedisXCacheOperator(){}
  
  /**
   * Lazily creates the single instance under the class lock, so all callers share one operator.
   */
  public static synchronized XCacheOperator getInstance(){
    if(INSTANCE == null){
      INSTANCE = new NoSelectRedisXCacheOperator();
    }
    
    return INSTANCE;
  }
  
  @Override
  public XCache getCache(String key, XCacheInfo cacheInfo) throws XCacheException, InterruptQueryException {
    ShardedJedis shardedJedis = null;
    long timestamp = 0L;
    Map<String, String> resultMap = null;
    Map<String, Number[]> numberMap = null;
    try{
      shardedJedis = shardedManager.getCache();
      // hgetAll on a key that does not exist gives an empty map, which falls through to the null
      // return below, meaning a cache miss.
      resultMap = shardedJedis.hgetAll(key);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException("Cannot get cache from redis - " + key, t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    if(resultMap != null && !resultMap.isEmpty()){
      // An exception placeholder means a running query failed and readers must stop.
      String v = resultMap.get("ADHOC_QUERY_EXCEPTION");
      if("ADHOC_QUERY_EXCEPTION".equals(v)){
        throw new InterruptQueryException("Interrupt querying because there is a INTERRUPT-PLACEHOLDER - " + key);
      }
      
      String timestampString = resultMap.get(CacheConstants.TIMESTAMP);
      // A missing or empty TIMESTAMP field becomes 0. A non-numeric one throws
      // NumberFormatException, which reaches the caller unwrapped because this code runs outside
      // the try.
      timestamp = Strings.isNullOrEmpty(timestampString) ? 0 : Long.valueOf(resultMap.get(CacheConstants.TIMESTAMP));
      // Removed before conversion so the timestamp does not become a Number[] entry of the result.
      resultMap.remove(CacheConstants.TIMESTAMP);
      v = resultMap.get(CacheConstants.NULL);
      // The NULL placeholder that putCache writes for an empty result comes back as an XCache with
      // an empty map. This lets callers tell a stored empty result from a miss, which returns
      // null.
      if(CacheConstants.NULL.equals(v)){
        return new XCache(key, new HashMap<String, Number[]>(0), timestamp, cacheInfo);
      }
      
      numberMap = new HashMap<String, Number[]>(resultMap.size());
      for(Map.Entry<String, String> entry : resultMap.entrySet()){
        // Each remaining field becomes one entry, its string value parsed by
        // XCacheUtils.string2Array.
        numberMap.put(entry.getKey(), XCacheUtils.string2Array(entry.getValue()));
      }
      
      return new XCache(key, numberMap, timestamp, cacheInfo, CacheType.NORMAL_CACHE);
    }
    
    return null;
  }

  @Override
  public void putCache(XCache cache) throws XCacheException {
    Map<String, Number[]> value = cache.getValue();
    // A null value writes nothing and leaves any existing key as it was.
    if(value == null){
      LOGGER.info("[CACHE-OPERATOR] - Cache is null, return directly.");
      return;
    }
    
    long timestamp = cache.getTimestamp();
    Map<String, String> dataMap = null;
    String key = cache.getKey();
    // An empty map is stored as a single NULL field, since a Redis hash cannot exist without
    // fields. A later getCache then returns an empty result instead of a miss.
    if(value.isEmpty()){
      LOGGER.info("[CACHE-OPERATOR] - Cache is empty, making NULL placeholder - " + key);
      dataMap = new HashMap<String, String>(2);
      dataMap.put(CacheConstants.NULL, CacheConstants.NULL);
    }else{
      // Sized one above the entry count to leave room for the TIMESTAMP field added below.
      dataMap = new HashMap<String, String>(value.size() + 1);
      for(Map.Entry<String, Number[]> entry : value.entrySet()){
        dataMap.put(entry.getKey(), XCacheUtils.array2String(entry.getValue()));
      }
    }

    dataMap.put(CacheConstants.TIMESTAMP, String.valueOf(timestamp));
    
    ShardedJedis shardedJedis = null;
    try{
      shardedJedis = shardedManager.getCache();
      // Deleting first makes the write replace the whole hash; hmset alone would keep fields left
      // over from an earlier value of the key.
      shardedJedis.del(key);
      shardedJedis.hmset(key, dataMap);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      LOGGER.info("[CACHE-OPERATOR] - Cache putted failed - " + key);
      throw new XCacheException("Cannot put cache to redis - " + key, t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
        // Reached with a non-null connection only when the try finished without a Throwable, so
        // this logs success only.
        LOGGER.info("[CACHE-OPERATOR] - Cache putted successfully - " + key);
      }
    }
  }

  @Override
  public boolean exists(String key, XCacheInfo cacheInfo) throws XCacheException {
    ShardedJedis shardedJedis = null;
    boolean exists = false;
    
    try{
      shardedJedis = shardedManager.getCache();
      exists = shardedJedis.exists(key);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException("Cannot check exists from redis - " + key, t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return exists;
  }

  @Override
  public Set<String> listKeys(String pattern, XCacheInfo cacheInfo) throws XCacheException {
    // An empty or null pattern is rejected before any connection is borrowed.
    if(Strings.isNullOrEmpty(pattern)){
      throw new XCacheException("Pattern cannot be null.");
    }
    
    Set<String> keys = new HashSet<String>();
    
    ShardedJedis shardedJedis = null;
    Collection<Jedis> js = null;
    try{
      shardedJedis = shardedManager.getCache();
      js = shardedJedis.getAllShards();
      // KEYS only sees the shard it runs on, so each shard is asked in turn and the results are
      // merged into one set.
      for(Jedis j : js){
        keys.addAll(j.keys(pattern));
      }
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return keys;
  }

  @Override
  public int deleteKey(String key, XCacheInfo cacheInfo) throws XCacheException {
    if(Strings.isNullOrEmpty(key)){
      throw new XCacheException("Key cannot be null.");
    }
    
    int result = 0;
    ShardedJedis shardedJedis = null;
    try{
      shardedJedis = shardedManager.getCache();
      // Returns the number of keys Redis removed, which for a single key is 0 or 1.
      result = shardedJedis.del(key).intValue();
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return result;
  }

  @Override
  public int deleteKeys(String pattern, XCacheInfo cacheInfo) throws XCacheException {
    if(Strings.isNullOrEmpty(pattern)){
      throw new XCacheException("Pattern cannot be null.");
    }
    
    int result = 0;
    ShardedJedis shardedJedis = null;
    Set<String> keys = null;
    Response<Long> response = null;
    Pipeline p = null;
    try{
      shardedJedis = shardedManager.getCache();
      // Each shard is searched and cleared through its own Jedis connection, because the matching
      // keys can be spread over several shards.
      for(Jedis j : shardedJedis.getAllShards()){
        keys = j.keys(pattern);
        if(keys != null && !keys.isEmpty()){
          p = j.pipelined();
          // One DEL per shard removes all keys matched there. The count is read only after sync,
          // and the per-shard counts add up: 3 keys on one shard and 2 on another return 5.
          response = p.del(keys.toArray(new String[0]));
          p.sync();
          if(response != null){
            result += response.get();
          }
        }
      }
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return result;
  }

  @Override
  public Set<String> getStrings(String pattern, XCacheInfo cacheInfo) throws XCacheException {
    if(Strings.isNullOrEmpty(pattern)){
      // Returns null, not an empty set, for an empty pattern and again when no shard holds a
      // matching key.
      return null;
    }
    
    ShardedJedis shardedJedis = null;
    Set<String> keys = null;
    Set<String> existKeys = null;
    Set<String> stringValues = null;
    Collection<Jedis> shards = null;
    ShardedJedisPipeline sjp = null;
    Response<String> response = null;
    Set<Response<String>> responses = null;
    try{
      shardedJedis = shardedManager.getCache();
      shards = shardedJedis.getAllShards();
      for(Jedis jedis : shards){
        existKeys = jedis.keys(pattern);
        if(existKeys != null && !existKeys.isEmpty()){
          if(keys == null){
            keys = new HashSet<String>(existKeys.size());
          }
          keys.addAll(existKeys);
        }
      }
      
      if(keys == null || keys.isEmpty()){
        return null;
      }
      
      responses = new HashSet<Response<String>>(keys.size());
      stringValues = new HashSet<String>(keys.size());
      
      // The sharded pipeline routes each GET to the shard that owns its key; the responses can
      // only be read after sync.
      sjp = shardedJedis.pipelined();
      for(String key : keys){
        response = sjp.get(key);
        responses.add(response);
      }
      
      sjp.sync();
      for(Response<String> r : responses){
        // Values go into a set, so keys holding the same string add one element, and the result
        // can be smaller than the number of keys.
        stringValues.add(r.get());
      }
      
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return stringValues;
  }

  @Override
  public void delete(int db, String key) throws XCacheException {
    ShardedJedis shardedJedis = null;
    try{
      shardedJedis = shardedManager.getCache();
      // The key goes to whichever shard it hashes to, and the count DEL returns is discarded.
      shardedJedis.del(key);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException(t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
  }

  /**
   * Decodes the hash exactly as the other getCache does, but the result always carries
   * XCacheInfo.CACHE_INFO_0 instead of a caller-supplied cacheInfo.
   */
  @Override
  public XCache getCache(String key, int db) throws XCacheException, InterruptQueryException {
    ShardedJedis shardedJedis = null;
    long timestamp = 0L;
    Map<String, String> resultMap = null;
    Map<String, Number[]> numberMap = null;
    try{
      shardedJedis = shardedManager.getCache();
      resultMap = shardedJedis.hgetAll(key);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException("Cannot get cache from redis - " + key, t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    if(resultMap != null && !resultMap.isEmpty()){
      String v = resultMap.get("ADHOC_QUERY_EXCEPTION");
      if("ADHOC_QUERY_EXCEPTION".equals(v)){
        throw new InterruptQueryException("Interrupt querying because there is a INTERRUPT-PLACEHOLDER - " + key);
      }
      
      String timestampString = resultMap.get(CacheConstants.TIMESTAMP);
      timestamp = Strings.isNullOrEmpty(timestampString) ? 0 : Long.valueOf(resultMap.get(CacheConstants.TIMESTAMP));
      resultMap.remove(CacheConstants.TIMESTAMP);
      v = resultMap.get(CacheConstants.NULL);
      if(CacheConstants.NULL.equals(v)){
        return new XCache(key, new HashMap<String, Number[]>(0), timestamp, XCacheInfo.CACHE_INFO_0);
      }
      
      numberMap = new HashMap<String, Number[]>(resultMap.size());
      for(Map.Entry<String, String> entry : resultMap.entrySet()){
        numberMap.put(entry.getKey(), XCacheUtils.string2Array(entry.getValue()));
      }
      
      return new XCache(key, numberMap, timestamp, XCacheInfo.CACHE_INFO_0, CacheType.NORMAL_CACHE);
    }
    
    return null;
  }

  /**
   * Writes the given string fields as they are, without Number[] conversion. It returns how many
   * keys the preceding DEL removed: 1 when the key existed and 0 otherwise. A null map also
   * returns 0.
   */
  @Override
  public long putMap(String key, Map<String, String> value, int db, long timestamp) throws XCacheException {
    if(value == null){
      LOGGER.info("[CACHE-OPERATOR] - Cache is null, return directly.");
      return 0;
    }
    
    if(value.isEmpty()){
      LOGGER.info("[CACHE-OPERATOR] - Cache is empty, making NULL placeholder - " + key);
      // This put and the TIMESTAMP put below go into the caller's own map, which must be mutable
      // and still holds the added entries after the call.
      value.put(CacheConstants.NULL, CacheConstants.NULL);
    }

    value.put(CacheConstants.TIMESTAMP, String.valueOf(timestamp));
    
    ShardedJedis shardedJedis = null;
    long l = 0;
    try{
      shardedJedis = shardedManager.getCache();
      l = shardedJedis.del(key);
      shardedJedis.hmset(key, value);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      LOGGER.error("[CACHE-OPERATOR] - Cache putted failed - " + key);
      throw new XCacheException("Cannot put cache to redis - " + key, t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return l;
  }

  /**
   * Works like the four-argument putMap except that no TIMESTAMP field is added, so getCache reads
   * such an entry with timestamp 0.
   */
  @Override
  public long putMap(String key, Map<String, String> value, int db) throws XCacheException {
    if(value == null){
      LOGGER.info("[CACHE-OPERATOR] - Cache is null, return directly.");
      return 0;
    }
    
    if(value.isEmpty()){
      LOGGER.info("[CACHE-OPERATOR] - Cache is empty, making NULL placeholder - " + key);
      value.put(CacheConstants.NULL, CacheConstants.NULL);
    }

    ShardedJedis shardedJedis = null;
    long l = 0;
    try{
      shardedJedis = shardedManager.getCache();
      l = shardedJedis.del(key);
      shardedJedis.hmset(key, value);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      LOGGER.error("[CACHE-OPERATOR] - Cache putted failed - " + key);
      throw new XCacheException("Cannot put cache to redis - " + key, t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return l;
  }

  @Override
  public void putExceptionCache(Set<String> keys) throws XCacheException {
    LOGGER.info("[CACHE-OPERATOR] Put exception cache...");
    ShardedJedis shardedJedis = null;
    try{
      shardedJedis = shardedManager.getCache();
      ShardedJedisPipeline pipeline = shardedJedis.pipelined();
      Map<String, String> val = new HashMap<String, String>();
      val.put("ADHOC_QUERY_EXCEPTION", "ADHOC_QUERY_EXCEPTION");
      // Exception placeholders expire after 10 seconds.
      for(String key : keys){
        // Each key gets the ADHOC_QUERY_EXCEPTION field that both getCache methods test for, so
        // later reads throw InterruptQueryException until the key expires. hmset keeps any other
        // fields the key already had, but this field alone is enough.
        pipeline.hmset(key, val);
        pipeline.expire(key, CacheConstants.CACHE_DURATION_10SECONDS);
      }
      // The replies for all queued commands are read here, and a failure for any key surfaces as a
      // single XCacheException for the whole set.
      pipeline.sync();
    }catch(Throwable t){
      if(shardedJedis != null){
        shardedManager.returnBrokenResource(shardedJedis);
        shardedJedis = null;
      }
      LOGGER.error("[CACHE-OPERATOR] - Exception Cache putted failed");
      throw new XCacheException("Exception Cache putted failed", t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
  }

  /**
   * Returns the raw hash fields, including TIMESTAMP, NULL and ADHOC_QUERY_EXCEPTION, with none of
   * getCache's decoding or placeholder checks; a missing key gives an empty map.
   */
  @Override
  public Map<String, String> hmget(int db, String key) throws XCacheException {
    ShardedJedis shardedJedis = null;
    Map<String, String> resultMap = null;
    try{
      shardedJedis = shardedManager.getCache();
      resultMap = shardedJedis.hgetAll(key);
    }catch(Throwable t){
      shardedManager.returnBrokenResource(shardedJedis);
      shardedJedis = null;
      throw new XCacheException("Cannot get cache from redis - " + key, t);
    }finally{
      if(shardedJedis != null){
        shardedManager.returnResource(shardedJedis);
      }
    }
    
    return resultMap;
  }

}
