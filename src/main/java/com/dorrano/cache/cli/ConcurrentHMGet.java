/*
 * Worker stage of a fetch pipeline: it takes key jobs from one queue, reads each key's hash from
 * Redis, stores the result on the job's entry and forwards that entry to an output queue.
 * Successful reads bump a shared counter under a shared lock. Failed reads are logged and written
 * to a per-thread error file instead of being forwarded. Whether the worker stops on the pill or
 * on an error, it puts a STOP_REDIS_ENTRY on the output queue, so a consumer can count stop
 * entries to know when the workers are done.
 */
package com.dorrano.cache.cli;

import com.google.common.base.Strings;
import com.dorrano.cache.CacheConstants;
import com.dorrano.cache.XCacheOperator;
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
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ConcurrentHMGet extends ConcurrentRedisCommand {
    private static final Logger LOGGER = Logger.getLogger(ConcurrentHMGet.class);

    /**
     * Input jobs; each worker leaves after one pill, so the producer needs one POISON_PILL per
     * worker.
     */
    private LinkedBlockingQueue<RedisJob> keyQueue;
    /**
     * Output queue shared by all workers; it carries both fetched entries and STOP_REDIS_ENTRY
     * markers.
     */
    private LinkedBlockingQueue<RedisEntry> valueQueue;
    private Object lock;
    private Counter successfulCount;

    public ConcurrentHMGet(LinkedBlockingQueue<RedisJob> keyQueue, LinkedBlockingQueue<RedisEntry> valueQueue,
                           Object lock, Counter successfulCount) {
        this.keyQueue = keyQueue;
        this.valueQueue = valueQueue;
        this.lock = lock;
        this.successfulCount = successfulCount;
    }

    public ConcurrentHMGet(String exceptionOperationFilePath, LinkedBlockingQueue<RedisJob> keyQueue, LinkedBlockingQueue<RedisEntry> valueQueue,
                           Object lock, Counter successfulCount) {
        super(exceptionOperationFilePath);
        this.keyQueue = keyQueue;
        this.valueQueue = valueQueue;
        this.lock = lock;
        this.successfulCount = successfulCount;
    }


    /**
     * Each worker puts one STOP_REDIS_ENTRY when it takes a pill or quits before it, so a consumer
     * must see one stop entry per worker before it finishes.
     */
    private void reportFinished(String threadName) throws InterruptedException {
        valueQueue.put(RedisEntry.STOP_REDIS_ENTRY);
        LOGGER.info("[CONCURRENT-GET] - Report done(" + threadName + ").");
    }

    /**
     * Fills the entry in place: the map returned by hmget for the key becomes the entry's value,
     * so the same RedisEntry object held by the job is what run later forwards. Default-db jobs
     * use NoSelectRedisXCacheOperator, others RedisXCacheOperator.
     */
    private void fill(RedisJob rj) throws XCacheException {

        int db = rj.getDb();
        RedisEntry re = rj.getRedisEntry();
        String key = re.getKey();
        XCacheOperator cacheOperator = null;
        if (db == CacheConstants.DEFALUT_REDIS_DB) {
            cacheOperator = NoSelectRedisXCacheOperator.getInstance();
        } else {
            cacheOperator = RedisXCacheOperator.getInstance();
        }
        Map<String, String> result = cacheOperator.hmget(db, key);
        re.setValue(result);

    }

    @Override
    public void run() {
        String threadName = Thread.currentThread().getName();
        String errorFile = null;
        // Per-thread error file name, built the same way as in ConcurrentDelSet.
        if (Strings.isNullOrEmpty(exceptionOperationFilePath)) {
            errorFile = "exception." + threadName;
        } else {
            errorFile = exceptionOperationFilePath + ".exception." + threadName;
        }
        PrintWriter pw = null;
        RedisJob job = null;
        RedisEntry re = null;
        try {
            while (true) {
                job = keyQueue.take();
                if (job == null) {
                    continue;
                }
                if (RedisJob.POISON_PILL.equals(job)) {
                    reportFinished(threadName);
                    break;
                }
                try {
                    fill(job);
                    // Counted before the entry is forwarded, so if the put is interrupted the
                    // count already includes an entry that never reached the consumer.
                    synchronized (lock) {
                        successfulCount.inc();
                    }
                    re = job.getRedisEntry();
                    valueQueue.put(re);
                } catch (XCacheException e) {
                    // A failed key is not forwarded, so the consumer sees fewer entries than jobs;
                    // the failure is kept only in the log and the error file.
                    LOGGER.error("[CONCURRENT-GET] - Redis operation failed - " + job, e);
                    if (pw == null) {
                        pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(errorFile))));
                    }
                    recordEexception(pw, job);
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // A worker that quits before its pill still reports, so the consumer is not left
            // waiting.
            try {
                // job equals the pill only when the loop ended by taking it, and then the stop
                // entry was already put; a null job means the worker failed before its first take.
                if (!RedisJob.POISON_PILL.equals(job)) {
                    reportFinished(threadName);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Thread.currentThread().interrupt();
            IOUtils.closeStream(pw);
        }

    }
}
