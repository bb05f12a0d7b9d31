package com.dorrano.cache.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrano.cache.RedisPoolManager;
import com.dorrano.cache.enumpack.RedisCommand;
import com.dorrano.cache.redis.NoSelectRedisXCacheOperator;
import com.dorrano.cache.redis.RedisXCacheOperator;
import com.dorrano.cache.utils.Counter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

/**
 * The bulk workers of package cli, each run on a thread of its own as a caller runs them.
 */
public class WorkersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        NoSelectRedisXCacheOperator.getInstance().delete(0, "cli-test:a");
        RedisXCacheOperator.getInstance().delete(3, "cli-test:b");
    }

    private static void runAll(Runnable... workers) throws InterruptedException {
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < workers.length; i++) {
            threads.add(new Thread(workers[i], "worker-" + i));
            threads.get(i).start();
        }
        for (Thread thread : threads) {
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
    }

    private static RedisJob job(RedisCommand command, int db, String key, String value) {
        return new RedisJob(command, db, new RedisEntry(key, value == null ? null : Collections.singletonMap("f", value)));
    }

    @Test
    public void delSetRunsJobsUntilThePillAndRecordsFailures() throws Exception {
        LinkedBlockingQueue<RedisJob> jobs = new LinkedBlockingQueue<RedisJob>(Arrays.asList(
                job(RedisCommand.PUT, 0, "cli-test:a", "1"),
                job(RedisCommand.PUT, 3, "cli-test:b", "2"),
                job(RedisCommand.PUT, 3, "cli-test:c", "3"),
                job(RedisCommand.DEL, 3, "cli-test:c", null),
                job(RedisCommand.PUT, 99, "cli-test:refused", "4"),
                RedisJob.POISON_PILL));
        CountDownLatch signal = new CountDownLatch(1);
        Counter count = new Counter(0);
        String path = new File(folder.getRoot(), "jobs").getPath();

        runAll(new ConcurrentDelSet(jobs, signal, new Object(), count, path));

        assertEquals(0, signal.getCount());
        assertEquals(Long.valueOf(4), count.get());
        assertEquals("1", NoSelectRedisXCacheOperator.getInstance().hmget(0, "cli-test:a").get("f"));
        assertEquals("2", RedisXCacheOperator.getInstance().hmget(3, "cli-test:b").get("f"));
        assertTrue(RedisXCacheOperator.getInstance().hmget(3, "cli-test:c").isEmpty());
        String failed = new String(Files.readAllBytes(new File(path + ".exception.worker-0").toPath()),
                StandardCharsets.UTF_8);
        assertEquals("PUT\u000199\u0001cli-test:refused\u0001{\"f\":\"4\"}\n", failed);
    }

    @Test
    public void hmGetFillsEntriesAndEndsWithOneStopPerWorker() throws Exception {
        NoSelectRedisXCacheOperator.getInstance().putMap("cli-test:a", Collections.singletonMap("f", "1"), 0);
        RedisXCacheOperator.getInstance().putMap("cli-test:b", Collections.singletonMap("f", "2"), 3);
        LinkedBlockingQueue<RedisJob> keys = new LinkedBlockingQueue<RedisJob>(Arrays.asList(
                job(RedisCommand.GET, 0, "cli-test:a", null), job(RedisCommand.GET, 3, "cli-test:b", null),
                RedisJob.POISON_PILL, RedisJob.POISON_PILL));
        LinkedBlockingQueue<RedisEntry> values = new LinkedBlockingQueue<RedisEntry>();
        Counter count = new Counter(0);
        Object lock = new Object();

        runAll(new ConcurrentHMGet(keys, values, lock, count), new ConcurrentHMGet(keys, values, lock, count));

        assertEquals(Long.valueOf(2), count.get());
        assertEquals(4, values.size());
        int stops = 0;
        for (RedisEntry entry : values) {
            if (entry == RedisEntry.STOP_REDIS_ENTRY) {
                stops++;
            } else {
                Map<String, String> value = entry.getValue();
                assertEquals(entry.getKey().equals("cli-test:a") ? "1" : "2", value.get("f"));
            }
        }
        assertEquals(2, stops);

        // A worker that quits on a failure it cannot write down still puts its stop entry.
        values.clear();
        keys.addAll(Arrays.asList(job(RedisCommand.GET, 99, "cli-test:a", null), RedisJob.POISON_PILL));
        runAll(new ConcurrentHMGet(new File(folder.getRoot(), "missing/jobs").getPath(), keys, values, lock, count));
        assertEquals(Collections.singletonList(RedisEntry.STOP_REDIS_ENTRY), new ArrayList<RedisEntry>(values));
    }

    @Test
    public void keysListsOneShardAndEndsWithOnePill() throws Exception {
        RedisPoolManager manager = RedisPoolManager.getInstance();
        Jedis jedis = manager.borrowJedis();
        try {
            manager.select(jedis, 0);
            jedis.set("cli-test:k1", "x");
            jedis.set("cli-test:k2", "y");
            LinkedBlockingQueue<String> found = new LinkedBlockingQueue<String>();

            runAll(new ConcurrentKeys(found, "cli-test:k*", jedis), new ConcurrentKeys(found, "cli-test:k*", null));

            assertEquals(new HashSet<String>(Arrays.asList("cli-test:k1", "cli-test:k2", "POISON_PILL")),
                    new HashSet<String>(found));
            assertEquals(2, Collections.frequency(found, "POISON_PILL"));
        } finally {
            jedis.del("cli-test:k1", "cli-test:k2");
            manager.returnJedis(jedis);
        }
    }
}
