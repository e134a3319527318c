/*
 * Builds the production database objects from configuration keys under db.produce and db.conpool.
 * The constructor reads the schema, creates a Tomcat JDBC pool and wraps it in a procedure invoker
 * bound to that schema. It then creates the code resolver and phone helper, which both run their
 * preload procedures through that invoker at once. The order is needed because makeDataSource
 * reads schemaName, and the resolver and helper need the invoker.
 */
package com.brinerio.dao;

import com.brinerio.config.ConfigUtil;
import com.brinerio.dao.sp.ProcedureInvokerImpl;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;

public class ProduceDbAbastractFactory extends DbAbstractFactory {

  public ProduceDbAbastractFactory() {
    // makeDataSource appends this schema name to the pool URL, so pool and invoker agree.
    this.schemaName = ConfigUtil.getString("db.produce.schema", "PIER_DB");
    this.dataSource = makeDataSource();
    this.invoker = new ProcedureInvokerImpl(dataSource, schemaName);
    // Both preloads run here. Their failures are logged inside each constructor rather than
    // thrown, so the factory still builds, with empty lookups.
    this.resolver = new CodeResolver(invoker);//初始化后会调用预加载
    this.helper = new PhoneHelper(invoker);//初始化后会调用预加载
  }

  @Override
  protected DataSource makeDataSource() {

    org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();

    // These have no defaults, except the schema set by the constructor. A missing URL leaves dbUrl
    // null, endsWith throws, and construction fails with a RuntimeException.
    String driverClassName = ConfigUtil.getString("db.produce.driverClassName", null);
    String dbUrl = ConfigUtil.getString("db.produce.url", null);
    String dbSchema = schemaName;
    String username = ConfigUtil.getString("db.produce.username", null);
    String password = ConfigUtil.getString("db.produce.password", null);
    // When unset, the pool opens ten connections and allows at most ten.
    int initialSize = ConfigUtil.getConfig().getInt("db.produce.initialSize", 10);
    int maxActive = ConfigUtil.getConfig().getInt("db.produce.maxActive", 10);

    LOG.info("---------- INIT PRODUCE DB ---------");
    LOG.info("db.produce.driverClassName = " + driverClassName);
    LOG.info("db.produce.url = " + dbUrl);
    LOG.info("db.produce.schema = " + dbSchema);
    LOG.info("db.produce.username = " + username);
    LOG.info("db.produce.initialSize = " + initialSize);
    LOG.info("db.produce.maxActive = " + maxActive);
    LOG.info("-----------------------------------");

    try {

      // Ensures exactly one slash between URL and schema: a configured URL u gives u/PIER_DB
      // whether or not u already ended in a slash.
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
      // Connections are checked with SELECT 1 when borrowed, at most once per validation interval
      // (30000 ms by default), and not while idle or on return.
      p.setTestOnBorrow(true);
      p.setValidationQuery("SELECT 1");
      p.setTestOnReturn(false);
      p.setValidationInterval(ConfigUtil.getConfig().getLong("db.conpool.validation.interval", 30000));
      p.setTimeBetweenEvictionRunsMillis(ConfigUtil.getConfig().getInt("db.conpool.time.between.eviction.runs.millis", 30000));
      p.setMaxActive(maxActive);
      p.setInitialSize(initialSize);
      p.setMaxWait(ConfigUtil.getConfig().getInt("db.conpool.max.wait", 10000));
      // Connections held longer than the abandon timeout, 60 seconds by default, are reclaimed and
      // logged.
      p.setRemoveAbandonedTimeout(ConfigUtil.getConfig().getInt("db.conpool.remove.abandoned.timeout", 60));
      p.setMinEvictableIdleTimeMillis(ConfigUtil.getConfig().getInt("db.conpool.min.evictable.idle.time.millis", 30000));
      p.setMinIdle(ConfigUtil.getConfig().getInt("db.conpool.min.idle", 3));
      p.setLogAbandoned(true);
      p.setRemoveAbandoned(true);
      // StatementFinalizer closes statements still open when a connection is returned to the pool.
      p.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;" + "org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer");

      ds.setPoolProperties(p);

    } catch (Exception e) {
      // Any setup failure is logged and rethrown unchecked, so the factory constructor fails
      // instead of keeping a half-configured pool.
      LOG.error("Failed to init DB Pool. ", e);
      throw new RuntimeException(e);
    }

    return ds;
  }

}
