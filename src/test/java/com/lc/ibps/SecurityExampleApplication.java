/*
 * Starts a Spring application from this package, so component scanning covers every com.lc.ibps
 * bean, and maps every path to one handler. The handler reads the account, client id and tenant id
 * that the filters stored for the current request. The reply map always holds all three keys, with
 * null for any value that was never set.
 */
package com.lc.ibps;

import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例宿主应用：扫描 com.lc.ibps 注册三个过滤器，任一地址返回当前账号、客户端ID和租户ID
 *
 */
@SpringBootApplication
@RestController
public class SecurityExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(SecurityExampleApplication.class, args);
	}

	@RequestMapping("/**")
	public Map<String, String> context() {
		Map<String, String> context = new HashMap<>();
		context.put("account", ContextUtil.getCurrentUserAccount());
		context.put("clientId", ContextUtil.getCurrentClientId());
		context.put("tenantId", TenantContext.getTenantId());
		return context;
	}
}
