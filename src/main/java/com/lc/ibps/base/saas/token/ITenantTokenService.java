/*
 * Contract for getting an access token string; how failures are reported is left to the
 * implementation.
 */
package com.lc.ibps.base.saas.token;

/**
 * 获取访问令牌
 *
 */
public interface ITenantTokenService {

	String getAccessToken();
}
