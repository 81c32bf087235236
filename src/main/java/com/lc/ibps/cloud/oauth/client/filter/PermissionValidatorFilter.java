/*
 * Decides for each request whether to pass it down the filter chain or to answer with a JSON
 * permission error. doFilter tests the pass-through cases in a fixed order, and each one logs the
 * call and continues the chain. First come a disabled check or an ignored URI or a temporary-login
 * limit URL, then a matching anonymous secret header, then a matching inner secret header, then a
 * super user. Any other request that has an account or a client id goes to hasGrant, which asks
 * the inherited apiResult check and either continues or writes an error. A request with neither is
 * refused.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

/**
 * 权限验证过滤器
 *
 */
@Component
public class PermissionValidatorFilter extends AbstractFilter implements Ordered {

	private static final Logger logger = LoggerFactory.getLogger(PermissionValidatorFilter.class);

	@Override
	public int getOrder() {
		// Position in Spring's Ordered sorting; lower values sort first, so filters that return
		// less than 30 are placed ahead of this one.
		return 30;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if(logger.isDebugEnabled()){
			logger.debug("permissionValidatorFilter initial.");
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The casts assume an HTTP container. The request encoding is set before anything reads
		// the parameters, because the servlet API ignores a request encoding that is set after the
		// parameters are parsed.
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// 强制转换编码
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");
		String uri = httpRequest.getRequestURI();
		String clientIp = RequestUtil.getIpAddr(httpRequest);
		// The attribute is null when no earlier step set it, and BeanUtils.isNotEmpty guards
		// against that before the Boolean is unboxed.
		Boolean loginTemporary = (Boolean) request.getAttribute("login.temporary");
		// Passes straight through when authorization or the permission filter is off, or the URI
		// is on the ignore list, or a temporary login hits a limit URL. For example,
		// loginTemporary = true and isLimitUrl(uri) = true skip every later check.
		if (!authorizationConfig.isEnable() || !authorizationConfig.isPermissionFilterEnable() || authorizationConfig.isIgnorePermissionUrl(uri) || ( BeanUtils.isNotEmpty(loginTemporary)&& loginTemporary && authorizationConfig.isLimitUrl(uri))) {
			if (logger.isTraceEnabled()) {
				logger.trace("requestURI {} is ignore.", uri);
			}
			logApiInvoke(uri, "ignore", "ignore", clientIp, "Y", "Ignore request");
			chain.doFilter(request, response);
			return;
		}
		// 打印上下文请求
		if (logger.isDebugEnabled()) {
			logger.debug("oauth client validate permission filter, request id: {}.", ContextUtil.getId());
			logger.debug("oauth client validate permission filter, thread id: {}.", Thread.currentThread().getId());
			logger.debug("oauth client validate permission filter, request path: {}.", uri);
		}
		Enumeration<String> headers = httpRequest.getHeaderNames();
		if (headers.hasMoreElements()) {
			String headerName = headers.nextElement();
			if (logger.isTraceEnabled()) {
				logger.trace("All header include {} = {}.", headerName, httpRequest.getHeader(headerName));
			}
		}

		// LOW 请求是匿名，直接返回
		String anonymousHeader = httpRequest.getHeader("X-Authorization-anonymous");
		String anonymousSecrectValue = secrectConfig.getAnonymousSecretValue();
		// The header must be non-blank and equal to the configured anonymous secret; equals is
		// called on the config value, so that value must be non-null.
		if (StringUtil.isNotBlank(anonymousHeader) && anonymousSecrectValue.equals(anonymousHeader)) {
			if (logger.isTraceEnabled()) {
				logger.trace("requestURI {} is anonymous.", uri);
			}
			logApiInvoke(uri, "anonymous", "anonymous", clientIp, "Y", "Anonymous request");
			chain.doFilter(request, response);
			return;
		}

		// ----------------------------------------------------------------------------获取当前用户
		// LOW 获取ClientId
		String clientId = ContextUtil.getCurrentClientId();
		if (logger.isDebugEnabled()) {
			logger.debug("authorization clientId is {}.", clientId);
		}
		// LOW 获取user
		String account = ContextUtil.getCurrentUserAccount();

		if (logger.isDebugEnabled()) {
			logger.debug("authorization account is {}.", account);
		}

		// TODO 是否考虑通过调用框架的内部服务，不经认证就可判断当前用户是否拥有权限
		String fromInner = httpRequest.getHeader("X-Authorization-inner");
		String innerSecrectValue = secrectConfig.getInnerSecretValue();

		if (logger.isDebugEnabled()) {
			// 只记录是否携带内部请求头，不输出其值
			logger.debug("oauth client validate permission filter, from inner is {}.", StringUtil.isNotBlank(fromInner));
		}
		// Inner requests need the configured inner secret in X-Authorization-inner. Unlike
		// anonymous ones, they are logged with the real client id and account, and they skip the
		// super-user and grant checks.
		if (StringUtil.isNotBlank(fromInner) && innerSecrectValue.equals(fromInner)) {
			if (logger.isDebugEnabled()) {
				logger.debug("execute next filter.");
			}
			logApiInvoke(uri, clientId, account, clientIp, "Y", "Inner request");
			chain.doFilter(request, response);
			return;
		}
		// Super users pass without a grant lookup. Otherwise an account or, failing that, a client
		// id is enough to ask hasGrant, and with both blank the request is refused with
		// ILLEGAL_PERMISSION.
		if (ContextUtil.isSuper()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Super user ignore authorization.");
			}
			logApiInvoke(uri, clientId, account, clientIp, "Y", "Super request");
			chain.doFilter(request, response);
		} else if (StringUtil.isNotBlank(account)) { // 获取当前用户成功
			hasGrant(request, response, chain, httpResponse, uri, clientId, account, clientIp);
		} else if (StringUtil.isNotBlank(clientId)) {
			hasGrant(request, response, chain, httpResponse, uri, clientId, account, clientIp);
		} else {
			logApiInvoke(uri, clientId, account, clientIp, "N", "No permission");
			response(httpResponse, uri);
		}
	}

