/*
 * Builds a DBCP connection pool from crawler_database.properties on the class path, and inserts
 * maps as table rows. getQueryRunner creates the pool on its first call and wraps it in a new
 * QueryRunner on every call. insert turns map keys into column names and map values into bound
 * parameters, and runs the statement through CommonDAOJdbc. A failed insert is recorded through
 * ErrorURL and counts as zero rows.
 */
package com.up72.crawler.db;

import com.up72.crawler.bean.ErrorURL;
import com.up72.crawler.util.PropertiesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JDBC帮助类
 */
public final class JdbcHelper {

	private final static Log log = LogFactory.getLog(JdbcHelper.class);
	private static String userName;
	private static String password;
	private static String url;
	private static String driverClassName;
	private static boolean defaultAutoCommit;
	private static int maxActive;
	private static int maxIdle;
	private static int maxWait;

	private static DataSource dataSource;
	private static BasicDataSource dbcpDataSource;

	private JdbcHelper() {
	}

	/**
	 * 读取数据库连接配置
	 * 
	 * @throws IOException
	 */
	protected static void init() throws IOException {
		try {
			PropertiesUtil properties = PropertiesUtil.loadAllPropertiesFromClassLoader(new String[] { "crawler_database.properties" });
			userName = properties.getRequiredProperty("jdbc.username");
			password = properties.getRequiredProperty("jdbc.password");
			url = properties.getRequiredProperty("jdbc.url");
			driverClassName = properties.getRequiredProperty("jdbc.driverClassName");
			defaultAutoCommit = properties.getBoolean("jdbc.defaultAutoCommit", true);
			maxActive = properties.getInt("jdbc.maxActive", 100);
			maxIdle = properties.getInt("jdbc.maxIdle", 30);
			maxWait = properties.getInt("jdbc.maxWait", 500);
		} catch (Exception e) {
			throw new IOException("Not find file 'crawler_database.properties' , " + e.getMessage());
		}
	}

	// 实例化DataSource
	public static QueryRunner getQueryRunner() throws IOException {
		// The pool is built only while dataSource is null; later calls reuse it.
		if (dataSource == null) {
			dataSource = getBasicDataSource();
			System.out.println("Initialize dbcp...");
		}
		return new QueryRunner(dataSource);
	}

	/**
	 * 创建DBCP数据源
	 * 
	 * @return
	 * @throws IOException
	 */
	public static BasicDataSource getBasicDataSource() throws IOException {
		// Each call re-reads the properties and builds a new BasicDataSource, overwriting
		// dbcpDataSource; only getQueryRunner caches the result.
		init();
		dbcpDataSource = new BasicDataSource();
		dbcpDataSource.setUrl(url);
		dbcpDataSource.setDriverClassName(driverClassName);
		dbcpDataSource.setUsername(userName);
		dbcpDataSource.setPassword(password);
		/**
		 * 以下非必须配置
		 */
		dbcpDataSource.setDefaultAutoCommit(defaultAutoCommit);
		dbcpDataSource.setMaxActive(maxActive);
		dbcpDataSource.setMaxIdle(maxIdle);
		dbcpDataSource.setMaxWait(maxWait);
		return dbcpDataSource;
	}

	/**
	 * Description 插入数据
	 * 
	 * @param map
	 *            MAP
	 * @param urlString
	 *            解析URL
	 * @param tableName
	 *            插入表名
	 * @return
	 */
	public static int insert(Map<String, String> map, String urlString, String tableName) {
		try {
			// A map with zero or one entry inserts nothing and returns 0. A single-entry map is
			// skipped as well.
			if (map == null || map.size() <= 1) {
				return 0;
			}
			StringBuffer keyBuffer = new StringBuffer();
			StringBuffer valueBuffer = new StringBuffer();
			List<Object> values = new ArrayList<Object>(map.size());
			StringBuffer infoBuffer = new StringBuffer();
			String sql = null;
			Map.Entry entry = null;
			Set set = map.entrySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				entry = (Map.Entry) iterator.next();
				String key = String.valueOf(entry.getKey());
				// The value is bound as it is, so a null value is stored as SQL NULL.
				Object value = entry.getValue();
				// Every key and placeholder is followed by " ,"; the substring in the statement
				// drops only the final comma. For keys TITLE and URL this gives "TITLE ,URL " and
				// "? ,? ".
				keyBuffer.append(key).append(" ,");
				valueBuffer.append("?").append(" ,");
				values.add(value);
				infoBuffer.append("\n");
				infoBuffer.append(key);
				infoBuffer.append(":");
				infoBuffer.append(value);
				infoBuffer.append(",");
			}
			// tableName and the keys are spliced into the SQL text, so they must be valid
			// identifiers; only the values go through placeholders, in the same iteration order as
			// the columns.
			sql = "insert into " + tableName + "(" + keyBuffer.substring(0, keyBuffer.length() - 1).toString() + ") values (" + valueBuffer.substring(0, valueBuffer.length() - 1).toString() + ");";
			log.debug("\r" + sql + "\r" + infoBuffer.toString());
			return CommonDAOJdbc.getInstance().update(sql, values.toArray());
		} catch (Exception e) {
			// The error row stores the exception message under the given URL, and the method then
			// returns 0.
			ErrorURL.error("保存数据库错误", urlString, e.getMessage());
		}
		return 0;
	}

	/**
	 * Description 插入数据
	 * 
	 * @param list
	 *            MAP数组
	 * @param urlString
	 *            解析URL
	 * @param tableName
	 *            插入表名
	 * @return 更新记录数
	 */
	public static int insert(List<Map<String, String>> list, String urlString, String tableName) {
		// Adds up the per-map results, so maps that fail or are skipped contribute 0; an empty
		// list returns 0.
		int i = 0;
		for (Map<String, String> map : list) {
			i = i + insert(map, urlString, tableName);
		}
		return i;
	}

}
