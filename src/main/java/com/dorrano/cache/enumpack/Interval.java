/*
 * Time buckets from five minutes up to month, plus PERIOD.
 */
package com.dorrano.cache.enumpack;

public enum Interval {
    DAY, WEEK, MONTH, HOUR, MIN5, PERIOD
}
