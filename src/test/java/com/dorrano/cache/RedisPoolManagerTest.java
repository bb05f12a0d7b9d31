/*
 * Borrows one Jedis from the single-node pool, checks that it answers and carries the configured
 * timeout, then shows that select moves the connection between databases before it is returned.
 */
package com.dorrano.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The single-node pool of single-cache.xml.
 */
public class RedisPoolManagerTest {

    @Test
    public void borrowSelectCommandReturn() throws Exception {
        RedisPoolManager manager = RedisPoolManager.getInstance();
        Jedis jedis = manager.borrowJedis();
        try {
            assertEquals("PONG", jedis.ping());
            // single-cache.xml sets a timeout of 5000 ms, not the client's default 2000.
            assertEquals(5000, jedis.getClient().getTimeout());
            manager.select(jedis, 5);
            jedis.set("pool-test:k", "v");
            assertEquals(Long.valueOf(5), jedis.getDB());
            // A key written in db 5 must be absent from db 0 and visible again after switching
            // back to 5.
            manager.select(jedis, 0);
            assertEquals(null, jedis.get("pool-test:k"));
            manager.select(jedis, 5);
            assertEquals("v", jedis.get("pool-test:k"));
            jedis.del("pool-test:k");
            // Switches back so the connection goes into the pool in db 0, not db 5.
            manager.select(jedis, 0);
        } finally {
            manager.returnJedis(jedis);
        }
    }
}
