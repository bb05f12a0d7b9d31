/*
 * Two query kinds, common or grouped; no behavior attached here.
 */
package com.dorrano.cache.enumpack;

public enum QueryType {
    COMMON, GROUP
}
