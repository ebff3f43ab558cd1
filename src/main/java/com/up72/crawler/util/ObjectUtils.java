package com.up72.crawler.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

	/**
	 * Empty: null, a String of length 0, an array of length 0, an empty Collection or Map.
	 * Anything else is not empty.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null)
			return true;
		if (o instanceof String)
			return ((String) o).length() == 0;
		if (o.getClass().isArray())
			return Array.getLength(o) == 0;
		if (o instanceof Collection)
			return ((Collection<?>) o).isEmpty();
		if (o instanceof Map)
			return ((Map<?, ?>) o).isEmpty();
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
