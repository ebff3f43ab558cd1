/*
 * Records a failed crawl URL as a row in crawler_error_url through CommonDAOJdbc, stamped with the
 * current time in epoch milliseconds. The three-argument form passes a null site code. Any
 * exception from the insert is logged and swallowed, so reporting an error never throws to the
 * caller.
 */
package com.up72.crawler.bean;

import com.up72.crawler.db.CommonDAOJdbc;
import com.up72.crawler.util.ObjectUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 保存采集错误链接类
 */
public class ErrorURL {

	private final static Log log = LogFactory.getLog(ErrorURL.class);
	private static final String sql = "INSERT INTO crawler_error_url(NAME, SITE_CODE , URL, ERROR_INFO, ADD_TIME) VALUES (?, ? , ?, ?, ?)";

	public static final void error(String name, String url, String errorInfo) {
		error(name, null, url, errorInfo);
	}

	public static final void error(String name, String siteCode, String url, String errorInfo) {
		try {
			// A null or empty site code is stored as "0", so the column always gets a value.
			if (ObjectUtils.isEmpty(siteCode)) {
				siteCode = "0";
			}
			CommonDAOJdbc.getInstance().update(sql, new Object[] { name, siteCode, url, errorInfo, Long.valueOf(new Date().getTime()) });
		} catch (Exception e) {
			log.error("记录采集失败URL出现错误", e);
		}
	}
}
