/*
 * Unchecked exception that carries a numeric state. The public constructor looks up its message
 * under state.<state> when the exception is built, while subclasses can pass their own text
 * instead.
 */
package com.lc.ibps.base.core.exception;

import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 带状态码的异常，消息取状态的国际化文字
 *
 */
public class BaseException extends RuntimeException {

	private final int state;

	public BaseException(int state) {
		this(state, I18nUtil.getMessage(StringUtil.build("state.", state)));
	}

	protected BaseException(int state, String message) {
		super(message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
