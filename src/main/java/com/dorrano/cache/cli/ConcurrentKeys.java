/*
 * Producer that lists the keys of one Redis shard matching a pattern, puts each onto a shared
 * queue, and then ends by putting one POISON_PILL_STRING, so a consumer can count pills, one per
 * shard worker.
 */
package com.dorrano.cache.cli;

import com.dorrano.cache.CacheConstants;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class ConcurrentKeys extends ConcurrentRedisCommand {
    private static final Logger LOGGER = Logger.getLogger(ConcurrentKeys.class);
    /**
     * Shared by all shard workers; put blocks while a bounded queue is full.
     */
    private LinkedBlockingQueue<String> allKeys;
    private String keyPattern;
    private Jedis shard;

    public ConcurrentKeys(LinkedBlockingQueue<String> allKeys, String keyPattern, Jedis shard) {
        this.allKeys = allKeys;
        this.keyPattern = keyPattern;
        this.shard = shard;
    }

    @Override
    public void run() {
        int keyLength = 0;
        try {
            // With no shard, only the pill from finally is put.
            if (shard == null) {
                LOGGER.info("[CONCURRENT-KEYS] - No shard, exit.");
                return;
            }
            Set<String> keysOfThisShard = null;

            // KEYS returns the whole matching set before any key is queued.
            keysOfThisShard = shard.keys(keyPattern);
            for (String key : keysOfThisShard) {
                allKeys.put(key);
            }
            // Reached only after every key is queued, so the logged count stays 0 after a missing
            // shard, an error or an interrupt, even if some keys were queued.
            keyLength = keysOfThisShard.size();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on success, error and early return alike, so the consumer gets one pill per
                // worker unless this put is interrupted.
                allKeys.put(CacheConstants.POISON_PILL_STRING);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LOGGER.info("[CONCURRENT-KEYS] - " + keyLength + " keys found, exit.");
        }
    }
}
