/*
 * CommonDAOJdbc is an eagerly built singleton that runs an update statement on JdbcHelper's
 * QueryRunner and returns the number of affected rows.
 */
package com.up72.crawler.db;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 通用数据访问类, 在JdbcHelper的连接池上执行SQL
 */
public class CommonDAOJdbc {

	private static final CommonDAOJdbc instance = new CommonDAOJdbc();

	private CommonDAOJdbc() {
	}

	public static CommonDAOJdbc getInstance() {
		return instance;
	}

	public int update(String sql, Object[] params) throws SQLException, IOException {
		return JdbcHelper.getQueryRunner().update(sql, params);
	}
}
