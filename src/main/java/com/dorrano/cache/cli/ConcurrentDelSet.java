/*
 * Worker that drains a shared job queue and applies each delete or hash write to Redis until it
 * takes the poison pill. Each successful job bumps a shared counter under a shared lock. Failures
 * are logged and appended to a per-thread error file. The latch is counted down in finally, so it
 * is counted down when the worker stops for any reason.
 */
package com.dorrano.cache.cli;

import com.google.common.base.Strings;
import com.dorrano.cache.CacheConstants;
import com.dorrano.cache.XCacheOperator;
import com.dorrano.cache.enumpack.RedisCommand;
import com.dorrano.cache.exception.XCacheException;
import com.dorrano.cache.redis.NoSelectRedisXCacheOperator;
import com.dorrano.cache.redis.RedisXCacheOperator;
import com.dorrano.cache.utils.Counter;
import com.dorrano.cache.utils.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ConcurrentDelSet extends ConcurrentRedisCommand {
    private static final Logger LOGGER = Logger.getLogger(ConcurrentDelSet.class);

    /**
     * Shared with the producer and the other workers; each worker leaves after taking one pill, so
     * stopping N workers takes N POISON_PILL entries.
     */
    private LinkedBlockingQueue<RedisJob> missionQueue;
    /**
     * Counted down once per run, in finally, so a caller waiting for all workers needs the latch
     * sized to the worker count.
     */
    private CountDownLatch signal;
    private Object lock;
    /**
     * Increments from all workers are serialized on lock, so every worker must be given the same
     * lock object for the total to be right.
     */
    private Counter successfulCount;

    public ConcurrentDelSet(LinkedBlockingQueue<RedisJob> missionQueue, CountDownLatch signal, Object lock,
                            Counter successfulCount) {
        this.missionQueue = missionQueue;
        this.signal = signal;
        this.lock = lock;
        this.successfulCount = successfulCount;
    }

    public ConcurrentDelSet(LinkedBlockingQueue<RedisJob> missionQueue, CountDownLatch signal, Object lock,
                            Counter successfulCount, String exceptionOperationFilePath) {
        this.missionQueue = missionQueue;
        this.signal = signal;
        this.lock = lock;
        this.successfulCount = successfulCount;
        this.exceptionOperationFilePath = exceptionOperationFilePath;
    }

    /**
     * Picks NoSelectRedisXCacheOperator for the default db and RedisXCacheOperator for any other,
     * then runs DEL or PUT. Any other operation matches no case, yet true is still returned and
     * counted. A null job returns false and is not counted.
     */
    private boolean doJob(RedisJob j) throws XCacheException {
        if (j == null) {
            return false;
        }
        RedisCommand operation = j.getOperation();
        int db = j.getDb();
        RedisEntry entry = j.getRedisEntry();
        XCacheOperator cacheOperator = null;
        if (db == CacheConstants.DEFALUT_REDIS_DB) {
            cacheOperator = NoSelectRedisXCacheOperator.getInstance();
        } else {
            cacheOperator = RedisXCacheOperator.getInstance();
        }
        switch (operation) {
            case DEL:
                cacheOperator.delete(db, entry.getKey());
                break;
            case PUT:
                cacheOperator.putMap(entry.getKey(), entry.getValue(), db);
                break;
        }
        return true;
    }

    @Override
    public void run() {
        String threadName = Thread.currentThread().getName();
        RedisJob job = null;
        String errorFile = null;
        // Each thread gets its own error file: path /data/del and thread pool-1-thread-2 give
        // /data/del.exception.pool-1-thread-2, and with no path it is exception.pool-1-thread-2 in
        // the working directory.
        if (Strings.isNullOrEmpty(exceptionOperationFilePath)) {
            errorFile = "exception." + threadName;
        } else {
            errorFile = exceptionOperationFilePath + ".exception." + threadName;
        }
        PrintWriter pw = null;
        try {
            while (true) {
                job = missionQueue.take();
                if (job == null) {
                    continue;
                }
                // The pill is matched by identity, since RedisJob does not override equals, so
                // only the shared POISON_PILL instance stops the worker.
                if (RedisJob.POISON_PILL.equals(job)) {
                    LOGGER.info("[CONCURRENT-DEL-SET] - Pill received, I will quit job - " + threadName);
                    break;
                }
                try {
                    if (doJob(job)) {
                        synchronized (lock) {
                            successfulCount.inc();
                        }
                    }
                } catch (XCacheException e) {
                    LOGGER.error("[CONCURRENT-DEL-SET] - Redis operation failed - " + job, e);
                    // The file is opened on the first failure only, so a run without failures
                    // leaves no file; opening it truncates any earlier file of that name.
                    if (pw == null) {
                        pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(errorFile))));
                    }
                    recordEexception(pw, job);
                }

            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the worker stops without taking further jobs.
            Thread.currentThread().interrupt();
        } catch (FileNotFoundException e) {
            // If the error file cannot be opened the loop ends, leaving the remaining jobs in the
            // queue for other workers.
            e.printStackTrace();
        } finally {
            signal.countDown();
            IOUtils.closeStream(pw);
        }
    }
}
