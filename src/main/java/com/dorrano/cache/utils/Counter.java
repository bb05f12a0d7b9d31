/*
 * Mutable long tally from a starting value; inc(long) ignores zero and negative amounts.
 */
package com.dorrano.cache.utils;

public class Counter {
  private long counter;

  public Counter(long counter) {
    this.counter = counter;
  }

  public void inc() {
    this.counter++;
  }

  public void inc(long count) {
    if (count > 0)
      this.counter += count;
  }

  public Long get() {
    return counter;
  }
}
