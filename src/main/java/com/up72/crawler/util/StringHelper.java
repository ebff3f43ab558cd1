package com.up72.crawler.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Rule values hold their parts with "|" between them, as the other rule values do.
 */
public class StringHelper {

	private static final Pattern TAG = Pattern.compile("</?([a-zA-Z][a-zA-Z0-9]*)[^>]*>");

	/**
	 * Removes every tag whose name is not in keepTag (e.g. "p|br|img"), keeping the text inside.
	 */
	public static String stripTags(String keepTag, String html) {
		if (html == null || ObjectUtils.isEmpty(keepTag))
			return html;
		List<String> keep = Arrays.asList(StringUtils.split(keepTag.toLowerCase(), "|"));
		Matcher m = TAG.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String tag = keep.contains(m.group(1).toLowerCase()) ? m.group() : "";
			m.appendReplacement(sb, Matcher.quoteReplacement(tag));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * cutOut "begin|end" keeps the part after the first begin and before the next end. An empty
	 * begin cuts from the start, a missing end to the end; a begin not found changes nothing.
	 */
	public static String substring(String content, String cutOut) {
		if (content == null || ObjectUtils.isEmpty(cutOut))
			return content;
		String[] parts = StringUtils.splitPreserveAllTokens(cutOut, "|");
		int from = 0;
		if (parts[0].length() > 0) {
			int begin = content.indexOf(parts[0]);
			if (begin < 0)
				return content;
			from = begin + parts[0].length();
		}
		int to = parts.length > 1 && parts[1].length() > 0 ? content.indexOf(parts[1], from) : -1;
		return to < 0 ? content.substring(from) : content.substring(from, to);
	}

	/**
	 * replace "from|to" turns each literal from into to; "from|" deletes it.
	 */
	public static String replace(String content, String replace) {
		if (content == null || ObjectUtils.isEmpty(replace))
			return content;
		String[] parts = StringUtils.splitPreserveAllTokens(replace, "|");
		return StringUtils.replace(content, parts[0], parts.length > 1 ? parts[1] : "");
	}
}
