package com.lc.ibps.cloud.redis.config;

import com.lc.ibps.base.core.util.string.StringUtil;

import org.springframework.stereotype.Component;

/**
 * Redis 键
 *
 */
@Component
public class AppConfig {

	/**
	 * name 下 key 的 Redis 键，如 login.temporary:令牌
	 */
	public String getRedisKey(String name, String key) {
		// E.g. name login.temporary and key abc give login.temporary:abc.
		return StringUtil.build(name, ":", key);
	}
}
