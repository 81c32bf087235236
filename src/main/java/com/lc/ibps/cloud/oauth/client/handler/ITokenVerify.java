/*
 * Contract for token handling that also fills the per-request context. Implementations supply
 * token issue and verification, the conversion and JWT switches, and the tenant-center lookup. The
 * default methods copy request and token data into ContextUtil and TenantContext. setContextOnce
 * stores the IP, URI, token, client, system and locale, then picks a user and tenant setter from
 * isJwt and isDirect. setContextAllInner reads user, employee, position, org, roles and tenant
 * fields from the data map, while setJwtContextAllInner sets only the user and fetches the tenant
 * fields through requestTenantContext.
 */
package com.lc.ibps.cloud.oauth.client.handler;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.map.MapUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyRolePo;
import com.lc.ibps.org.party.persistence.entity.PartyEmployeePo;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyPositionPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token 认证处理接口
 *
 */
public interface ITokenVerify extends IBaseVerify {
	/**
	 * Interface fields are implicitly public static final, so every implementation's default
	 * methods share this logger.
	 */
	Logger LOGGER = LoggerFactory.getLogger(ITokenVerify.class);

	/**
	 * Selects how setContextAllInner turns map entries into entities: true uses Hutool MapUtil and
	 * Convert, false uses JacksonUtil.
	 */
	boolean isConvertEnabled();

	/**
	 * Together with isDirect, picks the setter in setContextOnce; only JWT without direct mode
	 * goes to setJwtContextAllInner.
	 */
	boolean isJwt();

	boolean isDirect();

	/**
	 * 申请access_token
	 *
	 * @param clientId
	 * @param clientSecret
	 * @param grantType
	 * @param username
	 * @param password
	 * @param tenantId
	 * @param systemId
	 * @param systemAlias
	 * @return
	 */
	APIResult<TokenEntity> accessToken(String clientId, String clientSecret, String grantType, String username, String password, String tenantId, String systemId, String systemAlias);

	/**
	 * 验证accessToken
	 *
	 * @return
	 */
	APIResult<String> verify(String accessToken, boolean jwt, boolean direct, String uri);

	default void setContextOnce(HttpServletRequest request, String accessToken, String clientId, String systemId, Map<String, Object> data) {
		// Passes "-999" as the tenant and null as the system alias. When request is non-null, the
		// full overload replaces that tenant id with the header or parameter value.
		setContextOnce(request, "-999", accessToken, clientId, systemId, null, data);
	}

	/**
	 * 把上下文相关设置到ThreadLocal
	 *
	 * @param request
	 *            http请求
	 * @param accessToken
	 *            token
	 * @param clientId
	 *            app
	 * @param systemId
	 *            系统Id
	 * @param data
	 *            包含:
	 *            <ul>
	 *            <li><b>user</b> 当前用户</li>
	 *            <li><b>employee</b> 当前员工</li>
	 *            <li><b>org</b> 当前组织</li>
	 *            <li><b>mainPosition</b> 用户为单主岗状况</li>
	 *            <li><b>role</b> 角色列表</li>
	 *            </ul>
	 */
	default void setContextOnce(HttpServletRequest request, String tenantId, String accessToken, String clientId, String systemId, String systemAlias, Map<String, Object> data) {
		// Each setter writes to ContextUtil. The IP, URI and locale setters return without change
		// when the request is empty, so a null request still sets the token, client and system
		// values.
		setContextIp(request);
		setContextUri(request);
		setContextAccessToken(accessToken);
		setContextClientId(clientId);
		setCurrentSystemId(systemId);
		setCurrentSystemAlias(systemAlias);
		// 设置语言
		setContextLocale(request);
		// The passed tenantId survives only when request is null.
		String currentTenantId = tenantId;
		// 获取租户（中心租户）
		if (Objects.nonNull(request)) {
			// The X-Authorization-tenantid header wins over the tenantId parameter. With neither
			// present the id becomes null, and the setters then fall back to a tenant id from
			// their data.
			currentTenantId = Optional.ofNullable(request.getHeader("X-Authorization-tenantid")).orElse(request.getParameter("tenantId"));
		}
		// State is always SUCCESS and cause null here, so the setters below throw only on empty
		// data.
		if (isJwt()) {
			// JWT不验证时
			if (isDirect()) {
				setContextAllInner(StateEnum.SUCCESS.getCode(), null, currentTenantId, data);
			} else {
				setJwtContextAllInner(StateEnum.SUCCESS.getCode(), null, accessToken, currentTenantId, data);
			}
		} else {
			setContextAllInner(StateEnum.SUCCESS.getCode(), null, currentTenantId, data);
		}
	}

