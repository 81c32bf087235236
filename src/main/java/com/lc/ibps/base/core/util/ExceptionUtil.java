/*
 * Follows getCause links starting at e and returns true at the first link that is an instance of
 * clazz or a subclass; a null e gives false.
 */
package com.lc.ibps.base.core.util;

/**
 * 异常工具
 *
 */
public class ExceptionUtil {

	/**
	 * 异常链中是否有该类异常
	 */
	public static boolean isCausedBy(Throwable e, Class<? extends Throwable> clazz) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (clazz.isInstance(cause)) {
				return true;
			}
		}
		return false;
	}
}
