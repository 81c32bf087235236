/*
 * Spring fills this static field from ibps.tenant.enabled through the instance setter, and the
 * value is false when the property is unset. Reads made before the bean exists also return false.
 */
package com.lc.ibps.base.db.tenant.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 多租户设置
 *
 */
@Component
public class TenantUtil {

	private static boolean tenantEnabled;

	@Value("${ibps.tenant.enabled:false}")
	public void setTenantEnabled(boolean tenantEnabled) {
		TenantUtil.tenantEnabled = tenantEnabled;
	}

	public static boolean isTenantEnabled() {
		return tenantEnabled;
	}
}
