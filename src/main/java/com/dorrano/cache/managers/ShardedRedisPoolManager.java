package com.dorrano.cache.managers;

import redis.clients.jedis.ShardedJedis;

/**
 * A pool of sharded Redis connections that hands them out and takes them back.
 */
public abstract class ShardedRedisPoolManager {

    /**
     * Each connection borrowed here goes back through exactly one of the two return methods below.
     */
    public abstract ShardedJedis getCache() throws Exception;

    public abstract void returnResource(ShardedJedis shardedJedis);

    public abstract void returnBrokenResource(ShardedJedis shardedJedis);

    /**
     * Switches every shard of the connection to DB index; this base applies no index.
     */
    public void select(ShardedJedis shardedJedis, int index) {
    }
}
