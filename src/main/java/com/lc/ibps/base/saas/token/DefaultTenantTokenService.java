/*
 * Requests a client_credentials access token with the configured client id and secret through
 * ITokenVerify. A failed result becomes a NotRequiredI18nException that keeps the service's own
 * state and cause text rather than a localized message.
 */
package com.lc.ibps.base.saas.token;

import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.client.handler.ITokenVerify;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 以设置的客户端申请 client_credentials 访问令牌
 *
 */
@Component
public class DefaultTenantTokenService implements ITenantTokenService {

	/**
	 * Neither property has a default, so the bean cannot be created unless both are set.
	 */
	@Value("${ibps.tenant.token.client-id}")
	private String clientId;
	@Value("${ibps.tenant.token.client-secret}")
	private String clientSecret;
	private ITokenVerify tokenVerify;

	@Autowired
	public void setTokenVerify(ITokenVerify tokenVerify) {
		this.tokenVerify = tokenVerify;
	}

	@Override
	public String getAccessToken() {
		// The username, password, tenant and system arguments stay null for this grant.
		APIResult<TokenEntity> result = tokenVerify.accessToken(clientId, clientSecret, "client_credentials", null, null, null, null, null);
		if (result.isFailed()) {
			throw new NotRequiredI18nException(result.getState(), result.getCause());
		}
		// Reached only when the state is 200.
		return result.getData().getAccessToken();
	}
}
