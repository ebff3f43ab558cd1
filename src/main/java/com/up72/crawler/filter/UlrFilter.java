/*
 * Holds a URL regular expression and the rule file it selects, and tests URLs against that
 * expression.
 */
package com.up72.crawler.filter;

import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class UlrFilter {

	private String regular;
	private String file;
	private Pattern pattern;

	public String getRegular() {
		return regular;
	}

	public void setRegular(String regular) {
		this.regular = regular;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public boolean accept(String url) {
		// Recompiles on every call and overwrites the stored pattern. find accepts a match
		// anywhere in the URL, so an unanchored "news" accepts any URL containing it.
		pattern = Pattern.compile(getRegular());
		return pattern.matcher(url).find();
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.MULTI_LINE_STYLE);
	}

}
