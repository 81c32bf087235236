/*
 * Servlet filter that runs before token validation and decides how a request enters the chain.
 * Unless it is switched off or the URI is ignored, it asks the platform verifier whether the
 * request is anonymous. Anonymous requests get the anonymous secret added as a header unless the
 * verifier flagged a limit. Other requests, when authorization is enabled, carry the matching
 * request secret and target a secret URL, get an access token from the tenant token service
 * whenever they bring none. When framework authorization is off, that generation path runs for
 * every non-anonymous request without the secret check.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.saas.token.ITenantTokenService;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.request.wrapper.HeaderRequestWrapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;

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
public class AccessTokenGeneratorFilter extends AbstractFilter implements Ordered {

    private static final Logger logger = LoggerFactory.getLogger(AccessTokenGeneratorFilter.class);

    private ITenantTokenService tenantTokenService;

    @Autowired
    public void setTenantTokenService(ITenantTokenService tenantTokenService) {
        this.tenantTokenService = tenantTokenService;
    }

    @Override
    public int getOrder() {
        // A lower order runs earlier, so this filter precedes AccessTokenValidatorFilter at 20 and
        // the headers it adds are already present there.
        return 10;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (logger.isDebugEnabled()) {
            logger.debug("accessTokenGeneratorFilter initial.");
        }
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpRequest.setCharacterEncoding("UTF-8");
        httpResponse.setCharacterEncoding("UTF-8");

        String uri = httpRequest.getRequestURI();
        String clientIp = RequestUtil.getIpAddr(httpRequest);
        if (!authorizationConfig.isGeneratorFilterEnable() || authorizationConfig.isIgnoreUrl(uri)) {
            if (logger.isTraceEnabled()) {
                // 忽略URL
                logger.trace("requestURI {} is ignore.", uri);
            }
            chain.doFilter(request, response);
            return;
        }
        // 若请求的为匿名访问请求，则请求头加上特定secret
        String methodHeander = getHttpMethod(request);
        String apiPrefixHeader=getApiPrefix(request);
        // The method comes from the request line and the prefix defaults to "/". A null verdict
        // means the verifier gave no answer, and the request ends with 400 and a JSON body.
        APIResult<Boolean> anonResult = anonResult(uri, methodHeander,apiPrefixHeader);
        if (null == anonResult) {
            APIResult<Object> result = new APIResult<>();
            result.setState(StateEnum.BAD_REQUEST.getCode());
            result.setCause("anonResult is null!");
            httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            httpResponse.setContentType("application/json");
            httpResponse.getWriter().print(result.toString());
            response.getWriter().flush();
            return;
        }

        // 匿名校验失败，返回错误结果
        if (!anonResult.isSuccess()) {
            // The rejection is logged with the placeholder client and account "exception", and the
            // verifier's own result is written as the body. No status is set here, so the response
            // keeps its default.
            logApiInvoke(uri, "exception", "exception", clientIp, "N", anonResult.getCause());
            httpResponse.getWriter().print(anonResult.toString());
            return;
        }

        // 匿名访问
        boolean isAnonymous = anonResult.getData();
        if(isAnonymous) {
            // An empty limit variable lets the call through. The added anonymous header is what
            // AccessTokenValidatorFilter compares in order to skip the token check. A non-empty
            // limit ends the request with the verifier's result and a log entry.
            if (BeanUtils.isEmpty(anonResult.getVariable("limit"))) {
                HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
                mutableRequest.addHeader("X-Authorization-anonymous", secrectConfig.getAnonymousSecretValue());
                chain.doFilter(mutableRequest, response);
            } else {
                // anonymous限流
                logApiInvoke(uri, "anonymous", "anonymous", clientIp, "N", "Anonymous request limited");
                httpResponse.getWriter().print(anonResult.toString());
            }
            return;
        }

        // 非匿名访问请求, 验证secret
        String secretHeader = httpRequest.getHeader("X-Authorization-secret");
        String secretParameter = httpRequest.getParameter("secret");
        // The header takes precedence over the secret parameter, because getFirstValue returns the
        // first usable value.
        secretHeader = getFirstValue(secretHeader, secretParameter);
        String requestSecretValue = secrectConfig.getRequestSecretValue();
        if (logger.isDebugEnabled()) {
            logger.debug("requestSecretValue is {}", StringUtil.isBlank(requestSecretValue) ? "blank" : "set");
        }
        // 框架启用认证
        if (authorizationConfig.isEnable()) {
            // A token is minted only when the secret feature is on, the secret is present and
            // exactly equals the configured one, and the URI is a secret URL. Failing any one of
            // these sends the request on unchanged, leaving the validator to require a token.
            if (!authorizationConfig.isGeneratorFilterSecretEnable() || StringUtil.isBlank(secretHeader) || !secrectConfig.getRequestSecretValue().equals(secretHeader) || !authorizationConfig.isSecretUrl(uri)) {
                chain.doFilter(request, response);
                return;
            }
        }

        generating(request, response, chain, httpRequest, httpResponse, uri);
    }

    private void generating(ServletRequest request, ServletResponse response, FilterChain chain, HttpServletRequest httpRequest, HttpServletResponse httpResponse, String uri) throws IOException, ServletException {
        // 已交给后续过滤器时，其抛出的异常原样抛出
        boolean chained = false;
        try {

            String accessTokenHeader = httpRequest.getHeader("X-Authorization-access_token");
            String accessTokenHeaderNormal = httpRequest.getHeader("X-Authorization-access-token");
            String accessTokenParameter = httpRequest.getParameter("access_token");

            if (logger.isDebugEnabled()) {
                logger.debug("authorization header {} is {}.", "X-Authorization-access_token", StringUtil.isBlank(accessTokenHeader) ? "blank" : "present");
                logger.debug("authorization header {} is {}.", "X-Authorization-access-token", StringUtil.isBlank(accessTokenHeaderNormal) ? "blank" : "present");
                logger.debug("authorization parameter {} is {}.", "access_token", StringUtil.isBlank(accessTokenParameter) ? "blank" : "present");
            }

            // Lookup order is the underscore header, then the hyphen header, then the access_token
            // parameter. A caller-supplied token is passed on untouched and never replaced.
            String requestAccessToken = getAccessToken(accessTokenHeader, accessTokenHeaderNormal, accessTokenParameter);
            if (logger.isDebugEnabled()) {
                logger.debug("authorization request accessToken is {}.", StringUtil.isBlank(requestAccessToken) ? "blank" : "present");
            }
            if (StringUtil.isBlank(requestAccessToken)) {
                // access_token为空
                if (logger.isDebugEnabled()) {
                    logger.debug("oauth client auto generate accessToken filter, request id: {}.", ContextUtil.getId());
                    logger.debug("oauth client auto generate accessToken filter, thread id: {}.", Thread.currentThread().getId());
                    logger.debug("oauth client auto generate accessToken filter, request path: {}.", uri);
                }
                // A token is minted only when none came in. It is set under both header spellings
                // so that code reading either name finds it.
                String accessToken = tenantTokenService.getAccessToken();
                if (logger.isDebugEnabled()) {
                    logger.debug("Generated accessToken is {}.", StringUtil.isBlank(accessToken) ? "blank" : "present");
                }

                HeaderRequestWrapper mutableRequest = new HeaderRequestWrapper(httpRequest);
                mutableRequest.addHeader("X-Authorization-access_token", accessToken);
                mutableRequest.addHeader("X-Authorization-access-token", accessToken);
                // The flag is set just before the hand-off. Exceptions from later filters or the
                // servlet then escape unchanged, while failures during token lookup or minting
                // become a 401 JSON reply below.
                chained = true;
                chain.doFilter(mutableRequest, response);
                return;
            } else {
                chained = true;
                chain.doFilter(request, response);
                return;
            }
        } catch (Exception e) {
            if (chained) {
                throw e;
            }
            APIResult<Object> result = new APIResult<>();
            result.setState(StateEnum.ILLEGAL_REQUEST.getCode());
            // The cause joins the message and the URI with a colon, so message "boom" on /api/a
            // gives "boom:/api/a".
            result.setCause(StringUtil.build(e.getMessage(), ":", uri));
            logger.error(e.getMessage(), e);
            httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            httpResponse.setContentType("application/json");
            httpResponse.getWriter().print(result.toString());
            httpResponse.getWriter().flush();
            return;
        }
    }
}
