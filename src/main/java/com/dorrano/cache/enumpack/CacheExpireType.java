package com.dorrano.cache.enumpack;

/**
 * How long cached data lives: fixed or controlled dynamically.
 */
public enum CacheExpireType {
    FIXED,//固定时间过期
    DYNAMIC//动态控制过期
}
