/*
 * Unit of work passed through the worker queues: an operation, a db index and an entry. db is 0
 * when a constructor omits it, and the single-argument form leaves the entry null, as in
 * POISON_PILL.
 */
package com.dorrano.cache.cli;

import com.dorrano.cache.enumpack.RedisCommand;

public class RedisJob {

    /**
     * Workers compare jobs to this instance with equals, which RedisJob does not override, so only
     * this exact object stops them; a fresh RedisJob(STOP_SIGNAL) would not.
     */
    public static final RedisJob POISON_PILL = new RedisJob(RedisCommand.STOP_SIGNAL);
    private RedisCommand operation;
    private int db;
    private RedisEntry redisEntry;

    public RedisJob(RedisCommand operation) {
        this.operation = operation;
    }

    public RedisJob(RedisCommand operation, RedisEntry redisEntry) {
        this.operation = operation;
        this.redisEntry = redisEntry;
    }

    public RedisJob(RedisCommand operation, int db, RedisEntry redisEntry) {
        this.operation = operation;
        this.db = db;
        this.redisEntry = redisEntry;
    }

    public RedisCommand getOperation() {
        return operation;
    }

    public void setOperation(RedisCommand operation) {
        this.operation = operation;
    }

    public int getDb() {
        return db;
    }

    public void setDb(int db) {
        this.db = db;
    }

    public RedisEntry getRedisEntry() {
        return redisEntry;
    }

    public void setRedisEntry(RedisEntry redisEntry) {
        this.redisEntry = redisEntry;
    }

    @Override
    public String toString() {
        return "RedisJob.exec " + operation + "on db " + db + ": " + redisEntry;
    }
}
