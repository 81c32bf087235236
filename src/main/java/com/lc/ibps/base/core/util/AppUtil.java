/*
 * Spring calls the instance setter with spring.application.name and stores the value in a static
 * field. Static callers get null until this bean has been created.
 */
package com.lc.ibps.base.core.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 当前应用
 *
 */
@Component
public class AppUtil {

	private static String applicationName;

	@Value("${spring.application.name}")
	public void setApplicationName(String applicationName) {
		AppUtil.applicationName = applicationName;
	}

	public static String getApplicationName() {
		return applicationName;
	}
}
