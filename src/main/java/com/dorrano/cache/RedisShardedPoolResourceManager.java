/*
 * Keeps a single ShardedJedisPool, built from cache.xml, in a static field and exposes it through
 * one lazily created instance. init reads pool limits from redis_sharded/common and one host and
 * port per redis_sharded/shard element. Any failure there is printed and swallowed, leaving the
 * pool null. Callers borrow with getCache, may switch every shard to one database with select, and
 * return the connection through returnResource or returnBrokenResource; destory shuts the pool
 * down.
 */
package com.dorrano.cache;

import com.dorrano.basic.conf.ConfigReader;
import com.dorrano.basic.conf.Dom;
import com.dorrano.cache.managers.ShardedRedisPoolManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class RedisShardedPoolResourceManager extends ShardedRedisPoolManager {

    private static final Logger LOGGER = Logger
            .getLogger(RedisShardedPoolResourceManager.class);

    /**
     * Static, so the pool belongs to the class rather than to the instance; init builds it only
     * while it is still null.
     */
    private static ShardedJedisPool pool;

    private RedisShardedPoolResourceManager() {
        init();
    }

    private void init() {
        try {
            if (pool == null) {
                LOGGER.info("[REDIS-INIT] - First init Redis sharded pool.");
                List<JedisShardInfo> shardList = new ArrayList<JedisShardInfo>();
                // The config file name is fixed; no caller can point this manager at another file.
                String resourceXML = "cache.xml";
                int maxActive = Integer.parseInt(ConfigReader.getConfig(
                        resourceXML, new String[]{"redis_sharded", "common",
                                "max_active"}));
                int maxIdle = Integer.parseInt(ConfigReader.getConfig(
                        resourceXML, new String[]{"redis_sharded", "common",
                                "max_idle"}));

                int timeout = Integer.parseInt(ConfigReader.getConfig(
                        resourceXML, new String[]{"redis_sharded", "common",
                                "timeout"}));
                int maxWait = Integer.parseInt(ConfigReader.getConfig(
                        resourceXML, new String[]{"redis_sharded", "common",
                                "max_wait"}));

                LOGGER.info("[REDIS-INIT] - Max active - " + maxActive);
                LOGGER.info("[REDIS-INIT] - Max idle - " + maxIdle);
                LOGGER.info("[REDIS-INIT] - Timeout - " + timeout);
                LOGGER.info("[REDIS-INIT] - Max wait - " + maxWait);
                Dom dom = ConfigReader.getDom(resourceXML);
                Dom redisSharded = dom.element("redis_sharded");
                List<Dom> shardListDom = redisSharded.elements("shard");
                for (Dom shardDom : shardListDom) {
                    String host = shardDom.elementText("host");
                    String port = shardDom.elementText("port");
                    // Each shard gets the shared timeout through its JedisShardInfo.
                    JedisShardInfo shard = new JedisShardInfo(host,
                            Integer.parseInt(port), timeout);
                    shardList.add(shard);
                    LOGGER.info("[REDIS-INIT] - Add redis shard - " + host
                            + ":" + port);
                }

                JedisPoolConfig poolConfig = new JedisPoolConfig();
                poolConfig.setMaxActive(maxActive);
                poolConfig.setMaxIdle(maxIdle);
                poolConfig.setMaxWait(maxWait);
                // Connections are validated before lending, so a dead one is not handed out.
                poolConfig.setTestOnBorrow(true);
                pool = new ShardedJedisPool(poolConfig, shardList);
                LOGGER.info("[REDIS-INIT] - Init finished.");
            } else {
                LOGGER.info("[REDIS-INIT] - exists pool - " + pool);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static synchronized RedisShardedPoolResourceManager getInstance() {
        return InnerHolder.INSTANCE;
    }

    /**
     * The JVM initialises this holder class once, on the first getInstance call, so exactly one
     * instance is created, and only when first needed.
     */
    private static class InnerHolder {
        final static RedisShardedPoolResourceManager INSTANCE = new RedisShardedPoolResourceManager();
    }

    @Override
    public ShardedJedis getCache() throws Exception {
        try {
            return pool.getResource();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * A ShardedJedis spreads keys over its shards by hash, so every underlying connection is
     * switched: with index 3, each shard's Jedis runs SELECT 3. Because the choice stays on the
     * connections, select again after each borrow.
     */
    @Override
    public void select(ShardedJedis shardedJedis, int index) {
        if (shardedJedis == null) {
            return;
        }
        Collection<Jedis> shards = shardedJedis.getAllShards();
        for (Jedis jedis : shards) {
            jedis.select(index);
        }
    }

    /**
     * Hands the connection back for reuse; after a connection error use returnBrokenResource
     * instead, so that it is discarded.
     */
    @Override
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

    @Override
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

    public void destory() {
        // Guards against a failed init that left the pool null.
        if (pool != null) {
            pool.destroy();
        }
    }
}
