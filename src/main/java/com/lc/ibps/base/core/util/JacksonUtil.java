/*
 * Wraps one shared ObjectMapper that ignores JSON properties the target class does not have. Read
 * and write failures on text are rethrown as unchecked IllegalArgumentException, while
 * convertValue errors propagate exactly as Jackson throws them.
 */
package com.lc.ibps.base.core.util;

import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 与对象转换，忽略目标类没有的属性
 *
 */
public class JacksonUtil {

	/**
	 * Configured once at class load and then only used, so all threads can share it.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static String toJsonString(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> T getDTO(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Maps an already-parsed value onto clazz, for example the Map that getDTO leaves in a raw
	 * APIResult's data.
	 */
	public static <T> T getDTOByObject(Object object, Class<T> clazz) {
		return MAPPER.convertValue(object, clazz);
	}

	public static <T> List<T> getDTOListByObject(List<?> list, Class<T> clazz) {
		// The List<clazz> type is built explicitly; with List.class alone the elements would stay
		// maps.
		return MAPPER.convertValue(list, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
	}
}
