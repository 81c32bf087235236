/*
 * Calls the platform service at ibps.platform.url with form POSTs. /log records an API call and
 * ignores the reply, while /anonymous and /api return JSON that is parsed into APIResult. A
 * non-success state comes back inside the result for the caller to check, and a reply that is not
 * valid JSON surfaces as IllegalArgumentException from JacksonUtil.
 */
package com.lc.ibps.cloud.oauth.client.handler;

import cn.hutool.core.lang.Dict;
import cn.hutool.http.HttpUtil;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 平台认证处理：向平台服务查询匿名访问、接口权限，并记录接口调用
 *
 */
@Component
public class DefaultPlatformVerify implements IPlatformVerify {

	/** 平台服务地址 */
	@Value("${ibps.platform.url}")
	private String url;

	@Override
	public void logApiInvoke(String uri, String clientId, String account, String clientIp, String status, String cause) {
		// The reply body is discarded, so the caller learns of a failed log write only if the HTTP
		// call itself throws.
		HttpUtil.post(url + "/log", Dict.create().set("uri", uri).set("clientId", clientId).set("account", account).set("clientIp", clientIp).set("status", status).set("cause", cause));
	}

	@Override
	public APIResult<Boolean> anonResult(String applicationName, String uri, String httpMethod, String apiPrefix) {
		return post("/anonymous", Dict.create().set("applicationName", applicationName).set("uri", uri).set("httpMethod", httpMethod).set("apiPrefix", apiPrefix));
	}

	@Override
	public APIResult<Boolean> apiResult(String applicationName, String uri, String clientId, String account, String httpMethod, String apiPrefix) {
		return post("/api", Dict.create().set("applicationName", applicationName).set("uri", uri).set("clientId", clientId).set("account", account).set("httpMethod", httpMethod).set("apiPrefix", apiPrefix));
	}

	private APIResult post(String path, Dict params) {
		// Returns a raw APIResult whose data is whatever Jackson built, for example a Boolean for
		// JSON true. The Boolean type parameter is therefore not checked.
		return JacksonUtil.getDTO(HttpUtil.post(url + path, params), APIResult.class);
	}
}
