package com.lc.ibps.cloud.config;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

/**
 * 认证设置，URL 列表为 Ant 路径模式
 *
 */
@Component
public class AuthorizationConfig {

	/**
	 * AntPathMatcher can be shared across threads, so one instance serves every lookup.
	 */
	private static final AntPathMatcher MATCHER = new AntPathMatcher();

	@Value("${ibps.authorization.enable}")
	private boolean enable;
	@Value("${ibps.authorization.validator-filter-enable}")
	private boolean validatorFilterEnable;
	@Value("${ibps.authorization.permission-filter-enable}")
	private boolean permissionFilterEnable;
	@Value("${ibps.authorization.generator-filter-enable}")
	private boolean generatorFilterEnable;
	@Value("${ibps.authorization.generator-filter-secret-enable}")
	private boolean generatorFilterSecretEnable;
	/** 不经认证的URL */
	@Value("${ibps.authorization.ignore-urls:}")
	private String[] ignoreUrls;
	/** 不验证权限的URL */
	@Value("${ibps.authorization.ignore-permission-urls:}")
	private String[] ignorePermissionUrls;
	/** 临时登录可访问的URL */
	@Value("${ibps.authorization.limit-urls:}")
	private String[] limitUrls;
	/** 可凭请求secret自动生成令牌的URL */
	@Value("${ibps.authorization.secret-urls:}")
	private String[] secretUrls;

	public boolean isEnable() {
		return enable;
	}

	public boolean isValidatorFilterEnable() {
		return validatorFilterEnable;
	}

	public boolean isPermissionFilterEnable() {
		return permissionFilterEnable;
	}

	public boolean isGeneratorFilterEnable() {
		return generatorFilterEnable;
	}

	public boolean isGeneratorFilterSecretEnable() {
		return generatorFilterSecretEnable;
	}

	/**
	 * Returns the bound array itself, so changing its elements changes later isIgnoreUrl results.
	 */
	public String[] getIgnoreUrls() {
		return ignoreUrls;
	}

	public boolean isIgnoreUrl(String uri) {
		return matches(ignoreUrls, uri);
	}

	public boolean isIgnorePermissionUrl(String uri) {
		return matches(ignorePermissionUrls, uri);
	}

	public boolean isLimitUrl(String uri) {
		return matches(limitUrls, uri);
	}

	public boolean isSecretUrl(String uri) {
		return matches(secretUrls, uri);
	}

	private boolean matches(String[] patterns, String uri) {
		// Patterns are tried in configured order and matching stops at the first hit; the pattern
		// is passed before the uri, as match expects.
		return Arrays.stream(patterns).anyMatch(pattern -> MATCHER.match(pattern, uri));
	}
}
