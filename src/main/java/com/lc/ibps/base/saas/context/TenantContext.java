/*
 * Reads and writes tenant data as request-scope attributes of the request bound to the current
 * thread. Every call therefore needs a bound request; without one, currentRequestAttributes throws
 * IllegalStateException. The setters store values under fixed names, and getTenantId returns what
 * setTenantId stored during the same request, or null if nothing was set.
 */
package com.lc.ibps.base.saas.context;

import java.util.Map;
import java.util.Optional;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求的租户上下文，保存在请求属性中
 *
 */
public class TenantContext {

	public static String getTenantHeaderValue(String defaultValue) {
		// The cast assumes the bound attributes wrap a servlet request.
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
		// Returns the X-Authorization-tenantid header when the request sends it; otherwise it
		// returns defaultValue, which may itself be null.
		return Optional.ofNullable(attributes.getRequest().getHeader("X-Authorization-tenantid")).orElse(defaultValue);
	}

	public static String getTenantId() {
		return (String) RequestContextHolder.currentRequestAttributes().getAttribute("tenantId", RequestAttributes.SCOPE_REQUEST);
	}

	public static void setTenantId(String tenantId) {
		set("tenantId", tenantId);
	}

	public static void setTenantAdmin(Boolean tenantAdmin) {
		set("tenantAdmin", tenantAdmin);
	}

	public static void setMainTenant(Object mainTenant) {
		set("mainTenant", mainTenant);
	}

	public static void setTenants(Object tenants) {
		set("tenants", tenants);
	}

	public static void setTenant(Map tenant) {
		set("tenant", tenant);
	}

	private static void set(String name, Object value) {
		RequestContextHolder.currentRequestAttributes().setAttribute(name, value, RequestAttributes.SCOPE_REQUEST);
	}
}
