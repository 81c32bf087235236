/*
 * Spring injects the StringRedisTemplate through the instance setter into a public static field,
 * so static callers such as tests can reach Redis with string keys and values. The field is null
 * until this bean is created.
 */
package com.lc.ibps.cloud.redis.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 访问，键为普通字符串
 *
 */
@Component
public class RedisUtil {

	public static RedisTemplate<String, String> redisTemplate;

	@Autowired
	public void setRedisTemplate(StringRedisTemplate redisTemplate) {
		RedisUtil.redisTemplate = redisTemplate;
	}
}
