/*
 * Status codes carried by APIResult and BaseException. Each constant holds a number, and getText
 * reads the message stored under the key state.<code>, so EXPIRED_TOKEN reads state.6002.
 */
package com.lc.ibps.api.base.constants;

import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 返回状态，文字见 messages.properties 的 state.&lt;code&gt;
 *
 */
public enum StateEnum {
	SUCCESS(200),
	BAD_REQUEST(400),
	ERROR(500),
	ILLEGAL_REQUEST(6000),
	ILLEGAL_TOKEN(6001),
	EXPIRED_TOKEN(6002),
	ILLEGAL_LIMIT_STATE(6003),
	ILLEGAL_PERMISSION(6004),
	ILLEGAL_PERMISSION_LIMIT(6005),
	ILLEGAL_PERMISSION_SUBMIT_LIMIT(6006);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return I18nUtil.getMessage(StringUtil.build("state.", code));
	}
}
