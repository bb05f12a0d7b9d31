/*
 * Two grouping sources, user properties or events; no behavior here.
 */
package com.dorrano.cache.enumpack;

public enum GroupByType {
    USER_PROPERTIES, EVENT
}
