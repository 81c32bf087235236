/*
 * Servlet filter that lets a request through only after its access token is verified. Disabled
 * filtering and ignored URIs pass straight through, as do requests whose anonymous header equals
 * the configured anonymous secret. Otherwise the token is taken from the same two headers and
 * parameter that AccessTokenGeneratorFilter uses, and it is verified for the tenant from the
 * tenant context. On success the user or client identity goes into the logging MDC and the request
 * context, and the chain continues. A token that fails to decrypt or parse is still admitted as a
 * temporary login when a matching Redis key exists. Other token failures end the request with a
 * JSON error body.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import cn.hutool.crypto.CryptoException;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.request.wrapper.HeaderRequestWrapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Component
public class AccessTokenValidatorFilter extends AbstractFilter implements Ordered {
    private static final Logger logger = LoggerFactory.getLogger(AccessTokenValidatorFilter.class);
    private AppConfig appConfig;

    @Autowired
    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @Override
    public int getOrder() {
        // Runs after AccessTokenGeneratorFilter at 10, so any minted token or anonymous header is
        // already on the request.
        return 20;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (logger.isDebugEnabled()) {
            logger.debug("accessTokenValidatorFilter initial.");
        }
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpRequest.setCharacterEncoding("UTF-8");
        httpResponse.setCharacterEncoding("UTF-8");

        String uri = httpRequest.getRequestURI();
        if (!authorizationConfig.isValidatorFilterEnable() || authorizationConfig.isIgnoreUrl(uri)) {
            if (logger.isTraceEnabled()) {
                // 忽略URL
                logger.trace("requestURI {} is ignore.", uri);
            }
            chain.doFilter(request, response);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("oauth client validate accessToken filter, request id: {}.", ContextUtil.getId());
            logger.debug("oauth client validate accessToken filter, thread id: {}.", Thread.currentThread().getId());
            logger.debug("oauth client validate accessToken filter, request path: {}.", uri);
            logger.debug("authorization enable is {}.", authorizationConfig.isEnable());
            logger.debug("ignoreUrls has {}.", JacksonUtil.toJsonString(authorizationConfig.getIgnoreUrls()));
        }

        Enumeration<String> headers = httpRequest.getHeaderNames();
        if (headers.hasMoreElements()) {
            String headerName = headers.nextElement();
            if (logger.isTraceEnabled()) {
                logger.trace("All header include {} = {}.", headerName, httpRequest.getHeader(headerName));
            }
        }

        String anonymousHeader = httpRequest.getHeader("X-Authorization-anonymous");
        String anonymousSecrectValue = secrectConfig.getAnonymousSecretValue();

        // Only an exact match with the configured anonymous secret skips the token check. Any
        // other value falls through to token validation.
        if (StringUtil.isNotBlank(anonymousHeader) && anonymousSecrectValue.equals(anonymousHeader)) {
            if (logger.isTraceEnabled()) {
                // 匿名访问URL
                logger.trace("requestURI {} is anonymous.", uri);
            }
            chain.doFilter(request, response);
            return;
        }

        String accessTokenHeader = httpRequest.getHeader("X-Authorization-access_token");
        String accessTokenHeaderNormal = httpRequest.getHeader("X-Authorization-access-token");
        String accessTokenParameter = httpRequest.getParameter("access_token");
        String systemId = httpRequest.getHeader("X-Authorization-systemid");
        String systemAlias = httpRequest.getHeader("X-Authorization-system-alias");

        if (logger.isDebugEnabled()) {
            logger.debug("authorization header {} is {}.", "X-Authorization-access_token", StringUtil.isBlank(accessTokenHeader) ? "blank" : "present");
            logger.debug("authorization header {} is {}.", "X-Authorization-access-token", StringUtil.isBlank(accessTokenHeaderNormal) ? "blank" : "present");
            logger.debug("authorization parameter {} is {}.", "access_token", StringUtil.isBlank(accessTokenParameter) ? "blank" : "present");
        }

        String accessToken = getAccessToken(accessTokenHeader, accessTokenHeaderNormal, accessTokenParameter);
        if (logger.isDebugEnabled()) {
            logger.debug("authorization accessToken is {}.", StringUtil.isBlank(accessToken) ? "blank" : "present");
        }

        // When none of the three sources holds a usable token, the request ends as an illegal
        // token with a 401 and an API log entry.
        if (StringUtil.isBlank(accessToken)) {
            createTokenIllegal(httpRequest, httpResponse, uri);
            return;
        }

        // 已交给后续过滤器时，其抛出的异常不是令牌错误，原样抛出
        boolean chained = false;
        try {
            String currentTenantId=TenantContext.getTenantHeaderValue("-999");

            // 获取到认证的用户
            APIResult<String> tokenResult = tokenVerify.verify(accessToken, true, false, currentTenantId);

            // The returned state picks the branch. Success sets identity and continues.
            // ILLEGAL_LIMIT_STATE continues marked as a temporary login. Any other state ends the
            // request with the verifier's result as the body.
            if (StateEnum.SUCCESS.getCode() == tokenResult.getState()) {
                // 获取授权方式获取授权用户信息
                String grantType = tokenResult.getVariable("grant.type").toString();
                String username = tokenResult.getData();
                String clientId = BeanUtils.isEmpty(tokenResult.getVariable("clientId")) ? "" : tokenResult.getVariable("clientId").toString();
                if (logger.isDebugEnabled()) {
                    logger.debug("authorization grant type is {}.", grantType);
                    logger.debug("authorization value is {}.", username);
                }
                // 授权码带用户信息
                if ("authorization_code".equalsIgnoreCase(grantType) || "password_credentials".equalsIgnoreCase(grantType)) {
                    Map<String,String> outContextMap=new HashMap<String,String>();
                    outContextMap.put("uid", StringUtil.build("user.", StringFormater.desensitizMobile(username)));
                    LogUtil.setMDC(outContextMap);
                    tokenVerify.setContextOnce(httpRequest, currentTenantId, accessToken, clientId, systemId, systemAlias, (Map) tokenResult.getVariable("context"));
                }
                // 客户端授权方式设置客户端ID和访问令牌
                else if ("client_credentials".equalsIgnoreCase(grantType)) {
                    Map<String,String> outContextMap=new HashMap<String,String>();
                    outContextMap.put("uid", StringUtil.build("client.", StringFormater.desensitizMobile(clientId)));
                    LogUtil.setMDC(outContextMap);
                    tokenVerify.setContextClientId(clientId);
                    tokenVerify.setContextAccessToken(accessToken);
                }
                else {
                    logger.warn("This grant type {} has not user info.", grantType);
                }
                // The token is set under both header spellings, so a token that arrived only as a
                // parameter is seen as a header by later code.
                HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
                mutableRequest.addHeader("X-Authorization-access_token", accessToken);
                mutableRequest.addHeader("X-Authorization-access-token", accessToken);

                chained = true;
                chain.doFilter(mutableRequest, response);

            } else if (StateEnum.ILLEGAL_LIMIT_STATE.getCode() == tokenResult.getState()) {
                // The login.temporary attribute marks the caller as a temporary login, and the
                // unwrapped original request is passed on.
                httpRequest.setAttribute("login.temporary", true);
                chained = true;
                chain.doFilter(httpRequest, response);
            } else {
                // The verifier's result becomes the body with no status change, unlike the 401
                // replies built by the helper methods.
                logger.error(tokenResult.toJsonString());
                response.setContentType("application/json");

                response.getWriter().print(tokenResult.toString());
                response.getWriter().flush();
            }
        }
        catch (CryptoException e) {
            if (chained) {
                throw e;
            }
            //token无法解析的情况，看是否是临时用户
            Boolean hasKey= RedisUtil.redisTemplate.hasKey(appConfig.getRedisKey("login.temporary",accessToken));
            // A null answer from hasKey is treated as no key.
            hasKey = Optional.ofNullable(hasKey).orElse(false);
            if (hasKey) {
                httpRequest.setAttribute("login.temporary", true);
                chain.doFilter(httpRequest, response);
            } else {
                createTokenIllegal(httpRequest, httpResponse, uri);
            }
        }
        catch (BaseException e) {
            if (chained) {
                throw e;
            }
            // An expired state gets the EXPIRED_TOKEN reply. A cause of ParseException or
            // BadPaddingException leads to the temporary-login lookup. Any other BaseException
            // gives state ERROR with a 401.
            if (StateEnum.EXPIRED_TOKEN.getCode() == e.getState()) {
                createTokenExpired(httpResponse, e);
            } else if(ExceptionUtil.isCausedBy(e, ParseException.class) || ExceptionUtil.isCausedBy(e, BadPaddingException.class)){
                //token无法解析的情况，看是否是临时用户
                Boolean hasKey= RedisUtil.redisTemplate.hasKey(appConfig.getRedisKey("login.temporary",accessToken));
                hasKey = Optional.ofNullable(hasKey).orElse(false);
                if (hasKey) {
                    httpRequest.setAttribute("login.temporary", true);
                    chain.doFilter(httpRequest, response);
                }else {
                    createTokenIllegal(httpRequest, httpResponse, uri);
                }
            } else {
                APIResult<Object> result = new APIResult<>();
                result.setState(StateEnum.ERROR.getCode());
                result.setCause(e.getMessage());
                logger.error(e.getMessage(), e);
                httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                httpResponse.setContentType("application/json");
                httpResponse.getWriter().print(result.toString());
                httpResponse.getWriter().flush();
            }
        }
        catch (Exception e) {
            if (chained) {
                throw e;
            }
            // Here only a BadPaddingException cause leads to the temporary-login lookup. Every
            // other exception becomes an ILLEGAL_REQUEST reply.
            if (ExceptionUtil.isCausedBy(e, BadPaddingException.class)) {
                //token无法解析的情况，看是否是临时用户
                Boolean hasKey= RedisUtil.redisTemplate.hasKey(appConfig.getRedisKey("login.temporary",accessToken));
                hasKey = Optional.ofNullable(hasKey).orElse(false);
                if (hasKey) {
                    httpRequest.setAttribute("login.temporary", true);
                    chain.doFilter(httpRequest, response);
                } else {
                    createTokenIllegal(httpRequest, httpResponse, uri);
                }
            } else {
                createIllegalRequest(httpResponse, uri, e);
            }
        }

    }

    /**
     * The HTTP status stays 200, so clients recognise expiry from the EXPIRED_TOKEN state in the
     * body. The exception message is the cause.
     */
    private void createTokenExpired(HttpServletResponse httpResponse, Exception e) throws IOException {
        APIResult<Object> result = new APIResult<>();
        result.setState(StateEnum.EXPIRED_TOKEN.getCode());
        result.setCause(e.getMessage());
        logger.error(e.getMessage(), e);
        httpResponse.setStatus(HttpServletResponse.SC_OK);
        httpResponse.setContentType("application/json");
        httpResponse.getWriter().print(result.toString());
        httpResponse.getWriter().flush();
        return;
    }

    /**
     * State ILLEGAL_REQUEST and status 401. The cause joins the exception message and the URI with
     * a colon.
     */
    private void createIllegalRequest(HttpServletResponse httpResponse, String uri, Exception e) throws IOException {
        // 其他异常
        APIResult<Object> result = new APIResult<>();
        result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
        result.setCause(StringUtil.build(e.getMessage(), ":", uri));
        logger.error(e.getMessage(), e);
        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        httpResponse.setContentType("application/json");
        httpResponse.getWriter().print(result.toString());
        httpResponse.getWriter().flush();
        return;
    }

    /**
     * The cause is the localized text under "state." plus the ILLEGAL_TOKEN code, and that text
     * plus the URI is logged. The call is recorded through logApiInvoke with "illegal"
     * placeholders and status N before the 401 reply.
     */
    private void createTokenIllegal(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String uri) throws IOException {
        APIResult<Object> result = new APIResult<>();
        result.setState(StateEnum.ILLEGAL_TOKEN.getCode());
        result.setCause(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_TOKEN.getCode())));
        String clientIp = RequestUtil.getIpAddr(httpRequest);
        logApiInvoke(uri, "illegal", "illegal", clientIp, "N", StateEnum.ILLEGAL_TOKEN.getText());
        logger.error(StringUtil.build(I18nUtil.getMessage(StringUtil.build("state.", StateEnum.ILLEGAL_TOKEN.getCode())), ":", uri));
        httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        httpResponse.setContentType("application/json");
        httpResponse.getWriter().print(result.toString());
        httpResponse.getWriter().flush();
        return;
    }
}
