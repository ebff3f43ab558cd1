/*
 * Fetches pages with Jsoup by GET or POST. Before each request it reloads the timeout and user
 * agent from crawler.properties, passing the current values as fallbacks. The two static fields
 * therefore hold whatever was last loaded, or the built-in values.
 */
package com.up72.crawler.util;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HttpProxyHelper {

	private static String userAgent = "Mozilla/5.0 (Windows NT 6.1; rv:5.0)";
	private static int timeout = 30000;

	/**
	 * A failed load only prints the trace and leaves both fields as they were, so requests still
	 * go out with the previous settings.
	 */
	public static void init() {
		try {
			PropertiesUtil p = PropertiesUtil
					.loadAllPropertiesFromClassLoader(new String[] {
							"crawler.properties",
					});
			timeout = p.getInt("crawler.timeout", timeout);
			userAgent = p.getProperty("crawler.userAgent", userAgent);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Document post(String url) throws IOException {
		init();
		return Jsoup.connect(url).userAgent(userAgent).timeout(timeout)
				.post();
	}

	public static Document get(String url) throws IOException {
		init();
		return Jsoup.connect(url).userAgent(userAgent).timeout(timeout)
				.get();
	}
}
