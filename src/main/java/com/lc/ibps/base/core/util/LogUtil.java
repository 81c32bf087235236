/*
 * Copies each entry of context into the SLF4J MDC of the current thread; a null map throws.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志上下文
 *
 */
public class LogUtil {

	public static void setMDC(Map<String, String> context) {
		context.forEach(MDC::put);
	}
}
