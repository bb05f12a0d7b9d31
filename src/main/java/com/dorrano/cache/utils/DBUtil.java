/*
 * Gives one shared instance that reads MySQL settings from the dm_service_mysql.properties
 * classpath resource at construction and hands out pooled JDBC connections. The DBCP data source
 * is built from those settings on the first getConn call, not in the constructor. A bad host or
 * password therefore surfaces only when a connection is first requested.
 */
package com.dorrano.cache.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

public final class DBUtil {
  /**
   * Created eagerly when the class is initialized, so the properties file is read at that moment.
   */
  private static final DBUtil db = new DBUtil();

  /**
   * 获取实例，无需担心每次会返回新对象，
   * 这里会返回同一个
   * 
   * @return
   */
  public static DBUtil getInstance() {
    return db;
  }

  /**
   * 真正的执行者，使用了常用的线程安全DBCP
   */
  volatile BasicDataSource ds = null;

  /**
   * 构造时加载配置
   */
  public DBUtil() {
    // Instance field initializers run before this body, so sysConf already exists when loadConfig
    // fills it.
    loadConfig();
  }

  /**
   * 系统配置，内建模式，因为该对象会在创建DBUtil时候生成一次
   * 并且在余下的次数中不再发生改变，因此选定该初始化机制
   */
  private final Conf sysConf = new Conf();

  /**
   * Defaults used when a key is absent; evictableIdleTime is in milliseconds, 1000 * 60 * 3 =
   * 180000, three minutes.
   */
  private static final class Conf {
    String user, password;

    String host = "localhost";

    int port = 3306;

    int maxActive = 50, initConn = 0, maxIdle = 1;

    long evictableIdleTime = 1000 * 60 * 3;

    String dbname = "";
  }

  // Load system config from properties
  private void loadConfig() {
    InputStream dbconf = getClass().getResourceAsStream("/dm_service_mysql.properties");
    BufferedReader reader = new BufferedReader(new InputStreamReader(dbconf));
    final Properties props = new Properties();
    try {
      // If reading fails the error is only printed and every setting falls back to its default
      // below.
      props.load(reader);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Required keys fall back to placeholder strings instead of failing, so a missing one shows up
    // later as a login or database error.
    sysConf.user = props.getProperty("user", "no_user_set");
    sysConf.password = props.getProperty("password", "no_password_set");
    sysConf.dbname = props.getProperty("dbname", "no_dbname_set");

    // optional system parameter
    if (props.containsKey("host")) {
      sysConf.host = props.getProperty("host", "localhost");
    }
    if (props.containsKey("port")) {
      // Non-numeric port or pool values throw NumberFormatException out of the constructor.
      sysConf.port = Integer.valueOf(props.getProperty("port", "3306"));
    }
    if (props.containsKey("max_active")) {
      sysConf.maxActive = Integer.valueOf(props.getProperty("max_active"));
    }
    if (props.containsKey("init_conn")) {
      sysConf.initConn = Integer.valueOf(props.getProperty("init_conn"));
    }
    if (props.containsKey("max_idle")) {
      sysConf.maxIdle = Integer.valueOf(props.getProperty("max_idle"));
    }
    if (props.containsKey("evictable_idle_time")) {
      sysConf.evictableIdleTime = Long.valueOf(props.getProperty("evictable_idle_time"));
    }
  }

  /**
   * The data source is built lazily on first use with double-checked locking; ds is set only once
   * it is fully set up.
   */
  public Connection getConn() throws SQLException {
    if (ds == null) {
      synchronized (this) {
        if (ds == null) {
          final String url =
              "jdbc:mysql://" + sysConf.host + ":" + sysConf.port + "/" + sysConf.dbname
                  + "?autoReconnect=true&useUnicode=true&characterEncoding=utf-8";
          BasicDataSource source = new BasicDataSource();
          source.setUrl(url);
          source.setDriverClassName("com.mysql.jdbc.Driver");
          source.setUsername(sysConf.user);
          source.setPassword(sysConf.password);
          source.setInitialSize(sysConf.initConn);
          source.setMaxIdle(sysConf.maxIdle);
          source.setMaxActive(sysConf.maxActive);
          source.setMinEvictableIdleTimeMillis(sysConf.evictableIdleTime);
          ds = source;
        }
      }
    }
    // Each call borrows from the pool; closing the returned connection gives it back.
    return ds.getConnection();
  }
}
