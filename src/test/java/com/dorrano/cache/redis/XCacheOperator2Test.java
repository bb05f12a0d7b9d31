/*
 * Exercises RedisXCacheOperator2 against live Redis: calls without a db index read and write db 0,
 * calls with one use that db, and the checks cover each put overload, reads, key listing,
 * existence, deletes, the placeholder and interrupt values, and rejected arguments. Each test
 * clears every m2-test key out of dbs 0 and 3 afterwards.
 */
package com.dorrano.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrano.cache.MappedXCache;
import com.dorrano.cache.XCacheOperator2;
import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * RedisXCacheOperator2: db 0 through the pool that never selects, db 3 through the other.
 */
public class XCacheOperator2Test {

    private final XCacheOperator2 op = RedisXCacheOperator2.getInstance();

    @After
    public void cleanUp() throws Exception {
        // Dbs 0 and 3 are the only ones these tests write to, so clearing both leaves no test keys
        // behind.
        for (int db : new int[]{0, 3}) {
            Collection<String> keys = op.keys(db, "m2-test:*");
            op.delete(db, keys.toArray(new String[0]));
        }
    }

    private static Map<String, String> fields(String field, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(field, value);
        return map;
    }

    private static Map<String, Map<String, String>> batch(String key, Map<String, String> value) {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        map.put(key, value);
        return map;
    }

    @Test
    public void mappedCachesInDbZero() throws Exception {
        // Four put forms in db 0: one entry, a key with map and timestamp, a key-to-map batch
        // sharing one timestamp, and a collection of entries.
        op.putMappedCache(new MappedXCache("m2-test:a", fields("f", "1"), 10L));
        op.putMappedCache("m2-test:b", fields("g", "2"), 20L);
        op.putMappedCache(batch("m2-test:c", fields("h", "3")), 30L);
        op.putMappedCache(Arrays.asList(new MappedXCache("m2-test:d", fields("i", "4"), 40L)));

        MappedXCache a = op.getMappedCache("m2-test:a");
        assertEquals(Collections.singletonMap("f", "1"), a.getValue());
        assertEquals(10L, a.getTimestamp());
        // Key c came from the batch put, so it carries the batch's timestamp 30.
        assertEquals(30L, op.getMappedCache("m2-test:c").getTimestamp());
        assertEquals(new HashSet<String>(Arrays.asList("m2-test:a", "m2-test:b", "m2-test:c", "m2-test:d")),
                op.keys("m2-test:*"));
        assertTrue(op.exists("m2-test:d"));
        // d lives in db 0 only, so the db 3 check finds nothing.
        assertFalse(op.exists(3, "m2-test:d"));

        op.delete("m2-test:a");
        op.delete("m2-test:b", "m2-test:c");
        // A deleted key reads back as null, not as an empty entry.
        assertNull(op.getMappedCache("m2-test:a"));
        assertEquals(Collections.singleton("m2-test:d"), op.keys("m2-test:*"));

        // The collection form keeps each entry's own timestamp, 5 and 9, unlike the batch map with
        // its single one.
        op.putMappedCache(Arrays.asList(new MappedXCache("m2-test:e", fields("j", "5"), 5L),
                new MappedXCache("m2-test:f", fields("k", "6"), 9L)));
        assertEquals(5L, op.getMappedCache("m2-test:e").getTimestamp());
        assertEquals(9L, op.getMappedCache("m2-test:f").getTimestamp());
    }

    @Test
    public void mappedCachesInAnotherDb() throws Exception {
        op.putMappedCache(3, new MappedXCache("m2-test:a", fields("f", "1"), 10L));
        op.putMappedCache(3, "m2-test:b", fields("g", "2"), 20L);
        op.putMappedCache(3, batch("m2-test:c", fields("h", "3")), 30L);
        op.putMappedCache(3, Arrays.asList(new MappedXCache("m2-test:d", fields("i", "4"), 40L)));

        assertEquals(Collections.singletonMap("i", "4"), op.getMappedCache(3, "m2-test:d").getValue());
        assertEquals(20L, op.getMappedCache(3, "m2-test:b").getTimestamp());
        // b was written to db 3, so the default db 0 read finds nothing.
        assertNull(op.getMappedCache("m2-test:b"));
        assertEquals(4, op.keys(3, "m2-test:*").size());
        assertTrue(op.exists(3, "m2-test:a"));

        op.delete(3, "m2-test:a");
        op.delete(3, "m2-test:b", "m2-test:c", "m2-test:d");
        assertTrue(op.keys(3, "m2-test:*").isEmpty());
    }

    @Test
    public void placeholdersOfAMappedCache() throws Exception {
        // A map whose only pair is NULL to NULL reads back as an empty value with its timestamp
        // kept.
        op.putMappedCache("m2-test:empty", fields("NULL", "NULL"), 7L);
        MappedXCache empty = op.getMappedCache("m2-test:empty");
        assertTrue(empty.getValue().isEmpty());
        assertEquals(7L, empty.getTimestamp());

        // An ADHOC_QUERY_EXCEPTION pair makes the read throw InterruptQueryException instead of
        // returning an entry.
        op.putMappedCache("m2-test:stop", fields("ADHOC_QUERY_EXCEPTION", "ADHOC_QUERY_EXCEPTION"), 7L);
        try {
            op.getMappedCache("m2-test:stop");
            fail("interrupt marker ignored");
        } catch (InterruptQueryException expected) {
        }
    }

    @Test
    public void badArgumentsAndRedisFailuresThrow() throws Exception {
        try {
            op.getMappedCache(3, "");
            fail("empty key");
        } catch (XCacheException expected) {
        }
        try {
            op.exists(-1, "m2-test:a");
            fail("negative db");
        } catch (XCacheException expected) {
        }
        try {
            op.putMappedCache(Collections.<MappedXCache>emptyList());
            fail("empty collection");
        } catch (XCacheException expected) {
        }
        try {
            // Db 99 is an index Redis refuses; the test expects that refusal as XCacheException,
            // not a raw Redis error.
            op.keys(99, "m2-test:*");
            fail("a db index Redis refuses");
        } catch (XCacheException expected) {
        }
        // With the thread's interrupt flag set, a listing is expected to fail rather than return a
        // partial key set.
        Thread.currentThread().interrupt();
        try {
            op.keys(3, "m2-test:*");
            fail("keys of an interrupted listing returned as the whole set");
        } catch (XCacheException expected) {
        } finally {
            // Clears the interrupt flag so it cannot leak into later tests on this thread.
            Thread.interrupted();
        }
    }
}
