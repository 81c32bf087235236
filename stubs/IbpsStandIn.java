/*
 * Stand-in for the IBPS servers that the Security filters talk to; not the real servers.
 * It answers for the OAuth server (/token issues access tokens, /verify checks them), its tenant centre (/tenant)
 * and the platform server (/anonymous, /api permissions, /log for the API invoke log), from a data file.
 * Replies are APIResult JSON: state, cause, data, variables, with the state codes of StateEnum.
 * Run: java stubs/IbpsStandIn.java <data file>; it listens on 127.0.0.1 at the data file's port.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IbpsStandIn {
	static final int SUCCESS = 200, ERROR = 500, ILLEGAL_TOKEN = 6001, ILLEGAL_LIMIT_STATE = 6003, ILLEGAL_PERMISSION = 6004;
	static final Properties data = new Properties();
	static final Map<String, Map<String, Object>> issued = new HashMap<>();
	static final Map<String, Integer> used = new HashMap<>();

	public static void main(String[] args) throws Exception {
		try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
			data.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(data.getProperty("port"))), 0);
		for (String path : List.of("/token", "/verify", "/tenant", "/anonymous", "/api", "/log")) {
			server.createContext(path, IbpsStandIn::serve);
		}
		server.start();
		System.out.println("IBPS stand-in listening on 127.0.0.1:" + data.getProperty("port"));
	}

	static void serve(HttpExchange exchange) {
		try (exchange) {
			Map<String, String> p = params(exchange);
			Map<String, Object> result;
			try {
				switch (exchange.getHttpContext().getPath()) {
					case "/token": result = token(p); break;
					case "/verify": result = verify(p); break;
					case "/tenant": result = tenant(p); break;
					case "/anonymous": result = anonymous(p); break;
					case "/api": result = api(p); break;
					default: result = log(p);
				}
			} catch (Exception e) {
				result = result(ERROR, String.valueOf(e), null);
			}
			byte[] body = json(result).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Map<String, Object> token(Map<String, String> p) throws Exception {
		String clientId = p.get("clientId"), grantType = p.get("grantType"), username = p.get("username");
		String secret = data.getProperty("client." + clientId + ".secret");
		if (secret == null || !secret.equals(p.get("clientSecret"))) {
			return result(ERROR, "wrong client id or secret", null);
		}
		Map<String, Object> claims = new LinkedHashMap<>();
		if ("password_credentials".equals(grantType)) {
			String password = data.getProperty("user." + username + ".password");
			if (password == null || !password.equals(p.get("password"))) {
				return result(ERROR, "wrong username or password", null);
			}
			Map<String, Object> user = new LinkedHashMap<>();
			user.put("account", username);
			for (String field : List.of("email", "mobile", "wcAccount", "isSuper")) {
				user.put(field, data.getProperty("user." + username + "." + field));
			}
			claims.put("username", username);
			claims.put("user", user);
		} else if (!"client_credentials".equals(grantType)) {
			return result(ERROR, "unsupported grant type " + grantType, null);
		}
		claims.put("grantType", grantType);
		claims.put("clientId", clientId);
		claims.put("expireTime", System.currentTimeMillis() + 1000 * Long.parseLong(data.getProperty("client." + clientId + ".lifetime")));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(data.getProperty("token.key").getBytes(StandardCharsets.UTF_8), "AES"));
		String accessToken = HexFormat.of().formatHex(cipher.doFinal(json(claims).getBytes(StandardCharsets.UTF_8)));
		issued.put(accessToken, claims);
		return result(SUCCESS, null, Map.of("accessToken", accessToken));
	}

	static Map<String, Object> verify(Map<String, String> p) {
		Map<String, Object> claims = issued.get(p.get("accessToken"));
		if (claims == null) {
			return result(ILLEGAL_TOKEN, "token not issued here", null);
		}
		if (Boolean.parseBoolean(data.getProperty("user." + claims.get("username") + ".limited"))) {
			return result(ILLEGAL_LIMIT_STATE, "limited account", null);
		}
		return result(SUCCESS, null, claims);
	}

	static Map<String, Object> tenant(Map<String, String> p) {
		String prefix = "user." + p.get("username") + ".";
		if (data.getProperty(prefix + "password") == null) {
			return result(ERROR, "unknown account " + p.get("username"), null);
		}
		List<Map<String, String>> tenants = new ArrayList<>();
		for (String id : data.getProperty(prefix + "tenants", "").split(",")) {
			if (!id.isBlank()) {
				tenants.add(Map.of("id", id.trim()));
			}
		}
		Map<String, Object> context = new LinkedHashMap<>();
		context.put("tenantId", data.getProperty(prefix + "tenantId"));
		context.put("isTenantAdmin", Boolean.parseBoolean(data.getProperty(prefix + "isTenantAdmin")));
		context.put("mainTenant", Map.of("id", data.getProperty(prefix + "mainTenant", "")));
		context.put("tenants", tenants);
		return result(SUCCESS, null, context);
	}

	static Map<String, Object> anonymous(Map<String, String> p) {
		String key = matching("anonymous.", p.get("uri"));
		key = key != null ? key : matching("anonymous." + p.get("httpMethod") + ".", p.get("uri"));
		Map<String, Object> result = result(SUCCESS, null, key != null);
		if (key != null && usedUp(key)) {
			result.put("variables", Map.of("limit", data.getProperty(key)));
		}
		return result;
	}

	static Map<String, Object> api(Map<String, String> p) {
		String account = p.get("account"), name = account == null || account.isBlank() ? p.get("clientId") : account;
		String uri = p.get("uri");
		boolean granted = Arrays.stream(data.getProperty("grant." + name, "").split(",")).anyMatch(pattern -> matches(pattern, uri));
		if (!granted) {
			return result(ILLEGAL_PERMISSION, name + " is not granted " + uri, false);
		}
		for (String kind : List.of("limit", "submit.limit")) {
			String key = matching(kind + ".", uri);
			if (key != null && usedUp(key)) {
				Map<String, Object> result = result(ILLEGAL_PERMISSION, kind + " of " + uri + " used up", false);
				result.put("variables", Map.of(kind, data.getProperty(key)));
				return result;
			}
		}
		return result(SUCCESS, null, true);
	}

	static Map<String, Object> log(Map<String, String> p) {
		System.out.println(List.of("uri", "clientId", "account", "clientIp", "status", "cause").stream()
				.map(name -> name + "=" + p.get(name)).collect(Collectors.joining(" ", "invoke ", "")));
		return result(SUCCESS, null, null);
	}

	/** the first key of the data under the prefix whose URL pattern matches the uri */
	static String matching(String prefix, String uri) {
		return data.stringPropertyNames().stream().filter(key -> key.startsWith(prefix) && matches(key.substring(prefix.length()), uri)).findFirst().orElse(null);
	}

	/** counts a use of the key's count (empty: no count) and tells whether it was already used up */
	static boolean usedUp(String key) {
		String count = data.getProperty(key).trim();
		return !count.isEmpty() && used.merge(key, 1, Integer::sum) > Integer.parseInt(count);
	}

	/** Ant pattern: ** any path, * any part of a segment */
	static boolean matches(String pattern, String uri) {
		// '?' is quoted here and so only matches a literal question mark, unlike Ant patterns as
		// matched by Spring's AntPathMatcher, where it matches any single character.
		String regex = Arrays.stream(pattern.split("\\*\\*", -1))
				.map(part -> Arrays.stream(part.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining("[^/]*")))
				.collect(Collectors.joining(".*"));
		return !pattern.isEmpty() && uri != null && uri.matches(regex);
	}

	static Map<String, String> params(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static Map<String, Object> result(int state, String cause, Object data) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("state", state);
		result.put("cause", cause);
		result.put("data", data);
		result.put("variables", Map.of());
		return result;
	}

	static String json(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(IbpsStandIn::json).collect(Collectors.joining(",", "[", "]"));
		}
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
