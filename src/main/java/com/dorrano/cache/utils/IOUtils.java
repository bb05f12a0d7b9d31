package com.dorrano.cache.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
  /**
   * Closes the stream if there is one; a failure to close is printed, never thrown.
   */
  public static void closeStream(Closeable stream) {
    // Null is accepted so a finally block can close a stream that was never opened.
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
