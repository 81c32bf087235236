/*
 * Base for the authorization servlet filters. It holds the configuration and verifier beans that
 * Spring injects through the setters, so those fields stay null until the bean is wired. It gives
 * subclasses helpers that read the HTTP method and API prefix, ask the platform verifier whether a
 * URI is anonymous or permitted for this application, log API calls and pick the first usable
 * token from several candidates. init and destroy do nothing here, and subclasses override them as
 * needed.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.AuthorizationConfig;
import com.lc.ibps.cloud.config.SecrectConfig;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.client.handler.IPlatformVerify;
import com.lc.ibps.cloud.oauth.client.handler.ITokenVerify;

import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractFilter implements Filter {


	protected AuthorizationConfig authorizationConfig;
	protected ITokenVerify tokenVerify;
	protected IPlatformVerify platformVerify;
	protected SecrectConfig secrectConfig;


	@Autowired
	public void setAuthorizationConfig(AuthorizationConfig authorizationConfig) {
		this.authorizationConfig = authorizationConfig;
	}

	@Autowired
	public void setTokenVerify(ITokenVerify tokenVerify) {
		this.tokenVerify = tokenVerify;
	}

	@Autowired
	public void setPlatformVerify(IPlatformVerify platformVerify) {
		this.platformVerify = platformVerify;
	}
	@Autowired
	public void setSecrectConfig(SecrectConfig secrectConfig){
		this.secrectConfig= secrectConfig;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {

	}

	protected void logApiInvoke(String uri, String clientId, String account, String clientIp, String status, String cause){
		platformVerify.logApiInvoke(uri, clientId, account, clientIp, status, cause);
	}

	/**
	 * The current application's name is passed along with the call details, so the verdict is
	 * scoped to this service.
	 */
	protected APIResult<Boolean> anonResult(String uri, String httpMethod,String apiPrefix){
		return  platformVerify.anonResult(AppUtil.getApplicationName(), uri, httpMethod,apiPrefix);
	}

	protected APIResult<Boolean> apiResult(String uri, String clientId, String account, String httpMethod,String apiPrefix){
		return  platformVerify.apiResult(AppUtil.getApplicationName(), uri, clientId, account, httpMethod,apiPrefix);
	}

	protected String getHttpMethod(ServletRequest request){
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// 以请求本身的方法判断匿名和权限，不取客户端可随意设置的 X-Authorization-method 请求头
		return httpRequest.getMethod().toLowerCase();
	}

	/**
	 * A missing prefix header falls back to "/", so callers never get null. An empty header value
	 * is passed through as is.
	 */
	protected String getApiPrefix(ServletRequest request){
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String apiPrefixHeader=httpRequest.getHeader("X-Authorization-api-prefix");
		return Optional.ofNullable(apiPrefixHeader).orElse("/");
	}

	protected String getAccessToken(String ...accessTokens){
		return getFirstValue(accessTokens);
	}

	/**
	 * The first argument that is not blank and is not the text null or undefined in any case wins.
	 * For example, (" ", "NULL", "abc") yields "abc". A null or empty array, or no match, yields
	 * null.
	 */
	protected String getFirstValue(String ...values){
		if(BeanUtils.isEmpty(values)) return null;
		for(String value : values){
			if(StringUtil.isNotBlank(value) && !"null".equalsIgnoreCase(value) && !"undefined".equalsIgnoreCase(value)){
				return value;
			}
		}
		return null;
	}
}
