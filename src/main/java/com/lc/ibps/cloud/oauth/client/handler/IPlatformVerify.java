package com.lc.ibps.cloud.oauth.client.handler;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * 平台认证处理接口：匿名访问、接口权限和接口调用日志
 *
 */
public interface IPlatformVerify {

	/**
	 * 记录接口调用
	 *
	 * @param status
	 *            Y 通过，N 拒绝
	 */
	void logApiInvoke(String uri, String clientId, String account, String clientIp, String status, String cause);

	/**
	 * 是否匿名访问地址，超出次数时带变量 limit
	 */
	APIResult<Boolean> anonResult(String applicationName, String uri, String httpMethod, String apiPrefix);

	/**
	 * 账号（无账号时为客户端）是否有接口权限，超出次数时带变量 limit 或 submit.limit
	 */
	APIResult<Boolean> apiResult(String applicationName, String uri, String clientId, String account, String httpMethod, String apiPrefix);
}
