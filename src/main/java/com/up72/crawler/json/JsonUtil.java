package com.up72.crawler.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.up72.crawler.util.ObjectUtils;

import java.io.IOException;

public class JsonUtil {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Null for null or empty json; bad json raises Jackson's exception, an IOException.
	 */
	public static <T> T json2Object(String json, Class<T> type) throws IOException {
		if (ObjectUtils.isEmpty(json))
			return null;
		return mapper.readValue(json, type);
	}

	public static String object2Json(Object object) throws IOException {
		return mapper.writeValueAsString(object);
	}
}
