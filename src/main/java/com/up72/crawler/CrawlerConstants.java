/*
 * Shared string constants for the crawler: two path settings, keys for page content, rule
 * identification and source URLs, and selector and attribute name pairs for reading image, anchor
 * and link references. The nested CrawlFeild class holds names of table and JSON entries.
 */
package com.up72.crawler;

public class CrawlerConstants {
	/**
	 * Not final and initially empty, so any code may reassign ROOTPATH and CONF_DIR; readers see
	 * empty strings until that happens.
	 */
	public static String ROOTPATH = "";
	public static String CONF_DIR = "";
	/**
	 * @notes 字段定议
	 */
	public static final String CRAWL_PAGE_HTML = "CRAWL_PAGE_HTML";// 主页内容
	public static final String UP72_CRAWL_RULE = "up72.crawl.rule";// 灵活(yml)规则标识
	public static final String CRAWLER_URL_FILTER_FILE = "rule/site-ulrfilter.xml";// 网址过滤规则
	public static final String SOURCE_URL = "SOURCE_URL";// 资源url
	

	/**
	 * Each nested class pairs a selector QUERY with the attribute to read, once plain and once
	 * with the abs: prefix.
	 */
	public static final class Image {
		/**
		 * An attribute-only selector, so it matches any element carrying src, not only image tags.
		 */
		public static final String QUERY = "[src]";
		public static final String ABS_ATTR = "abs:src";
		public static final String ATTR = "src";
	}

	public static final class A {
		public static final String QUERY = "a[href]";
		public static final String ABS_ATTR = "abs:href";
		public static final String ATTR = "href";
	}

	public static final class Link {
		public static final String QUERY = "link[href]";
		public static final String ABS_ATTR = "abs:href";
		public static final String ATTR = "href";
	}

	public static final class CrawlFeild {
		public static final String CRAWL_PARENT_TABLE_NAME = "CRAWL_PARENT";
		public static final String CRAWL_SUBCLASS_TABLE_NAME = "CRAWL_SUBCLASS";
		public static final String CRAWL_SUCCESS = "CRAWL_SUCCESS";
		public static final String CRAWL_MAJOR_KEY = "CRAWL_MAJOR_KEY";
		public static final String CRAWL_PARENT_JSON = "CRAWL_PARENT_JSON";
		public static final String CRAWL_SUBCLASS_JSON = "CRAWL_SUBCLASS_JSON";
		public static final String CRAWL_MULTI_VALUE_KEYS = "CRAWL_MULTI_VALUE_KEYS";
	}

}
