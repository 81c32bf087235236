/*
 * getLocale turns a tag such as zh_CN into zh-CN before parsing it, and falls back to the JVM
 * default when the tag is blank. getMessage reads the messages bundle for the default locale.
 */
package com.lc.ibps.base.core.util;

import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 国际化，消息取自 classpath 的 messages.properties
 *
 */
public class I18nUtil {

	public static Locale getLocale(String lang) {
		return StringUtil.isBlank(lang) ? Locale.getDefault() : Locale.forLanguageTag(lang.replace('_', '-'));
	}

	public static String getMessage(String key) {
		return ResourceBundle.getBundle("messages").getString(key);
	}
}
