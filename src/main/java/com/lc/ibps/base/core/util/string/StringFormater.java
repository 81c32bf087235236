/*
 * Masks an 11-digit mobile number, so 13812345678 becomes 138****5678. Any other value, including
 * null, is returned unchanged.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串格式化
 *
 */
public class StringFormater {

	/**
	 * 11位手机号中间四位脱敏，其他值不变
	 */
	public static String desensitizMobile(String mobile) {
		return mobile != null && mobile.matches("\\d{11}") ? StringUtil.build(mobile.substring(0, 3), "****", mobile.substring(7)) : mobile;
	}
}
