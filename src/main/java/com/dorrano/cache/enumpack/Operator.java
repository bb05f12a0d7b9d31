/*
 * Eight comparison-style constants; this enum attaches no behavior to them.
 */
package com.dorrano.cache.enumpack;

public enum Operator {
    ALL, GT, LT, GE, LE, EQ, NE, BETWEEN//ALL代表一个占位符，恒等条件，没有意义)
}
