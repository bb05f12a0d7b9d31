/*
 * Job operations; STOP_SIGNAL backs the pill, ConcurrentDelSet handles DEL and PUT.
 */
package com.dorrano.cache.enumpack;

public enum RedisCommand {
    STOP_SIGNAL, DEL, GET, PUT, KEYS
}
