package com.up72.crawler.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class URLHelper {

	/**
	 * The href of the page's &lt;base href&gt;, or null when it has none.
	 */
	public static String getBaseUrlByHTML(String html) {
		if (ObjectUtils.isEmpty(html))
			return null;
		Element base = Jsoup.parse(html).selectFirst("base[href]");
		return base == null ? null : base.attr("href");
	}
}
