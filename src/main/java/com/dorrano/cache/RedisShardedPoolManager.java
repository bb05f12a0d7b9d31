package com.dorrano.cache;

import com.dorrano.basic.conf.ConfigReader;
import com.dorrano.basic.conf.Dom;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Sharded Jedis pool configured from the redis_sharded element of an XML file; the sharded twin
 * of RedisPoolManager. Each instance has its own pool.
 */
public class RedisShardedPoolManager {

    private static final Logger LOGGER = Logger.getLogger(RedisShardedPoolManager.class);

    private ShardedJedisPool pool;

    /**
     * Creates a manager whose pool is read from the given config file
     *
     * @param configFile config file
     */
    public RedisShardedPoolManager(String configFile) {
        try {
            init(configFile);
        } catch (Exception e) {
            // Any failure in init, including a missing element or an unparsable number, is only
            // printed. The pool then stays null and every later borrow or return throws
            // NullPointerException.
            e.printStackTrace();
        }
    }

    private void init(String configFile) {
        LOGGER.info("[REDIS-INIT] - Init Redis sharded pool(" + configFile + ").");

        Dom redisSharded = ConfigReader.getDom(configFile).element("redis_sharded");
        Dom common = redisSharded.element("common");
        // A missing element gives null text, and Integer.parseInt(null) throws
        // NumberFormatException.
        int maxActive = Integer.parseInt(common.elementText("max_active"));
        int maxIdle = Integer.parseInt(common.elementText("max_idle"));
        int timeout = Integer.parseInt(common.elementText("timeout"));
        int maxWait = Integer.parseInt(common.elementText("max_wait"));

        List<JedisShardInfo> shardList = new ArrayList<JedisShardInfo>();
        for (Dom shardDom : redisSharded.elements("shard")) {
            String host = shardDom.elementText("host");
            String port = shardDom.elementText("port");
            shardList.add(new JedisShardInfo(host, Integer.parseInt(port), timeout));
            LOGGER.info("[REDIS-INIT] - Add redis shard - " + host + ":" + port);
        }

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxActive(maxActive);
        poolConfig.setMaxIdle(maxIdle);
        poolConfig.setMaxWait(maxWait);
        // Each connection is checked before it is handed out, so one that has dropped is not given
        // to a caller.
        poolConfig.setTestOnBorrow(true);
        pool = new ShardedJedisPool(poolConfig, shardList);
    }

    public ShardedJedis borrowShardedJedis() throws Exception {
        return pool.getResource();
    }

    /**
     * Null is ignored, so callers can return in finally even when borrowing failed.
     */
    public void returnShardedJedis(ShardedJedis shardedJedis) {
        if (shardedJedis != null) {
            pool.returnResource(shardedJedis);
        }
    }

    /**
     * A connection that failed mid-command goes back here so the pool discards it instead of
     * reusing it.
     */
    public void returnBrokenShardedJedis(ShardedJedis shardedJedis) {
        if (shardedJedis != null) {
            pool.returnBrokenResource(shardedJedis);
        }
    }
}
