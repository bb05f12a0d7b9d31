/*
 * Loads cache definitions once from the xcacheinfo.json classpath resource into a shared map keyed
 * by id. It also converts cache values between Number[] and the '#'-joined strings that TestCache
 * stores in Redis. array2String writes count, sum, user number and sampling rate as four
 * '#'-separated parts, and string2Array reads the same layout back.
 */
package com.dorrano.cache.utils;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorrano.cache.XCacheInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class XCacheUtils {
  private static final Logger LOGGER = Logger.getLogger(XCacheUtils.class);



  /**
   * Cache info loaded.
   */
  public static final Map<String, XCacheInfo> CACHE_INFO_MAP = new HashMap<String, XCacheInfo>();

  /*
   * Load all cache info, one JSON object per line.
   */
  static {

    // Runs once at class initialization; each line must be a whole JSON object, and only fields
    // marked with Expose are read.
    LOGGER.info("[XCACHE-UTILS] - Load cache-info.");
    InputStream is =
        XCacheUtils.class.getClassLoader().getResourceAsStream("xcacheinfo.json");
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line = null;
    Gson gson =
        new GsonBuilder()
        .serializeNulls()
        .excludeFieldsWithoutExposeAnnotation()
        .create();
    XCacheInfo xCacheInfo = null;
    try {

      while ((line = br.readLine()) != null) {
        xCacheInfo = gson.fromJson(line, XCacheInfo.class);
        // A line Gson maps to null is logged and skipped.
        if (xCacheInfo == null) {
          LOGGER.warn("[XCACHE-UTILS] - Load single cache-info failed.");
          continue;
        }
        // A repeated id replaces the earlier entry.
        CACHE_INFO_MAP.put(xCacheInfo.getId(), xCacheInfo);
      }
      
    } catch (IOException e) {
      // A read error stops loading; entries already read stay in the map.
      LOGGER.error("[XCACHE-UTILS] - Load cache-info failed.");
    } finally {
      if (br != null) {
        try {
          br.close();
          
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }

  public static String array2String(Number[] obj) {
    // Null or wrong-length input becomes "###1", which string2Array turns back into null because
    // its first three parts are empty.
    if (obj == null || obj.length != 4) {
      return "###1";
    }

    StringBuilder sb = new StringBuilder();
    Long count = obj[0] == null ? null : obj[0].longValue();
    Long sum = obj[1] == null ? null : obj[1].longValue();
    Long userNum = obj[2] == null ? null : obj[2].longValue();
    // A null rate is written as 1.0, so {5, 10, null, null} becomes "5#10##1.0".
    double samplingRate = obj[3] == null ? 1.0 : obj[3].doubleValue();

    if (count != null) {
      sb.append(count);
    }
    sb.append('#');

    if (sum != null) {
      sb.append(sum);
    }
    sb.append('#');

    if (userNum != null) {
      sb.append(userNum);
    }
    sb.append('#');
    
    sb.append(samplingRate);

    return sb.toString();
  }

  public static Number[] string2Array(String s) {
    if (Strings.isNullOrEmpty(s)) {
      return null;
    }
    int from = 0;
    int to = 0;
    to = s.indexOf('#', from);


    // Fewer than three '#' characters leaves the layout unreadable, so null is returned.
    if (to < 0) {
      return null;
    }
    String ss = s.substring(from, to);
    Long count = Strings.isNullOrEmpty(ss) ? null : Long.valueOf(ss);

    from = to + 1;
    to = s.indexOf('#', from);
    if (to < 0) {
      return null;
    }
    ss = s.substring(from, to);
    Long sum = Strings.isNullOrEmpty(ss) ? null : Long.valueOf(ss);

    from = to + 1;
    to = s.indexOf('#', from);
    if (to < 0) {
      return null;
    }
    ss = s.substring(from, to);
    Long userNum = Strings.isNullOrEmpty(ss) ? null : Long.valueOf(ss);

    from = to + 1;
    // Everything after the third '#' is taken as the rate.
    ss = s.substring(from, s.length());
    // An empty rate part gives a null rate.
    Double samplingRate = Strings.isNullOrEmpty(ss) ? null : Double.valueOf(ss);

    // A value with none of the three counts is treated as absent.
    if (count == null && sum == null && userNum == null) {
      return null;
    }

    return new Number[] {count, sum, userNum, samplingRate};
  }

  /**
   * Calculate query and get XCacheInfo.
   *
   * @return
   */
  public static XCacheInfo getQueryResultXCacheInfo() {
    return CACHE_INFO_MAP.get("RESULT-QUERY");
  }

  /**
   * UI Check XCacheInfo.
   *
   * @return
   */
  public static XCacheInfo getUICheckXCacheInfo() {
    return CACHE_INFO_MAP.get("UI-CHECK");
  }

  public static void main(String[] args) {
    // Prints [null, 23, 1, 1.0]: the empty first part gives a null count.
    System.out.println(Arrays.toString(string2Array("#23#1#1")));
  }
}