	default void setJwtContextAllInner(int state, String cause, String accessToken, String currentTenantId, Map<String, Object> data) {
		// Throws a RuntimeException with cause as its message when state is not SUCCESS or data is
		// empty.
		if (StateEnum.SUCCESS.getCode() != state || BeanUtils.isEmpty(data)) {
			throw new RuntimeException(cause);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("set current data {}", data);
		}
		// The user entry is cast directly, so in this path it must already be a PartyUserPo
		// instance rather than a map.
		final PartyUserPo user = (PartyUserPo) data.get("user");
		ContextUtil.setCurrentUser(user);
		// Tenant fields come from a requestTenantContext call keyed by token, account and tenant
		// id instead of from data. A failed result is rethrown with its own state and cause.
		if (TenantUtil.isTenantEnabled()) {
			final String username = user.getAccount();
			final APIResult<Map<String, Object>> requestTenantContext = requestTenantContext(accessToken, username, currentTenantId);
			if (requestTenantContext.isFailed()) {
				 throw new NotRequiredI18nException(requestTenantContext.getState(), requestTenantContext.getCause());
			}
			final Map<String, Object> tenantData = requestTenantContext.getData();
			// An explicit tenant id wins; otherwise the tenant center's tenantId is used, or null
			// when it is absent.
			if (StringUtil.isBlank(currentTenantId)) {
				final Object tenantId = tenantData.get("tenantId");
				TenantContext.setTenantId(BeanUtils.isEmpty(tenantId) ? null : tenantId.toString());
			} else {
				TenantContext.setTenantId(currentTenantId);
			}
			final Object isTenantAdmin = tenantData.get("isTenantAdmin");
			// Boolean.valueOf gives true only for the text "true", ignoring case; an absent value
			// becomes false.
			TenantContext.setTenantAdmin(Boolean.valueOf(BeanUtils.isEmpty(isTenantAdmin) ? "false" : isTenantAdmin.toString()));
			final Object mainTenant = tenantData.get("mainTenant");
			TenantContext.setMainTenant(BeanUtils.isEmpty(mainTenant) ? null : mainTenant);
			final Object tenants = tenantData.get("tenants");
			TenantContext.setTenants(BeanUtils.isEmpty(tenants) ? null : tenants);

			// The first tenant map whose id equals the current tenant id becomes the current
			// tenant. String.equals against the map value means a non-String id never matches, and
			// with no match setTenant is not called.
			if (BeanUtils.isNotEmpty(tenants)) {
				for (Map ten : (List<Map>) tenants) {
					if (TenantContext.getTenantId().equals(ten.get("id"))) {
						TenantContext.setTenant(ten);
						break;
					}
				}
			}
		}
	}