	/**
	 * 是否有权限
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @param httpResponse
	 * @param uri
	 * @param clientId
	 * @param account
	 * @param clientIp
	 * @throws IOException
	 * @throws ServletException
	 */
	private void hasGrant(ServletRequest request, ServletResponse response, FilterChain chain, HttpServletResponse httpResponse, String uri, String clientId, String account, String clientIp) throws IOException, ServletException {
		// 获取请求方法
		String methodHeander = getHttpMethod(request);
		// The method and the API prefix come from inherited helpers and are sent, with uri,
		// clientId and account, to the inherited apiResult check.
		String apiPrefixHeader = getApiPrefix(request);
		APIResult<Boolean> apiResult = apiResult(uri, clientId, account, methodHeander, apiPrefixHeader);

		if (null != apiResult) {
			// Passes only when the result is a success and its data is true; a successful result
			// that carries false is handled as a refusal.
			if (apiResult.isSuccess() && apiResult.getData()) {
				// LOW 获取请求api，并有权限执行下一个过滤器
				logApiInvoke(uri, clientId, account, clientIp, "Y", "Success");
				chain.doFilter(request, response);
			} else {
				// The refusal cause is logged. The written code depends on the result variables,
				// checked in order: limit first, then submit.limit, else the generic
				// ILLEGAL_PERMISSION.
				logApiInvoke(uri, clientId, account, clientIp, "N", apiResult.getCause());
				// LOW 直接返回错误信息
				if(BeanUtils.isNotEmpty(apiResult.getVariable("limit"))) {
					response(httpResponse, StateEnum.ILLEGAL_PERMISSION_LIMIT.getCode(), I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_PERMISSION_LIMIT.getCode())), uri);
				}else if(BeanUtils.isNotEmpty(apiResult.getVariable("submit.limit"))) {
					response(httpResponse, StateEnum.ILLEGAL_PERMISSION_SUBMIT_LIMIT.getCode(), I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_PERMISSION_SUBMIT_LIMIT.getCode())), uri);
				}else {
					response(httpResponse, uri);
				}
			}
		} else {
			// A missing result is reported as BAD_REQUEST with a fixed message instead of a
			// permission error.
			response(httpResponse, StateEnum.BAD_REQUEST.getCode(), "apiResult is null!", uri);
		}
	}

	/**
	 * Shortcut for the generic refusal; its message is looked up under the i18n key "state."
	 * followed by the ILLEGAL_PERMISSION code.
	 */
	private void response(HttpServletResponse httpResponse, String uri) throws IOException {
		response(httpResponse, StateEnum.ILLEGAL_PERMISSION.getCode(), I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_PERMISSION.getCode())), uri);
	}

	/**
	 * Writes an APIResult as a JSON body and flushes it; the state is carried in the body and no
	 * HTTP status is set here. Cause and uri are joined by a colon, so cause "No access" with uri
	 * "/api/user" gives "No access:/api/user".
	 */
	private void response(HttpServletResponse httpResponse, int state, String cause, String uri) throws IOException {
		final APIResult<Object> result = new APIResult<Object>();
		result.setState(state);
		result.setCause(StringUtil.build(cause, ":", uri));
		logger.warn("response {}, state {}, cause {}.", state, state, StringUtil.build(cause, ":", uri));
		httpResponse.setContentType("application/json");

		httpResponse.getWriter().print(result.toString());
		httpResponse.getWriter().flush();
	}
}
