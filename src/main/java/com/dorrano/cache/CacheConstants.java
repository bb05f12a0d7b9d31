/*
 * Shared constants for the cache layer: a default Redis database index, marker strings, a Gson
 * instance, expiry durations in seconds, two fixed expiry times and a key separator character.
 */
package com.dorrano.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CacheConstants {

    public static final int DEFALUT_REDIS_DB = 0;

    public static final String POISON_PILL_STRING = "POISON_PILL";

    public static final Gson DEFAULT_GSON_PLAIN = new GsonBuilder()
            .serializeNulls()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    public static final int STEP_PLACEHOLDER = -1;

    public static final String TIMESTAMP = "TIMESTAMP";

    public static final String NULL = "NULL";

    public static final int CACHE_DURATION_10SECONDS = 10;

    public static final int CACHE_DURATION_30SECONDS = 30;

    /**
     * Cache duration is 5 minutes
     */
    public static final int CACHE_DURATION_5MIN = 300;

    public static final int CACHE_DURATION_15SEC = 15;

    public static final int CACHE_DURATION_10MIN = 600;

    public static final int CACHE_DURATION_30MIN = 1800;

    public static final int CACHE_DURATION_1HOUR = 3600;

    public static final int CACHE_DURATION_2HOUR = 7200;

    public static final int CACHE_DURATION_4HOUR = 14400;

    public static final int CACHE_DURATION_5HOUR = 18000;

    /**
     * 365 days expressed in seconds (365 × 86400).
     */
    public static final int CACHE_DURATION_ETERNAL = 31536000;

    public static final long CACHE_FIXED_TIME_VERY_LONG = 1577808000L;

    public static final long CACHE_FIXED_TIME_MOST_LONG = 1735660800L;

    /**
     * The character with code 1, not a printable one.
     */
    public static final char CACHE_SEPERATOR = 0x01;

}
