/*
 * Checks that DefaultTokenVerify.setContextAllInner turns a success state with nested maps of
 * user, employee, position, org, role and tenant data into request attributes, ContextUtil values
 * and the TenantContext tenant id, with conversion switched on and off. It also checks that a
 * non-success state, or a success state with empty data, is refused with the given cause. Each run
 * binds its own mock request to the thread and clears it afterwards.
 */
package com.lc.ibps.cloud.oauth.client.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyRolePo;
import com.lc.ibps.org.party.persistence.entity.PartyOrgPo;
import com.lc.ibps.org.party.persistence.entity.PartyPositionPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * setContextAllInner 由 Map 建立的上下文，转换开和关（租户已启用）
 *
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TokenVerifyContextTest {

	/**
	 * A new instance is made for each test run; contextFromMaps binds it to the thread so the
	 * assertions can read the attributes the method stored on it.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	@AfterEach
	void reset() {
		// Clears the thread-bound request so the next parameterized run does not see attributes
		// left by the previous one.
		RequestContextHolder.resetRequestAttributes();
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void contextFromMaps(boolean convertEnabled) {
		ITokenVerify tokenVerify = spy(new DefaultTokenVerify());
		// doReturn stubs the spy without calling the real isConvertEnabled, so each run forces one
		// conversion branch whatever the configuration says.
		doReturn(convertEnabled).when(tokenVerify).isConvertEnabled();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		// The extra "unknown" user key is there to show that an unrecognised field must not make
		// the call fail.
		Map<String, Object> data = Map.of(
				"user", Map.of("account", "alice", "isSuper", "Y", "unknown", "ignored"),
				"employee", Map.of("email", "alice@ibps.local", "mobile", "13812345678", "wcAccount", "alice_wc"),
				"mainPosition", Map.of("id", "p1"),
				"org", Map.of("id", "o1"),
				"role", List.of(Map.of("id", "r1"), Map.of("id", "r2")),
				"tenantId", "t1",
				"isTenantAdmin", true,
				"tenants", List.of(Map.of("id", "t0"), Map.of("id", "t1")));

		// A state of 200 together with non-empty data is the accepted case.
		tokenVerify.setContextAllInner(200, null, null, data);

		// The cast requires the stored current user to be a PartyUserPo in both conversion modes,
		// not a raw map.
		PartyUserPo user = (PartyUserPo) request.getAttribute("currentUser");
		assertEquals("alice", ContextUtil.getCurrentUserAccount());
		// The string "Y" in isSuper is expected to read as true.
		assertEquals(true, ContextUtil.isSuper());
		assertEquals(List.of("alice@ibps.local", "13812345678", "alice_wc"), List.of(user.getEmail(), user.getMobile(), user.getWcAccount()));
		assertEquals("p1", ((PartyPositionPo) request.getAttribute("currentPosition")).getId());
		assertEquals("o1", ((PartyOrgPo) request.getAttribute("currentOrg")).getId());
		// Index 1 being r2 shows that the role list keeps the order of the input maps.
		assertEquals("r2", ((List<DefaultPartyRolePo>) request.getAttribute("currentRole")).get(1).getId());
		assertEquals("t1", TenantContext.getTenantId());
		assertEquals(true, request.getAttribute("tenantAdmin"));
		// The expected tenant is the entry whose id equals tenantId t1, not the first entry t0.
		assertEquals(Map.of("id", "t1"), request.getAttribute("tenant"));
	}

	@ParameterizedTest
	@ValueSource(ints = {200, 6001})
	void failedStateOrNoDataIsRefused(int state) {
		ITokenVerify tokenVerify = new DefaultTokenVerify();
		// Each state isolates one cause of refusal: 200 fails only on its empty data, while 6001
		// fails even though it carries user data.
		Map<String, Object> data = state == 200 ? Collections.emptyMap() : Map.of("user", Map.of("account", "alice"));
		// The exception message must be exactly the cause argument that was passed in.
		assertEquals("refused", assertThrows(RuntimeException.class, () -> tokenVerify.setContextAllInner(state, "refused", null, data)).getMessage());
	}
}
