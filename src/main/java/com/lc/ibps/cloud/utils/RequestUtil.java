package com.lc.ibps.cloud.utils;

import com.lc.ibps.base.core.util.string.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具
 *
 */
public class RequestUtil {

	/**
	 * 客户端IP：X-Forwarded-For 的第一个，其次 X-Real-IP，再次远程地址
	 */
	public static String getIpAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtil.isNotBlank(forwarded)) {
			// Takes the first entry, trimmed, e.g. "a, b" gives "a".
			return forwarded.split(",")[0].trim();
		}
		String realIp = request.getHeader("X-Real-IP");
		// Blank headers are skipped, so a whitespace-only X-Real-IP falls through to
		// getRemoteAddr.
		return StringUtil.isNotBlank(realIp) ? realIp : request.getRemoteAddr();
	}
}
