/*
 * Keeps the given cause text as the message and skips the state.<code> lookup.
 */
package com.lc.ibps.base.core.exception;

/**
 * 消息按原样使用、不做国际化的异常
 *
 */
public class NotRequiredI18nException extends BaseException {

	public NotRequiredI18nException(int state, String cause) {
		super(state, cause);
	}
}
