/*
 * Holds one lazily created singleton that owns a ShardedJedisPool built from an XML config file,
 * and lends ShardedJedis connections from it and takes them back. getInstance creates the instance
 * on the first call and returns that same object afterwards, so a config file passed to a later
 * call is ignored. The constructor runs init, which reads pool limits from redis_sharded/common
 * and one shard per redis_sharded/shard element. Callers then pair each getCache with
 * returnResource or returnBrokenResource, and destory shuts the pool down.
 */
package com.dorrano.cache;

import com.dorrano.basic.conf.ConfigReader;
import com.dorrano.basic.conf.Dom;
import com.dorrano.cache.managers.ShardedRedisPoolManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Sharded redis pool manager read from its own config file; it does not
 * override select.
 */
public class NoSelectRedisShardedPoolResourceManager extends
        ShardedRedisPoolManager {

    private static final Logger LOGGER = Logger
            .getLogger(NoSelectRedisShardedPoolResourceManager.class);

    private static NoSelectRedisShardedPoolResourceManager instance;

    /**
     * Set only by init; stays null if reading the config or building the pool fails.
     */
    private ShardedJedisPool pool;

    private NoSelectRedisShardedPoolResourceManager() {
        init("noselect-cache.xml");
    }

    private NoSelectRedisShardedPoolResourceManager(String configFile) {
        init(configFile);
    }

    public static synchronized NoSelectRedisShardedPoolResourceManager getInstance() {
        if (instance == null) {
            instance = new NoSelectRedisShardedPoolResourceManager();
        }
        return instance;
    }

    /**
     * The configFile argument only matters on the first call to either getInstance; once created,
     * the instance is returned unchanged.
     */
    public static synchronized NoSelectRedisShardedPoolResourceManager getInstance(
            String configFile) {
        if (instance == null) {
            instance = new NoSelectRedisShardedPoolResourceManager(configFile);
        }
        return instance;
    }

    /**
     * Every failure, including a missing config value or a non-numeric number, is printed and
     * swallowed, so construction still returns and pool stays null.
     */
    private void init(String configFile) {
        try {
            if (pool == null) {
                LOGGER.info("[REDIS-INIT] - First init Redis sharded pool.");
                List<JedisShardInfo> shardList = new ArrayList<JedisShardInfo>();
                int maxActive = Integer.parseInt(ConfigReader.getConfig(
                        configFile, new String[]{"redis_sharded", "common",
                                "max_active"}));
                int maxIdle = Integer.parseInt(ConfigReader.getConfig(
                        configFile, new String[]{"redis_sharded", "common",
                                "max_idle"}));
                int timeout = Integer.parseInt(ConfigReader.getConfig(
                        configFile, new String[]{"redis_sharded", "common",
                                "timeout"}));
                int maxWait = Integer.parseInt(ConfigReader.getConfig(
                        configFile, new String[]{"redis_sharded", "common",
                                "max_wait"}));

                LOGGER.info("[REDIS-INIT] - Max active - " + maxActive);
                LOGGER.info("[REDIS-INIT] - Max idle - " + maxIdle);
                LOGGER.info("[REDIS-INIT] - Timeout - " + timeout);
                LOGGER.info("[REDIS-INIT] - Max wait - " + maxWait);
                Dom dom = ConfigReader.getDom(configFile);
                Dom redisSharded = dom.element("redis_sharded");
                List<Dom> shardListDom = redisSharded.elements("shard");
                for (Dom shardDom : shardListDom) {
                    String host = shardDom.elementText("host");
                    String port = shardDom.elementText("port");
                    // The shared timeout is applied here, per shard, through each JedisShardInfo
                    // rather than through the pool config.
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
                // The pool validates each connection before lending it, so a broken one is dropped
                // rather than handed to a caller.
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

    /**
     * Borrows a connection; it must go back through returnResource, or returnBrokenResource after
     * a connection error, or it stays counted against maxActive.
     */
    @Override
    public ShardedJedis getCache() throws Exception {
        try {
            return pool.getResource();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns resource to Redis Sharded Pool.
     *
     * @param shardedJedis
     */
    @Override
    public void returnResource(ShardedJedis shardedJedis) {
        // Ignoring null lets callers return in a finally block even when borrowing failed.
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
     * Tells the pool to discard this connection instead of reusing it.
     */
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
        // The null check covers an init that failed before the pool was built.
        if (pool != null) {
            pool.destroy();
        }
    }
}
