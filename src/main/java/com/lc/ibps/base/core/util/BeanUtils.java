/*
 * Checks values of mixed types for emptiness. Null, whitespace-only text, and empty collections,
 * maps or arrays are empty; any other object, including every number and every non-empty array, is
 * not.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 对象判空
 *
 */
public class BeanUtils {

	/**
	 * null、空白字符串、空集合、空Map、空数组为空
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// The text is trimmed first, so "  " counts as empty.
			return o.toString().trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}
}
