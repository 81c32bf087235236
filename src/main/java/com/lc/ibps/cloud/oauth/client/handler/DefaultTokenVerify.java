/*
 * Talks to the OAuth service at ibps.oauth.url and checks access tokens. accessToken posts
 * credentials to /token and turns the reply data into a TokenEntity. verify decrypts the token
 * locally with the shared AES key, asks /verify when needed, rejects expired claims, and packs the
 * user details into an APIResult. requestTenantContext passes its arguments to /tenant.
 */
package com.lc.ibps.cloud.oauth.client.handler;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Dict;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Token 认证处理：向 OAuth 服务申请、验证令牌，向租户中心获取上下文
 *
 */
@Component
public class DefaultTokenVerify implements ITokenVerify {

	/** OAuth 服务地址 */
	@Value("${ibps.oauth.url}")
	private String url;
	/** 与 OAuth 服务共用的令牌密钥（AES） */
	@Value("${ibps.oauth.token-key}")
	private String tokenKey;
	/**
	 * These switches default to jwt on, direct off and conversion off. verify takes jwt and direct
	 * as arguments and does not read these fields.
	 */
	@Value("${ibps.oauth.jwt:true}")
	private boolean jwt;
	@Value("${ibps.oauth.direct:false}")
	private boolean direct;
	@Value("${ibps.oauth.convert-enabled:false}")
	private boolean convertEnabled;

	@Override
	public boolean isConvertEnabled() {
		return convertEnabled;
	}

	@Override
	public boolean isJwt() {
		return jwt;
	}

	@Override
	public boolean isDirect() {
		return direct;
	}

	@Override
	public APIResult<TokenEntity> accessToken(String clientId, String clientSecret, String grantType, String username, String password, String tenantId, String systemId, String systemAlias) {
		APIResult result = post("/token", Dict.create().set("clientId", clientId).set("clientSecret", clientSecret).set("grantType", grantType)
				.set("username", username).set("password", password).set("tenantId", tenantId).set("systemId", systemId).set("systemAlias", systemAlias));
		// Converts the Map that Jackson left in data. A null data converts to null, so a failed
		// result keeps its state and cause but holds no token.
		result.setData(JacksonUtil.getDTOByObject(result.getData(), TokenEntity.class));
		return result;
	}

	/**
	 * jwt 时在本地用令牌密钥解密令牌（非本密钥签发的令牌抛出 CryptoException），非 direct 时再由 OAuth 服务验证
	 */
	@Override
	public APIResult<String> verify(String accessToken, boolean jwt, boolean direct, String uri) {
		// The decrypted text is parsed as JSON into the claims map, and bad JSON gives
		// IllegalArgumentException. With jwt off, claims stay null until /verify answers.
		Map<String, Object> claims = jwt ? JacksonUtil.getDTO(SecureUtil.aes(tokenKey.getBytes(StandardCharsets.UTF_8)).decryptStr(accessToken), Map.class) : null;
		// jwt off: the service is asked and its data becomes the claims. jwt on, direct off: the
		// service is asked only to confirm, and the local claims are kept. jwt on, direct on: no
		// call is made. With direct off, a token that was encrypted with the key but never issued
		// decrypts fine, yet the service can still refuse it.
		if (!jwt || !direct) {
			APIResult checked = post("/verify", Dict.create().set("accessToken", accessToken));
			if (checked.isFailed()) {
				// A refusal is returned unchanged, with the service's state and cause, before any
				// expiry check.
				return checked;
			}
			claims = jwt ? claims : (Map<String, Object>) checked.getData();
		}
		// expireTime is in epoch milliseconds, so a value 1000 ms before now fails. An expired
		// token is thrown as BaseException with state 6002 rather than returned as a failed
		// result.
		if (Convert.toLong(claims.get("expireTime")) < System.currentTimeMillis()) {
			throw new BaseException(StateEnum.EXPIRED_TOKEN.getCode());
		}
		APIResult<String> result = new APIResult<>();
		// The user name becomes the data. grant.type, clientId and context carry the rest, and
		// context holds the user claim converted to PartyUserPo under the key user.
		result.setData((String) claims.get("username"));
		result.addVariable("grant.type", claims.get("grantType"));
		result.addVariable("clientId", claims.get("clientId"));
		result.addVariable("context", Collections.singletonMap("user", JacksonUtil.getDTOByObject(claims.get("user"), PartyUserPo.class)));
		return result;
	}

	@Override
	public APIResult<Map<String, Object>> requestTenantContext(String accessToken, String username, String tenantId) {
		return post("/tenant", Dict.create().set("accessToken", accessToken).set("username", username).set("tenantId", tenantId));
	}

	private APIResult post(String path, Dict params) {
		return JacksonUtil.getDTO(HttpUtil.post(url + path, params), APIResult.class);
	}
}
