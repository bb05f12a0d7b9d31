/*
 * Two kinds of cache data: normal values and error placeholders.
 */
package com.dorrano.cache.enumpack;

public enum CacheType {
    NORMAL_CACHE,//正常缓存数据
    ERROR_PLACEHOLDER//异常情况占位数据
}
