/*
 * Holds only the access token from a /token reply. Any other reply fields are dropped, because the
 * shared mapper ignores properties this class lacks.
 */
package com.lc.ibps.cloud.oauth.entity;

/**
 * 申请到的访问令牌
 *
 */
public class TokenEntity {

	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
