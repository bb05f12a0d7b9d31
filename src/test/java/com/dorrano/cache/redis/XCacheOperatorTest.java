/*
 * Checks two numeric cache operators on the two Redis shards: RedisXCacheOperator, which stores
 * under the db of the cache info, and NoSelectRedisXCacheOperator, which the assertions show keeps
 * to db 0. Tests cover number-array round trips, the interrupt marker, empty and null values, raw
 * hashes with their placeholder and timestamp fields, and listing and deleting by pattern; every
 * xcache-test key is deleted from dbs 3 and 0 after each test.
 */
package com.dorrano.cache.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrano.cache.RedisShardedPoolResourceManager;
import com.dorrano.cache.XCache;
import com.dorrano.cache.XCacheInfo;
import com.dorrano.cache.XCacheOperator;
import com.dorrano.cache.exception.InterruptQueryException;
import com.dorrano.cache.exception.XCacheException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.ShardedJedis;

/**
 * RedisXCacheOperator (db 3 of the selecting pool) and NoSelectRedisXCacheOperator (db 0) on the
 * two Redis shards.
 */
public class XCacheOperatorTest {

    /**
     * The checks below treat QUEUE_CACHE_NORMAL as db 3, since getCache with it and with 3 find
     * the same entry.
     */
    private static final XCacheInfo DB3 = XCacheInfo.QUEUE_CACHE_NORMAL;
    private static final XCacheInfo DB0 = XCacheInfo.CACHE_INFO_0;
    private static final String KEY = "xcache-test:key";

    private final XCacheOperator select = RedisXCacheOperator.getInstance();
    private final XCacheOperator noSelect = NoSelectRedisXCacheOperator.getInstance();

    @After
    public void cleanUp() throws Exception {
        select.deleteKeys("xcache-test:*", DB3);
        noSelect.deleteKeys("xcache-test:*", DB0);
    }

    private static Map<String, Number[]> numbers() {
        Map<String, Number[]> value = new HashMap<String, Number[]>();
        value.put("a", new Number[]{3L, 10L, 2L, 0.5});
        value.put("b", new Number[]{1L, null, null, null});
        return value;
    }

    private static void assertNumbers(XCache cache, long timestamp) {
        assertEquals(timestamp, cache.getTimestamp());
        assertEquals(2, cache.getValue().size());
        assertArrayEquals(new Number[]{3L, 10L, 2L, 0.5}, cache.getValue().get("a"));
        // b comes back with its null fourth slot as 1.0 while its null middle slots stay null.
        assertArrayEquals(new Number[]{1L, null, null, 1.0}, cache.getValue().get("b"));
    }

    @Test
    public void numericCacheIsStoredInTheDbOfItsCacheInfo() throws Exception {
        select.putCache(new XCache(KEY, numbers(), 1234L, DB3));

        assertNumbers(select.getCache(KEY, DB3), 1234L);
        assertNumbers(select.getCache(KEY, 3), 1234L);
        assertTrue(select.exists(KEY, DB3));
        assertFalse(select.exists(KEY, DB0));
        // Db 4 holds nothing under KEY, so the read yields null rather than an empty entry.
        assertNull(select.getCache(KEY, 4));
    }

    @Test
    public void noSelectCacheAndItsInterruptMarker() throws Exception {
        // Given DB3's info, noSelect still stores in db 0: it reads back from DB0 and select finds
        // nothing in db 3.
        noSelect.putCache(new XCache(KEY, numbers(), 99L, DB3));
        assertNumbers(noSelect.getCache(KEY, DB0), 99L);
        assertNumbers(noSelect.getCache(KEY, 0), 99L);
        assertFalse(select.exists(KEY, DB3));

        // The marker outranks the data already under KEY, and also marks a key with no data.
        noSelect.putExceptionCache(new HashSet<String>(Arrays.asList(KEY, KEY + "2")));
        for (String key : Arrays.asList(KEY, KEY + "2")) {
            try {
                noSelect.getCache(key, DB0);
                fail("interrupt marker ignored - " + key);
            } catch (InterruptQueryException expected) {
            }
        }

        // RedisXCacheOperator hands its keys on to the same marker in db 0.
        select.putCache(new XCache(KEY + "3", numbers(), 7L, DB0));
        select.putExceptionCache(Collections.singleton(KEY + "3"));
        try {
            select.getCache(KEY + "3", DB0);
            fail("interrupt marker ignored - " + KEY + "3");
        } catch (InterruptQueryException expected) {
        }
    }

