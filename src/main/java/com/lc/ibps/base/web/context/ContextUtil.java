/*
 * Keeps per-request user, organisation and client details as request-scope attributes of the
 * request bound to the current thread. Every accessor goes through get or set, which throw
 * IllegalStateException when no request is bound. A getter returns what the matching setter stored
 * in the same request, and returns null when nothing was stored; isSuper returns false in that
 * case.
 */
package com.lc.ibps.base.web.context;

import com.lc.ibps.org.party.persistence.entity.DefaultPartyRolePo;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyPositionPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 当前请求的上下文（用户、客户端、令牌等），保存在请求属性中
 *
 */
public class ContextUtil {

	/**
	 * 当前请求ID
	 */
	public static String getId() {
		// The id is created lazily: the first call in a request stores a random UUID, and later
		// calls in the same request return that same id.
		String id = (String) get("id");
		if (id == null) {
			id = UUID.randomUUID().toString();
			set("id", id);
		}
		return id;
	}

	public static void setCurrentUser(PartyUserPo user) {
		set("currentUser", user);
	}

	public static String getCurrentUserAccount() {
		PartyUserPo user = (PartyUserPo) get("currentUser");
		return user == null ? null : user.getAccount();
	}

	/**
	 * 当前用户是否超级用户
	 */
	public static boolean isSuper() {
		PartyUserPo user = (PartyUserPo) get("currentUser");
		// Only the exact text Y counts. A missing user, a null flag or a lowercase y all give
		// false.
		return user != null && "Y".equals(user.getIsSuper());
	}

	public static void setCurrentPosition(PartyPositionPo position) {
		set("currentPosition", position);
	}

	public static void setCurrentOrg(PartyOrgPo org) {
		set("currentOrg", org);
	}

	public static void setCurrentRole(List<DefaultPartyRolePo> roles) {
		set("currentRole", roles);
	}

	public static void setCurrentUserIp(String ip) {
		set("currentUserIp", ip);
	}

	public static void setCurrentUri(String uri) {
		set("currentUri", uri);
	}

	public static void setCurrentAccessToken(String accessToken) {
		set("currentAccessToken", accessToken);
	}

	public static void setCurrentClientId(String clientId) {
		set("currentClientId", clientId);
	}

	public static String getCurrentClientId() {
		return (String) get("currentClientId");
	}

	public static void setCurrentSystemId(String systemId) {
		set("currentSystemId", systemId);
	}

	public static void setCurrentSystemAlias(String systemAlias) {
		set("currentSystemAlias", systemAlias);
	}

	public static void setLocale(Locale locale) {
		set("locale", locale);
	}

	/**
	 * Shared by all accessors, so each attribute name must be spelled the same way in its setter
	 * and its getter.
	 */
	private static Object get(String name) {
		return RequestContextHolder.currentRequestAttributes().getAttribute(name, RequestAttributes.SCOPE_REQUEST);
	}

	private static void set(String name, Object value) {
		RequestContextHolder.currentRequestAttributes().setAttribute(name, value, RequestAttributes.SCOPE_REQUEST);
	}
}
