/*
 * SubInfo names the table and the list of field rules used for a sub-page's data, read through
 * getters only.
 */
package com.up72.crawler.bean;

import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * @desc 子页面采集
 */
public class SubInfo {

	private String tableName;// 数据库表名
	/**
	 * A null list and an empty list are both possible; nothing here fills in a default.
	 */
	private List<Rule> rules;// 采集规则

	public String getTableName() {
		return tableName;
	}

	public List<Rule> getRules() {
		return rules;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
