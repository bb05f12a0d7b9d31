/*
 * Describes where and how long a cache entry lives: a Redis database index, a duration, and
 * whether that duration is a fixed expiry time or a number of seconds. The static presets pair
 * database indexes with durations from CacheConstants. FIXED presets use
 * CACHE_FIXED_TIME_VERY_LONG or CACHE_FIXED_TIME_MOST_LONG, and DYNAMIC presets use second counts.
 * All four instance fields carry @Expose, so the Gson from CacheConstants writes them, nulls
 * included. The presets are shared mutable objects with public setters, so changing one changes it
 * for every user.
 */
package com.dorrano.cache;

import static com.dorrano.cache.CacheConstants.CACHE_DURATION_10MIN;
import static com.dorrano.cache.CacheConstants.CACHE_DURATION_15SEC;
import static com.dorrano.cache.CacheConstants.CACHE_DURATION_1HOUR;
import static com.dorrano.cache.CacheConstants.CACHE_DURATION_2HOUR;
import static com.dorrano.cache.CacheConstants.CACHE_DURATION_5HOUR;
import static com.dorrano.cache.CacheConstants.CACHE_DURATION_5MIN;
import static com.dorrano.cache.CacheConstants.CACHE_FIXED_TIME_MOST_LONG;
import static com.dorrano.cache.CacheConstants.CACHE_FIXED_TIME_VERY_LONG;

import com.google.gson.annotations.Expose;
import com.dorrano.cache.enumpack.CacheExpireType;

public class XCacheInfo{

    /**
     * QUEUE_CACHE_NORMAL and QUEUE_CACHE_ERROR share database 3 with the INCREMENTAL and
     * MAP_REDUCE presets and differ only in expiry: a fixed time versus 15 seconds.
     */
    public static final XCacheInfo QUEUE_CACHE_NORMAL = new XCacheInfo(3, CACHE_FIXED_TIME_VERY_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo QUEUE_CACHE_ERROR = new XCacheInfo(3, CACHE_DURATION_15SEC, CacheExpireType.DYNAMIC);

    /**
     * Each CACHE_INFO_n uses database n with the most distant fixed expiry time; there is no
     * CACHE_INFO_1, 2 or 3.
     */
    public static final XCacheInfo CACHE_INFO_0 = new XCacheInfo(0, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_4 = new XCacheInfo(4, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_5 = new XCacheInfo(5, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_6 = new XCacheInfo(6, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_7 = new XCacheInfo(7, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_8 = new XCacheInfo(8, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_9 = new XCacheInfo(9, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_10 = new XCacheInfo(10, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_11 = new XCacheInfo(11, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_12 = new XCacheInfo(12, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_13 = new XCacheInfo(13, CACHE_FIXED_TIME_MOST_LONG,CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_14 = new XCacheInfo(14, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_15 = new XCacheInfo(15, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo CACHE_INFO_16 = new XCacheInfo(16, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    /**
     * Every VOLATILE preset also uses database 2, and FOREX_INFO shares database 4 with
     * CACHE_INFO_4, so keys stored under these must not collide.
     */
    public static final XCacheInfo USER_INFO_CHECK = new XCacheInfo(2, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo FOREX_INFO= new XCacheInfo(4, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    /**
     * Same database, duration and type as VOLATILE_NORMAL_TRANSIENT.
     */
    @Deprecated
    public static final XCacheInfo VOLATILE_NORMAL = new XCacheInfo(2, CACHE_DURATION_5MIN, CacheExpireType.DYNAMIC);

    public static final XCacheInfo VOLATILE_NORMAL_TRANSIENT = new XCacheInfo(2, CACHE_DURATION_5MIN, CacheExpireType.DYNAMIC);

    /**
     * 600 × 10 = 6000 seconds, that is 100 minutes.
     */
    public static final XCacheInfo VOLATILE_NORMAL_TOLERABLE_TRANSIENT = new XCacheInfo(2, CACHE_DURATION_10MIN * 10, CacheExpireType.DYNAMIC);

    public static final XCacheInfo VOLATILE_NORMAL_ONE_HOUR = new XCacheInfo(2, CACHE_DURATION_1HOUR, CacheExpireType.DYNAMIC);

    public static final XCacheInfo VOLATILE_NORMAL_MIDDLE_TIME = new XCacheInfo(2, CACHE_DURATION_2HOUR, CacheExpireType.DYNAMIC);

    public static final XCacheInfo VOLATILE_NORMAL_LONG_TIME = new XCacheInfo(2, CACHE_DURATION_5HOUR ,CacheExpireType.DYNAMIC);

    public static final XCacheInfo VOLATILE_ERROR = new XCacheInfo(2, CACHE_DURATION_15SEC, CacheExpireType.DYNAMIC);

    public static final XCacheInfo INCREMENTAL_NORMAL = new XCacheInfo(3, CACHE_FIXED_TIME_VERY_LONG, CacheExpireType.FIXED);

    /**
     * The DEBUG variants keep the same expiry but move to database 10, which CACHE_INFO_10 also
     * uses.
     */
    public static final XCacheInfo INCREMENTAL_NORMAL_DEBUG = new XCacheInfo(10, CACHE_FIXED_TIME_VERY_LONG, CacheExpireType.FIXED);

    /**
     * Differs from INCREMENTAL_NORMAL only in using the later of the two fixed expiry times.
     */
    public static final XCacheInfo MAP_REDUCE_NORMAL = new XCacheInfo(3, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    public static final XCacheInfo MAP_REDUCE_NORMAL_DEBUG = new XCacheInfo(10, CACHE_FIXED_TIME_MOST_LONG, CacheExpireType.FIXED);

    /**
     * Same database as INCREMENTAL_NORMAL, but expires 15 seconds after being written instead of
     * at a fixed time.
     */
    public static final XCacheInfo INCREMENTAL_ERROR = new XCacheInfo(3, CACHE_DURATION_15SEC, CacheExpireType.DYNAMIC);

    /**
     * ID of XCacheInfo.
     */
    @Expose
    private String id;

    /**
     * DB index using.
     */
    @Expose
    private int dbCount;

    /**
     * The length of the version be cached, if it is fixed, this param
     * represents the timestamp time; if dynamic, represents the seconds.
     */
    @Expose
    private Number duration;

    /**
     * The property of cache type, fixed or dynamic (expiration after some
     * seconds).
     *
     * @see CacheExpireType
     */
    @Expose
    private CacheExpireType expireType;

    /**
     * Lets Gson and setter-based code build an instance; every field starts null or 0.
     */
    public XCacheInfo() {
    }

    /**
     * id is not set here, so every preset has a null id.
     */
    public XCacheInfo(int dbCount, Number duration, CacheExpireType expireType) {
        this.dbCount = dbCount;
        this.duration = duration;
        this.expireType = expireType;
    }

    public int getDbCount() {
        return dbCount;
    }

    public void setDbCount(int dbCount) {
        this.dbCount = dbCount;
    }

    public Number getDuration() {
        return duration;
    }

    public void setDuration(Number duration) {
        this.duration = duration;
    }

    public CacheExpireType getExpireType() {
        return expireType;
    }

    public void setExpireType(CacheExpireType expireType) {
        this.expireType = expireType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * id prints as null for any instance built by the three-argument constructor unless setId was
     * called.
     */
    @Override
    public String toString() {
        return "XCacheInfo[" + id + "].DB." + dbCount + ".DURATION." + duration
                + ".EXPIRE-TYPE." + expireType;
    }

}
