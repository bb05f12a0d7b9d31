/*
 * Unit tests for how XCacheUtils turns four-number arrays into #-joined strings and back,
 * including null and short inputs, and for the ids of its two preset cache infos.
 */
package com.dorrano.cache.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The count#sum#userNum#rate value format and the cache infos of xcacheinfo.json.
 */
public class XCacheUtilsTest {

    @Test
    public void valuesRoundTrip() {
        Number[] value = {3L, 10L, 2L, 0.5};
        assertEquals("3#10#2#0.5", XCacheUtils.array2String(value));
        assertArrayEquals(value, XCacheUtils.string2Array("3#10#2#0.5"));
    }

    @Test
    public void missingPartsOfAValue() {
        // A null userNum is written as an empty part, while a null rate comes out as 1.0.
        assertEquals("3#10##1.0", XCacheUtils.array2String(new Number[]{3L, 10L, null, null}));
        // An array shorter than four is expected to produce the fixed string ###1.
        assertEquals("###1", XCacheUtils.array2String(new Number[]{3L, 10L}));
        assertNull(XCacheUtils.string2Array("###1"));
        // Fewer than four parts yields null, not a padded array.
        assertNull(XCacheUtils.string2Array("3#10"));
        // Empty parts parse to null elements, so the length stays four.
        assertArrayEquals(new Number[]{3L, 10L, null, null}, XCacheUtils.string2Array("3#10##"));
    }

    @Test
    public void cacheInfosComeFromXCacheInfoJson() {
        assertEquals("RESULT-QUERY", XCacheUtils.getQueryResultXCacheInfo().getId());
        assertEquals("UI-CHECK", XCacheUtils.getUICheckXCacheInfo().getId());
    }
}
