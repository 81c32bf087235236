/*
 * Binds three header secret values from ibps.secret.anonymous, ibps.secret.inner and
 * ibps.secret.request. None has a default, so the bean cannot be created unless all three are set;
 * the getters return the values exactly as bound.
 */
package com.lc.ibps.cloud.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 请求头 secret 设置
 *
 */
@Component
public class SecrectConfig {

	/** 匿名访问请求头 X-Authorization-anonymous 的值 */
	@Value("${ibps.secret.anonymous}")
	private String anonymousSecretValue;
	/** 内部请求头 X-Authorization-inner 的值 */
	@Value("${ibps.secret.inner}")
	private String innerSecretValue;
	/** 自动生成令牌的请求头 X-Authorization-secret 的值 */
	@Value("${ibps.secret.request}")
	private String requestSecretValue;

	public String getAnonymousSecretValue() {
		return anonymousSecretValue;
	}

	public String getInnerSecretValue() {
		return innerSecretValue;
	}

	public String getRequestSecretValue() {
		return requestSecretValue;
	}
}
