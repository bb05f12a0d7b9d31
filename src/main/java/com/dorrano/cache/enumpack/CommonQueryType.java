/*
 * Three query variants; no behavior is attached to them here.
 */
package com.dorrano.cache.enumpack;

public enum CommonQueryType {
    NORMAL,
    TOTAL,//sum的总量
    NATURAL//自然性查询留存
}
