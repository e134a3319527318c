/*
 * Builds the test database objects from db.test keys, with the schema defaulting to PIER_TEST and
 * pool tuning read from the shared db.conpool keys. The constructor reads the schema, builds a
 * Tomcat JDBC pool, binds a procedure invoker to pool and schema, and then creates the code
 * resolver and phone helper. Those two run their preload procedures immediately. The order is
 * needed because makeDataSource reads schemaName, and the resolver and helper need the invoker.
 */
package com.brinerio.dao;

import com.brinerio.config.ConfigUtil;
import com.brinerio.dao.sp.ProcedureInvokerImpl;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;

public class TestDbAbstractFactory extends DbAbstractFactory {

  public TestDbAbstractFactory() {
    // makeDataSource appends this schema name to the pool URL, so pool and invoker agree.
    this.schemaName = ConfigUtil.getString("db.test.schema", "PIER_TEST");
    this.dataSource = makeDataSource();
    this.invoker = new ProcedureInvokerImpl(dataSource, schemaName);
    // Both preloads query the test schema now. Their errors are logged and not thrown, so the
    // factory still builds with empty lookups.
    this.resolver = new CodeResolver(invoker);//初始化后会调用预加载
    this.helper = new PhoneHelper(invoker);//初始化后会调用预加载
  }

  @Override
  protected DataSource makeDataSource() {

    org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();

    // These have no defaults, except the schema set by the constructor. A missing URL makes
    // endsWith throw below, and construction fails with a RuntimeException.
    String driverClassName = ConfigUtil.getString("db.test.driverClassName", null);
    String dbUrl = ConfigUtil.getString("db.test.url", null);
    String dbSchema = schemaName;
    String username = ConfigUtil.getString("db.test.username", null);
    String password = ConfigUtil.getString("db.test.password", null);
    // Without configuration the pool starts with ten connections and never exceeds ten.
    int initialSize = ConfigUtil.getConfig().getInt("db.test.initialSize", 10);
    int maxActive = ConfigUtil.getConfig().getInt("db.test.maxActive", 10);

    LOG.info("---------- INIT TEST DB ---------");
    LOG.info("db.test.driverClassName = " + driverClassName);
    LOG.info("db.test.url = " + dbUrl);
    LOG.info("db.test.schema = " + dbSchema);
    LOG.info("db.test.username = " + username);
    LOG.info("db.test.initialSize = " + initialSize);
    LOG.info("db.test.maxActive = " + maxActive);
    LOG.info("-----------------------------------");

    try {

      // Adds a slash only when missing, so a URL u yields u/PIER_TEST either way.
      if (!dbUrl.endsWith("/")) {
        dbUrl += "/";
      }

      PoolProperties p = new PoolProperties();
      p.setUrl(dbUrl + dbSchema);
      p.setDriverClassName(driverClassName);
      p.setUsername(username);
      p.setPassword(password);
      p.setJmxEnabled(true);
      p.setTestWhileIdle(false);
      // Each borrowed connection is validated with SELECT 1, at most once per validation interval
      // (default 30000 ms), and idle or returned connections are not tested.
      p.setTestOnBorrow(true);
      p.setValidationQuery("SELECT 1");
      p.setTestOnReturn(false);
      p.setValidationInterval(ConfigUtil.getConfig().getLong("db.conpool.validation.interval", 30000));
      p.setTimeBetweenEvictionRunsMillis(ConfigUtil.getConfig().getInt("db.conpool.time.between.eviction.runs.millis", 30000));
      p.setMaxActive(maxActive);
      p.setInitialSize(initialSize);
      p.setMaxWait(ConfigUtil.getConfig().getInt("db.conpool.max.wait", 10000));
      // Connections not returned within the abandon timeout, 60 seconds by default, are taken back
      // and logged.
      p.setRemoveAbandonedTimeout(ConfigUtil.getConfig().getInt("db.conpool.remove.abandoned.timeout", 60));
      p.setMinEvictableIdleTimeMillis(ConfigUtil.getConfig().getInt("db.conpool.min.evictable.idle.time.millis", 30000));
      p.setMinIdle(ConfigUtil.getConfig().getInt("db.conpool.min.idle", 3));
      p.setLogAbandoned(true);
      p.setRemoveAbandoned(true);
      // StatementFinalizer closes statements left open when a connection goes back to the pool.
      p.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;" + "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");

      ds.setPoolProperties(p);

    } catch (Exception e) {
      // Setup errors are logged and rethrown as RuntimeException, so the factory constructor fails
      // rather than holding a partly set up pool.
      LOG.error("Failed to init DB Pool. ", e);
      throw new RuntimeException(e);
    }

    return ds;
  }

}
