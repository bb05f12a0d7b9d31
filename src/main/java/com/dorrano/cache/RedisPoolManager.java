/*
 * Manages a JedisPool for one Redis node whose host, port and limits come from an XML config file.
 * getInstance keeps a lazily created default instance built from single-cache.xml, while the
 * public constructor builds a separate manager, with its own pool, for any other file. Callers
 * borrow with borrowJedis, may select a database, and give the connection back through returnJedis
 * or returnBrokenJedis.
 */
package com.dorrano.cache;

import com.dorrano.basic.conf.ConfigReader;
import com.dorrano.basic.conf.Dom;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisPoolManager {

    private static final Logger LOGGER = Logger.getLogger(RedisPoolManager.class);

    private static RedisPoolManager instance;

    private JedisPool pool;

    /**
     * Initiate singleton using default single-cache.xml
     *
     * @return instance
     */
    public static synchronized RedisPoolManager getInstance() {
        if (instance == null) {
            String configFilePath = "single-cache.xml";
            instance = new RedisPoolManager(configFilePath);
        }
        return instance;
    }

    private RedisPoolManager() {
    }

    /**
     * Creates a manager whose pool is read from the given config file
     *
     * @param configFilePath config file
     */
    public RedisPoolManager(String configFilePath) {
        // Any exception from init, such as a missing element or a non-numeric value, is printed
        // and swallowed, leaving pool null.
        try {
            init(configFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init(String configFile) {
        if (pool != null) {
            LOGGER.info("[JEDIS-POOL] - Using exists jedis pool.");
            return;
        }

        LOGGER.info("[REDIS-INIT] - Init Redis sharded pool(" + configFile + ").");

        // Expects a redis-single element with host and port attributes, plus a pool-config child
        // whose max_active, max_idle, max_wait and timeout elements hold integers as text.
        Dom root = ConfigReader.getDom(configFile);
        Dom redisConfigDom = root.element("redis-single");

        String host = redisConfigDom.getAttributeValue("host");
        int port = Integer.valueOf(redisConfigDom.getAttributeValue("port"));

        Dom confDom = redisConfigDom.element("pool-config");
        int maxActive = Integer.parseInt(confDom.element("max_active")
                .getSelfText());
        int maxIdle = Integer.parseInt(confDom.element("max_idle").getSelfText());
        int maxWait = Integer.parseInt(confDom.element("max_wait").getSelfText());
        int timeout = Integer.parseInt(confDom.element("timeout").getSelfText());

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxActive(maxActive);
        poolConfig.setMaxIdle(maxIdle);
        poolConfig.setMaxWait(maxWait);
        poolConfig.setTestOnBorrow(true);

        LOGGER.info("[JEDIS-POOL] - Max active - " + maxActive);
        LOGGER.info("[JEDIS-POOL] - Max idle - " + maxIdle);
        LOGGER.info("[JEDIS-POOL] - Max wait - " + maxWait);
        LOGGER.info("[JEDIS-POOL] - Timeout - " + timeout);

        // The timeout goes to the pool constructor, where it applies to each connection the pool
        // opens.
        pool = new JedisPool(poolConfig, host, port, timeout);
    }

    public Jedis borrowJedis() throws Exception {
        try {
            return pool.getResource();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Null is ignored so this can run in a finally block after a failed borrow.
     */
    public void returnJedis(Jedis jedis) throws Exception {
        if (jedis == null) {
            return;
        }

        try {
            pool.returnResource(jedis);
        } catch (Exception e) {
            throw e;
        }
    }

    public void returnBrokenJedis(Jedis jedis) throws Exception {
        if (jedis == null) {
            return;
        }

        try {
            pool.returnBrokenResource(jedis);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * In Redis the selected database belongs to the connection, so it stays with this Jedis until
     * changed; select after each borrow rather than relying on an earlier call.
     */
    public void select(Jedis jedis, int db) throws Exception {
        try {
            if (jedis != null) {
                jedis.select(db);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void destory() {
        pool.destroy();
    }

}