    @Test
    public void emptyValueReadsAsEmptyMapMissingKeyAsNull() throws Exception {
        // An empty map is stored and read back as an empty value, keeping its timestamp 5.
        select.putCache(new XCache(KEY, new HashMap<String, Number[]>(), 5L, DB3));
        XCache cache = select.getCache(KEY, DB3);
        assertTrue(cache.getValue().isEmpty());
        assertEquals(5L, cache.getTimestamp());

        // A null value leaves nothing readable, so getCache returns null as for a missing key.
        select.putCache(new XCache(KEY + "null", null, 5L, DB3));
        assertNull(select.getCache(KEY + "null", DB3));
    }

    @Test
    public void rawHashesByDb() throws Exception {
        Object[][] cases = {{select, 3}, {noSelect, 0}};
        for (Object[] c : cases) {
            XCacheOperator op = (XCacheOperator) c[0];
            int db = (Integer) c[1];
            Map<String, String> value = new HashMap<String, String>();
            value.put("f", "v");
            // putMap with a timestamp returns 0 and adds a TIMESTAMP field holding 77 as a decimal
            // string beside the data.
            assertEquals(0L, op.putMap(KEY, value, db, 77L));
            Map<String, String> stored = op.hmget(db, KEY);
            assertEquals("v", stored.get("f"));
            assertEquals("77", stored.get("TIMESTAMP"));

            // An empty map returns 1 and is stored as the single NULL to NULL pair; this overload
            // adds no TIMESTAMP field.
            assertEquals(1L, op.putMap(KEY, new HashMap<String, String>(), db));
            assertEquals(Collections.singletonMap("NULL", "NULL"), op.hmget(db, KEY));

            op.delete(db, KEY);
            assertTrue(op.hmget(db, KEY).isEmpty());
        }
    }

    @Test
    public void keysByPatternAcrossBothShards() throws Exception {
        // Twenty keys, spread by the shard hashing, so the count of 20 below has to cover every
        // shard.
        for (int i = 0; i < 20; i++) {
            select.putMap("xcache-test:k" + i, new HashMap<String, String>(), 3);
        }
        // Plain string keys go in through the sharded pool directly; select 3 comes first so they
        // land in the same db as the hashes, and the connection is returned after.
        ShardedJedis shardedJedis = RedisShardedPoolResourceManager.getInstance().getCache();
        RedisShardedPoolResourceManager.getInstance().select(shardedJedis, 3);
        shardedJedis.set("xcache-test:s1", "x");
        shardedJedis.set("xcache-test:s2", "y");
        RedisShardedPoolResourceManager.getInstance().returnResource(shardedJedis);

        assertEquals(20, select.listKeys("xcache-test:k*", DB3).size());
        assertTrue(select.listKeys("xcache-test:k*", DB0).isEmpty());
        // getStrings gathers the values of matching keys as a set; no match and an empty pattern
        // both give null rather than an empty set or an error.
        assertEquals(new HashSet<String>(Arrays.asList("x", "y")), select.getStrings("xcache-test:s*", DB3));
        assertNull(select.getStrings("xcache-test:none*", DB3));
        assertNull(select.getStrings("", DB3));

        // deleteKey returns how many keys it removed, 1 and then 0 once gone; deleteKeys counts
        // the 19 remaining k keys the same way.
        assertEquals(1, select.deleteKey("xcache-test:k0", DB3));
        assertEquals(0, select.deleteKey("xcache-test:k0", DB3));
        assertEquals(19, select.deleteKeys("xcache-test:k*", DB3));
        assertEquals(0, select.deleteKeys("xcache-test:k*", DB3));

        noSelect.putMap(KEY, new HashMap<String, String>(), 0);
        assertEquals(1, noSelect.deleteKey(KEY, DB0));
        assertEquals(0, noSelect.deleteKey(KEY, DB0));
    }

    @Test
    public void emptyPatternOrKeyIsRefused() {
        // Both operators reject an empty pattern and a null key with XCacheException, unlike
        // getStrings, which answered an empty pattern with null.
        for (XCacheOperator op : Arrays.asList(select, noSelect)) {
            try {
                op.listKeys("", DB3);
                fail("listKeys");
            } catch (XCacheException expected) {
            }
            try {
                op.deleteKey(null, DB3);
                fail("deleteKey");
            } catch (XCacheException expected) {
            }
            try {
                op.deleteKeys("", DB3);
                fail("deleteKeys");
            } catch (XCacheException expected) {
            }
        }
    }
}
