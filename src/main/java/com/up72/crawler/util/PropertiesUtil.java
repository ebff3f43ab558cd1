/*
 * PropertiesUtil reads every resource with the given names that the class loader can see into one
 * Properties object. Typed getters then read values from it with defaults. A key that appears in
 * more than one file keeps the value loaded last.
 */
package com.up72.crawler.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Properties merged from every resource of the given names that the class loader finds.
 */
public class PropertiesUtil {

	private final Properties properties = new Properties();

	public static PropertiesUtil loadAllPropertiesFromClassLoader(String[] names) throws IOException {
		PropertiesUtil p = new PropertiesUtil();
		ClassLoader loader = PropertiesUtil.class.getClassLoader();
		for (String name : names) {
			// getResources returns every match on the class path, not just the first, so several
			// jars or directories can each add keys.
			Enumeration<URL> urls = loader.getResources(name);
			while (urls.hasMoreElements()) {
				InputStream in = urls.nextElement().openStream();
				try {
					// Loading into the same Properties overwrites earlier keys, so later names in
					// the array, and later matches of a name, win.
					p.properties.load(in);
				} finally {
					// The stream is closed even when load fails on a malformed file.
					in.close();
				}
			}
		}
		return p;
	}

	public String getRequiredProperty(String key) {
		String value = properties.getProperty(key);
		if (value == null)
			throw new IllegalStateException("required property is missing: " + key);
		return value;
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		String value = properties.getProperty(key);
		// A missing or empty value gives the default; a value of only spaces is not empty, trims
		// to "" and makes parseInt throw NumberFormatException, as does "abc".
		return ObjectUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		// parseBoolean gives true only for "true" in any case; "yes" or "1" gives false rather
		// than the default.
		return ObjectUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
