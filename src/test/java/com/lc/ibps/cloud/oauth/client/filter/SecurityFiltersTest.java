/*
 * Integration tests that start the example application on a random port and send real HTTP
 * requests through the three filters. Each call checks the HTTP status and then either the
 * handler's context map or the state in an error body. Tokens are requested through ITokenVerify,
 * Redis is written directly for temporary logins, and one test drives two filters by hand on a
 * mock request. State codes follow StateEnum: 6001 illegal token, 6002 expired, 6004 no
 * permission, 6005 and 6006 call limits.
 */
package com.lc.ibps.cloud.oauth.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.CryptoException;
import cn.hutool.crypto.SecureUtil;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.oauth.client.handler.ITokenVerify;
import com.lc.ibps.cloud.oauth.entity.TokenEntity;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import javax.servlet.FilterChain;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 三个过滤器的各项功能，经示例应用、stubs/ 的替身（数据见 stubs/ibps.properties）和 Redis
 *
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SecurityFiltersTest {

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private ITokenVerify tokenVerify;
	@Autowired
	private AppConfig appConfig;
	@Autowired
	private AccessTokenGeneratorFilter generatorFilter;
	@Autowired
	private AccessTokenValidatorFilter validatorFilter;
	/**
	 * This is the key DefaultTokenVerify decrypts with, so tokens encrypted here pass the local
	 * decryption step.
	 */
	@Value("${ibps.oauth.token-key}")
	private String tokenKey;

	@Test
	void anonymousUrlPassesWithoutTokenUntilItsCountIsUsedUp() {
		// A reply containing the account key, even with a null value, is the handler's map, which
		// shows the request reached the application.
		assertTrue(call(200, "/public/page").containsKey("account"));
		// The first call counts against this URL's anonymous allowance. The second is still
		// expected to return 200, but as a result body whose variables carry limit "1".
		call(200, "/public-once/page");
		assertEquals("1", ((Map) call(200, "/public-once/page").get("variables")).get("limit"));
		// 只对 GET 匿名的地址：POST 要验证令牌和权限，X-Authorization-method 请求头不改变请求的方法
		assertTrue(call(200, "/public-read/page").containsKey("account"));
		String bob = token("ibps", "ibps-secret", "password_credentials", "bob", "bob-pass");
		// Expects 6004 inside a 200 reply. This shows that bob's token was accepted and that the
		// permission check ran for the POST.
		assertEquals(6004, call(HttpMethod.POST, 200, "/public-read/page?access_token=" + bob, "X-Authorization-method", "get").get("state"));
	}

	@Test
	void requestSecretOnSecretUrlGetsClientToken() {
		// The right request secret on a secret URL produces a client token, so the handler sees
		// client id ibps. A wrong secret yields 401 with 6001.
		assertEquals("ibps", call(200, "/secret/page", "X-Authorization-secret", "request-secret").get("clientId"));
		assertEquals(6001, call(401, "/secret/page", "X-Authorization-secret", "wrong-secret").get("state"));
	}

	@Test
	void tokenSetsUserTenantOrClientContext() {
		String alice = token("ibps", "ibps-secret", "password_credentials", "alice", "alice-pass");
		// The token is sent in a header; with no tenant header, the expected tenant is t1.
		Map<String, Object> context = call(200, "/api/page", "X-Authorization-access-token", alice);
		assertEquals("alice", context.get("account"));
		assertEquals("t1", context.get("tenantId"));
		// The same token is sent as the access_token query parameter, and the
		// X-Authorization-tenantid header switches the tenant to t2.
		assertEquals("t2", call(200, "/api/page?access_token=" + alice, "X-Authorization-tenantid", "t2").get("tenantId"));
		// The underscore header spelling is also accepted. A client_credentials token sets the
		// client id and leaves account null.
		context = call(200, "/api/page", "X-Authorization-access_token", token("ibps", "ibps-secret", "client_credentials", null, null));
		assertEquals("ibps", context.get("clientId"));
		assertNull(context.get("account"));
	}

	@Test
	void missingExpiredForeignAndLimitedTokens() throws InterruptedException {
		// A request with no token at all gets 401 with 6001.
		assertEquals(6001, call(401, "/api/page").get("state"));
		// The test relies on tokens for client short expiring within the 1.1 s sleep, so the later
		// call gets 6002 inside a 200 reply.
		String expired = token("short", "short-secret", "client_credentials", null, null);
		Thread.sleep(1100);
		assertEquals(6002, call(200, "/api/page?access_token=" + expired).get("state"));
		// Encrypted with the shared key and valid for another minute, but never issued by the
		// service; the call is still expected to fail with 6001.
		String notIssued = SecureUtil.aes(tokenKey.getBytes()).encryptHex("{\"username\":\"alice\",\"grantType\":\"password_credentials\",\"expireTime\":" + (System.currentTimeMillis() + 60000) + "}");
		assertEquals(6001, call(200, "/api/page?access_token=" + notIssued).get("state"));
		// A random suffix keeps the Redis key unique for each run, so an entry left by an earlier
		// run cannot make the first check pass.
		String foreign = "foreign-" + UUID.randomUUID();
		assertEquals(6001, call(401, "/temp/page?access_token=" + foreign).get("state"));
		// Stores the key login.temporary:foreign-<uuid> for one minute; once it exists, the same
		// undecryptable token passes /temp/page.
		RedisUtil.redisTemplate.opsForValue().set(appConfig.getRedisKey("login.temporary", foreign), "1", Duration.ofMinutes(1));
		assertTrue(call(200, "/temp/page?access_token=" + foreign).containsKey("account"));
		// guest's token reaches /temp/page but gets 6004 on /api/page.
		String limited = token("ibps", "ibps-secret", "password_credentials", "guest", "guest-pass");
		assertTrue(call(200, "/temp/page?access_token=" + limited).containsKey("account"));
		assertEquals(6004, call(200, "/api/page?access_token=" + limited).get("state"));
	}

	@Test
	void permissionOfGrantedUngrantedSuperInnerFreeAndLimitedCalls() {
		String alice = token("ibps", "ibps-secret", "password_credentials", "alice", "alice-pass");
		String bob = token("ibps", "ibps-secret", "password_credentials", "bob", "bob-pass");
		assertEquals("alice", call(200, "/api/page?access_token=" + alice).get("account"));
		// bob has a valid token but lacks permission for /api/page.
		assertEquals(6004, call(200, "/api/page?access_token=" + bob).get("state"));
		// With the inner secret header, the same request from bob reaches the handler.
		assertEquals("bob", call(200, "/api/page?access_token=" + bob, "X-Authorization-inner", "inner-secret").get("account"));
		// bob reaches /free/page without being refused.
		assertEquals("bob", call(200, "/free/page?access_token=" + bob).get("account"));
		assertEquals("admin", call(200, "/any/page?access_token=" + token("ibps", "ibps-secret", "password_credentials", "admin", "admin-pass")).get("account"));
		// The first call is allowed; a second call on the same path gets 6005.
		call(200, "/api/limited/page?access_token=" + alice);
		assertEquals(6005, call(200, "/api/limited/page?access_token=" + alice).get("state"));
		// Same pattern for the submit limit: the second call gets 6006.
		call(200, "/api/submit/page?access_token=" + alice);
		assertEquals(6006, call(200, "/api/submit/page?access_token=" + alice).get("state"));
	}

	@Test
	void exceptionAfterTheFiltersPassIsNotATokenError() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/secret/page");
		request.addHeader("X-Authorization-secret", "request-secret");
		// Bound to RequestContextHolder because the filters and context classes read request
		// attributes from the current thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		// The end of the chain throws the same exception type that local token decryption throws.
		FilterChain failing = (req, res) -> {
			throw new CryptoException("downstream");
		};
		try {
			// The generator hands its request to the validator, which calls the failing chain. The
			// CryptoException must reach the caller rather than be reported as a bad token.
			assertThrows(CryptoException.class, () -> generatorFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> validatorFilter.doFilter(req, res, failing)));
		} finally {
			// Unbinds the mock request so later code on this thread does not see it.
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	void accessTokenAppliesWithCredentials() {
		// An issued token is lowercase hex text.
		assertTrue(token("ibps", "ibps-secret", "client_credentials", null, null).matches("[0-9a-f]+"));
		// A wrong secret returns a failed result carrying the service's cause instead of throwing.
		APIResult<TokenEntity> result = tokenVerify.accessToken("ibps", "wrong-secret", "client_credentials", null, null, null, null, null);
		assertTrue(result.isFailed());
		assertEquals("wrong client id or secret", result.getCause());
	}

	private String token(String clientId, String clientSecret, String grantType, String username, String password) {
		// Expects success and reads the token straight from data; the tenant and system arguments
		// are left null.
		return tokenVerify.accessToken(clientId, clientSecret, grantType, username, password, null, null, null).getData().getAccessToken();
	}

	private Map<String, Object> call(int status, String uri, String... headers) {
		// Uses GET.
		return call(HttpMethod.GET, status, uri, headers);
	}

	private Map<String, Object> call(HttpMethod method, int status, String uri, String... headers) {
		HttpHeaders httpHeaders = new HttpHeaders();
		// headers holds name and value pairs, so its length must be even; an odd count reads past
		// the end.
		for (int i = 0; i < headers.length; i += 2) {
			httpHeaders.add(headers[i], headers[i + 1]);
		}
		// The body is read as text so that error replies and handler replies can both be parsed
		// into a Map.
		ResponseEntity<String> response = rest.exchange(uri, method, new HttpEntity<>(httpHeaders), String.class);
		// On a status mismatch, the body is shown as the failure message.
		assertEquals(status, response.getStatusCodeValue(), response.getBody());
		return JacksonUtil.getDTO(response.getBody(), Map.class);
	}
}