	/**
	 * 设置上下文
	 *
	 * @param state
	 * @param cause
	 * @param currentTenantId
	 * @param data
	 */
	default void setContextAllInner(int state, String cause, String currentTenantId, Map<String, Object> data) {
		if (StateEnum.SUCCESS.getCode() != state || BeanUtils.isEmpty(data)) {
			throw new RuntimeException(cause);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("set current data {}", data);
		}

		// Read once so that every entity below is converted the same way.
		final boolean isConvertEnabled = this.isConvertEnabled();

		// LOW 设置当前用户
		PartyUserPo user = null;
		if (isConvertEnabled) {
			user = MapUtil.get(data, "user", PartyUserPo.class);
		} else {
			user = JacksonUtil.getDTOByObject(data.get("user"), PartyUserPo.class);
		}

		PartyEmployeePo employee = null;
		if (isConvertEnabled) {
			employee = MapUtil.get(data, "employee", PartyEmployeePo.class);
		} else {
			employee = JacksonUtil.getDTOByObject(data.get("employee"), PartyEmployeePo.class);
		}

		// Email, mobile and wcAccount are copied from the employee onto the user before the user
		// is stored, so the user must be non-null whenever an employee is present.
		if (BeanUtils.isNotEmpty(employee)) {
			user.setEmail(employee.getEmail());
			user.setMobile(employee.getMobile());
			user.setWcAccount(employee.getWcAccount());
		}
		ContextUtil.setCurrentUser(user);

		// LOW 设置当前岗位
		PartyPositionPo position = null;
		if (isConvertEnabled) {
			position = MapUtil.get(data, "mainPosition", PartyPositionPo.class);
		} else {
			position = JacksonUtil.getDTOByObject(data.get("mainPosition"), PartyPositionPo.class);
		}
		ContextUtil.setCurrentPosition(position);

		// LOW 设置当前组织
		PartyOrgPo org = null;
		if (isConvertEnabled) {
			org = MapUtil.get(data, "org", PartyOrgPo.class);
		} else {
			org = JacksonUtil.getDTOByObject(data.get("org"), PartyOrgPo.class);
		}
		ContextUtil.setCurrentOrg(org);

		// LOW 设置当前角色
		final Object roleObject = data.get("role");
		List<DefaultPartyRolePo> roles = null;
		// In the Hutool path each role map is converted one by one, and a null or empty list
		// leaves roles null. The Jackson path hands the raw list to JacksonUtil.
		if (isConvertEnabled) {
			final List<Map<String, Object>> roleMaps = (List<Map<String, Object>>) roleObject;
			if (BeanUtils.isNotEmpty(roleMaps)) {
				roles = new ArrayList<>();
				for (Map<String, Object> roleMap : roleMaps) {
					roles.add(Convert.convert(DefaultPartyRolePo.class, roleMap));
				}
			}
		} else {
			roles = JacksonUtil.getDTOListByObject((List<?>) roleObject, DefaultPartyRolePo.class);
		}
		ContextUtil.setCurrentRole(roles);

		/////////////////////////// 设置租户上下文
		if (TenantUtil.isTenantEnabled()) {
			// Unlike the JWT path, the tenant fields are read from the same data map, with the
			// same precedence: the explicit tenant id first, else the tenantId entry in data.
			if (StringUtil.isBlank(currentTenantId)) {
				// 默认信息
				final Object tenantId = data.get("tenantId");
				TenantContext.setTenantId(BeanUtils.isEmpty(tenantId) ? null : tenantId.toString());
			} else {
				TenantContext.setTenantId(currentTenantId);
			}
			final Object isTenantAdmin = data.get("isTenantAdmin");
			TenantContext.setTenantAdmin(Boolean.valueOf(BeanUtils.isEmpty(isTenantAdmin) ? "false" : isTenantAdmin.toString()));
			final Object mainTenant = data.get("mainTenant");
			TenantContext.setMainTenant(BeanUtils.isEmpty(mainTenant) ? null : mainTenant);
			final Object tenants = data.get("tenants");
			TenantContext.setTenants(BeanUtils.isEmpty(tenants) ? null : tenants);

			// Same lookup as in setJwtContextAllInner: the first tenant map whose id equals the
			// current tenant id.
			if (BeanUtils.isNotEmpty(tenants)) {
				for (Map ten : (List<Map>) tenants) {
					if (TenantContext.getTenantId().equals(ten.get("id"))) {
						TenantContext.setTenant(ten);
						break;
					}
				}
			}
		}
	}

	/**
	 * 从租户中心获取上下文
	 *
	 * @param accessToken
	 * @param username
	 * @param tenantId
	 * @return
	 */
	APIResult<Map<String, Object>> requestTenantContext(String accessToken, String username, String tenantId);

	default void setContextIp(HttpServletRequest request) {
		if (BeanUtils.isEmpty(request)) {
			return;
		}
		// 获取当前 IP
		final String ip = RequestUtil.getIpAddr(request);
		ContextUtil.setCurrentUserIp(ip);
	}

	/**
	 * Strips the context path and its trailing slash, so context "/app" with URI "/app/api/user"
	 * gives "api/user". With a blank context the separator is empty and the full URI "/api/user"
	 * is kept. A URI that lacks the context plus slash gives an empty string.
	 */
	default void setContextUri(HttpServletRequest request) {
		if (BeanUtils.isEmpty(request)) {
			return;
		}
		// 获取当前url
		String ctx = request.getContextPath();
		// LOW 请求地址
		final String href = StringUtils.substringAfter(request.getRequestURI(), StringUtil.isNotBlank(ctx) ? StringUtil.build(ctx, "/") : "");
		ContextUtil.setCurrentUri(href);
	}

	default void setContextAccessToken(String accessToken) {
		// 设置当前token
		ContextUtil.setCurrentAccessToken(accessToken);
	}

	default void setContextClientId(String clientId) {
		// 设置当前clientId
		ContextUtil.setCurrentClientId(clientId);
	}

	default void setCurrentSystemId(String systemId) {
		ContextUtil.setCurrentSystemId(systemId);
	}

	default void setCurrentSystemAlias(String systemAlias) {
		ContextUtil.setCurrentSystemAlias(systemAlias);
	}

	/**
	 * 设置语言
	 *
	 * @param request
	 */
	default void setContextLocale(HttpServletRequest request) {
		if (BeanUtils.isEmpty(request)) {
			return;
		}
		String key = "lang";
		// The lang parameter takes precedence over a lang header, and the chosen text, possibly
		// null, goes to I18nUtil.getLocale.
		String lang = Optional.ofNullable(request.getParameter(key)).orElse(request.getHeader(key));
		final Locale locale = I18nUtil.getLocale(lang);
		ContextUtil.setLocale(locale);
	}
}
