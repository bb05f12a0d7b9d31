/*
 * Reads pre-aggregated event counts and sums from MySQL and turns each row into an MCache. One
 * lazily created shared instance serves all callers. Each call borrows a connection from DBUtil,
 * runs one parameterised query and closes the connection in a finally block. Day-level reads pick
 * one of three queries, depending on whether the event is the "*" wildcard, an exact name or a
 * prefix; the five-minute read groups its rows by minute slot. SQL failures surface as
 * XCacheException.
 */
package com.dorrano.cache.mysql;

import com.dorrano.cache.MCache;
import com.dorrano.cache.MCacheOperator;
import com.dorrano.cache.exception.XCacheException;
import com.dorrano.cache.utils.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MysqlMCacheOperator implements MCacheOperator{

  private static final Logger LOGGER = Logger.getLogger(MysqlMCacheOperator.class);
  
  private static MCacheOperator INSTANCE;
  
  private MysqlMCacheOperator(){}
  
  /**
   * Synchronized so that concurrent first calls cannot create two instances; every later call
   * returns the same object.
   */
  public static synchronized MCacheOperator getInstance(){
    if(INSTANCE == null){
      INSTANCE = new MysqlMCacheOperator();
    }
    return INSTANCE;
  }
  
  @Override
  public List<MCache> getGroupByEvent(String projectId, long tpday1, long tpday2, String event, int step) throws XCacheException {
    // Passes exact=false, so a named event is matched as a prefix at the given step: "pay" also
    // returns rows for "payment". "*" still returns every event at that step.
    return getCacheDay(projectId, tpday1, tpday2, event, step, false);
  }

  @Override
  public List<MCache> getCacheDay(String projectId, long tpday1, long tpday2, String event, int step, boolean exact) throws XCacheException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    MCache mc = null;
    // Stays null only when an SQLException is thrown, and in that case the method throws instead
    // of returning.
    List<MCache> result = null;
    try{
      conn = DBUtil.getInstance().getConn();
      String sql = null;
      int idx = 1;
      // The wildcard check runs before the exact flag is read, so "*" selects every event at the
      // step whatever exact is.
      if("*".equals(event)){
        sql = "SELECT t.event AS event, t.tpday AS tpday, t.cnt AS cnt_result, t.sum AS sum_result FROM event_summa_day_sg AS t WHERE t.project_id = ? AND t.tpday >= ? AND t.tpday <= ? AND t.step = ?";
        pstmt = conn.prepareStatement(sql);
        // idx advances once per bind, so the binds must stay in the same order as the placeholders
        // in the SQL string.
        pstmt.setString(idx++, projectId);
        pstmt.setLong(idx++, tpday1);
        pstmt.setLong(idx++, tpday2);
        pstmt.setInt(idx++, step);
        LOGGER.info("[MYSQL-OPERATOR] - SQL - " + sql);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - projectId - " + projectId);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - tpday1 - " + tpday1);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - tpday2 - " + tpday2);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - step - " + step);
      }else if(exact){
        // The exact lookup matches the event name by equality and, unlike the other two branches,
        // puts no condition on step.
        sql = "SELECT t.event, t.tpday, t.cnt AS cnt_result, t.sum AS sum_result FROM event_summa_day_sg AS t WHERE t.project_id = ? AND t.tpday >= ? AND t.tpday <= ? AND t.event = ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(idx++, projectId);
        pstmt.setLong(idx++, tpday1);
        pstmt.setLong(idx++, tpday2);
        pstmt.setString(idx++, event);
        LOGGER.info("[MYSQL-OPERATOR] - SQL - " + sql);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - projectId - " + projectId);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - tpday1 - " + tpday1);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - tpday2 - " + tpday2);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - event - " + event);
      }else{
        // Appending % turns the name into a LIKE prefix pattern; the reassigned value is what gets
        // bound and logged.
        event = event + "%";
        sql = "SELECT t.event, t.tpday, t.cnt AS cnt_result, t.sum AS sum_result FROM event_summa_day_sg AS t WHERE t.project_id = ? AND t.tpday >= ? AND t.tpday <= ? AND t.step = ? AND t.event LIKE ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(idx++, projectId);
        pstmt.setLong(idx++, tpday1);
        pstmt.setLong(idx++, tpday2);
        pstmt.setInt(idx++, step);
        pstmt.setString(idx++, event);
        LOGGER.info("[MYSQL-OPERATOR] - SQL - " + sql);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - projectId - " + projectId);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - tpday1 - " + tpday1);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - tpday2 - " + tpday2);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - step - " + step);
        LOGGER.info("[MYSQL-OPERATOR] - PARAMS - event - " + event);
      }
      
      rs = pstmt.executeQuery();
      // A query with no matching rows yields an empty list, not null.
      result = new ArrayList<MCache>();
      while(rs.next()){
        // Columns are read by the aliases cnt_result and sum_result given in each SELECT, so
        // renaming an alias means changing these lookups too.
        mc = new MCache(projectId, rs.getLong("tpday"), rs.getString("event"), rs.getLong("cnt_result"), rs.getLong("sum_result"));
        result.add(mc);
      }
      rs.close();
      pstmt.close();
    }catch(SQLException e){
      throw new XCacheException(e);
    }finally{
      // Only the connection is closed here. A failure to close is printed and not rethrown, so it
      // never replaces the method's result or exception.
      if(conn != null){
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    
    return result;
  }

  /**
   * Returns the day's five-minute rows keyed by the tpmin slot, each slot holding the MCache
   * entries read for it; no rows give an empty map.
   */
  @Override
  public Map<Integer, List<MCache>> getCacheMin5(String projectId, long tpday, String event) throws XCacheException {
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    MCache mc = null;
    Map<Integer, List<MCache>> result = null;
    try{
      conn = DBUtil.getInstance().getConn();
      String sql = null;
      boolean queryNormalEvent = true;
      int idx = 1;
      if("*".equals(event)){
        // The wildcard form is limited to rows with step 0, while a named event is matched exactly
        // at any step.
        sql = "SELECT t.tpmin, t.event, t.cnt AS cnt_result, t.sum AS sum_result FROM event_summa_minute5_sg AS t WHERE t.project_id = ? AND t.tpday = ? AND t.step = 0";
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(idx++, projectId);
        pstmt.setLong(idx++, tpday);
        queryNormalEvent = false;
      }else{
        sql = "SELECT t.tpmin, t.event, t.cnt AS cnt_result, t.sum AS sum_result FROM event_summa_minute5_sg AS t WHERE t.project_id = ? AND t.tpday = ? AND t.event = ?";
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(idx++, projectId);
        pstmt.setLong(idx++, tpday);
        pstmt.setString(idx++, event);
      }
      LOGGER.info("[MYSQL-OPERATOR] - SQL - " + sql);
      LOGGER.info("[MYSQL-OPERATOR] - PARAMS - projectId - " + projectId);
      LOGGER.info("[MYSQL-OPERATOR] - PARAMS - tpday - " + tpday);
      LOGGER.info("[MYSQL-OPERATOR] - PARAMS - event - " + event);
      rs = pstmt.executeQuery();
      result = new HashMap<Integer, List<MCache>>();
      List<MCache> list = null;
      int tpmin = 0;
      while(rs.next()){
        // Every MCache gets the requested tpday, not a value read from the row.
        mc = new MCache(projectId, tpday, rs.getString("event"), rs.getLong("cnt_result"), rs.getLong("sum_result"));
        tpmin = rs.getInt("tpmin");
        // Rows with the same tpmin share one list, so for "*" a slot gathers one entry per event.
        // The capacities 1 and 10 are only sizing hints.
        list = result.get(tpmin);
        if(list == null){
          if(queryNormalEvent){
            list = new ArrayList<MCache>(1);
          }else{
            list = new ArrayList<MCache>(10);
          }
          result.put(tpmin, list);
        }
        list.add(mc);
      }
      rs.close();
      pstmt.close();
    }catch(SQLException e){
      throw new XCacheException(e);
    }finally{
      if(conn != null){
        try {
          conn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
    
    return result;
  }

}
