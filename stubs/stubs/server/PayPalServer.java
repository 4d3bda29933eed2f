// Stand-in for PayPal's server, which the PayPal payments kit (com.paypal.android.sdk) posts JSON
// to: app metadata, device check, login and payment. It knows this app's client id (the one in
// gen.order.PayPalConfig), keeps users, tokens and payments in memory, and takes no money: a
// payment is refused (402) and stays unpaid unless a test has called approve for its payer.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * handle parses the JSON body and passes it to answer, which picks the route by path under one
 * lock; a Reply, or a body that is not JSON, becomes a JSON message with its status. A payer must
 * call device-check, then login with the device token, then payment with the access token. Tokens
 * here carry expires_in but never expire, unlike PayPal's, and no user, token or payment outlives
 * stop.
 */
public final class PayPalServer {
	/** The apps the server knows: client id to merchant name. */
	private static final Map<String, String> APPS = Map.of("shanhai-brisato-client", "Shanhai");
	private static final long TOKEN_SECONDS = 3600;
	private static PayPalServer running;

	private final HttpServer http;
	private final String url;
	private final Set<String> deviceTokens = new HashSet<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final Set<String> approvedPayers = new HashSet<>();

	private static final class Reply extends Exception {
		final int status;

		Reply(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Starts the server (once) and answers its base URL, "http://127.0.0.1:port/". */
	public static synchronized String start() throws IOException {
		if (running == null) {
			running = new PayPalServer();
		}
		return running.url;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running = null;
		}
	}

	public static synchronized PayPalServer get() {
		return running;
	}

	private PayPalServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Test call: from now on the payments of this payer (email or phone digits) are approved. */
	public synchronized void approve(String payer) {
		approvedPayers.add(payer);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			JSONObject request = new JSONObject(
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer = answer(exchange.getRequestURI().getPath(), request);
		} catch (Reply reply) {
			status = reply.status;
			answer = object("message", reply.getMessage());
		} catch (JSONException e) {
			status = 400;
			answer = object("message", "Not JSON");
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized JSONObject answer(String path, JSONObject request) throws Reply {
		switch (path) {
		case "/metadata":
			return object("merchant_name", merchant(request));
		case "/device-check":
			merchant(request);
			String deviceToken = UUID.randomUUID().toString();
			deviceTokens.add(deviceToken);
			return object("device_token", deviceToken, "expires_in", TOKEN_SECONDS);
		case "/login":
			return login(request);
		case "/payment":
			return pay(request);
		default:
			throw new Reply(404, "No such request: " + path);
		}
	}

	private static String merchant(JSONObject request) throws Reply {
		String merchant = APPS.get(request.optString("client_id"));
		if (merchant == null) {
			throw new Reply(401, "Unknown client id");
		}
		return merchant;
	}

	/** A payer's first login sets the password; later logins must give it. */
	private JSONObject login(JSONObject request) throws Reply {
		if (!deviceTokens.contains(request.optString("device_token"))) {
			throw new Reply(401, "The device is not checked");
		}
		String login = request.optString("login");
		String password = request.optString("password");
		if (login.isEmpty() || password.isEmpty()) {
			throw new Reply(400, "Login and password are needed");
		}
		String known = passwords.putIfAbsent(login, password);
		if (known != null && !known.equals(password)) {
			throw new Reply(401, "Wrong login or password");
		}
		String accessToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, login);
		return object("access_token", accessToken, "expires_in", TOKEN_SECONDS,
				"user_id", "user-" + Integer.toHexString(login.hashCode()),
				"session_id", UUID.randomUUID().toString());
	}

	private JSONObject pay(JSONObject request) throws Reply {
		String payer = accessTokens.get(request.optString("access_token"));
		if (payer == null) {
			throw new Reply(401, "Not logged in");
		}
		try {
			Currency.getInstance(request.optString("currency"));
			if (new BigDecimal(request.optString("amount")).signum() <= 0) {
				throw new NumberFormatException();
			}
		} catch (IllegalArgumentException e) {
			throw new Reply(400, "Invalid amount or currency");
		}
		String id = "PAY-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
		if (!approvedPayers.contains(payer)) {
			throw new Reply(402, "The payment " + id + " was not approved");
		}
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return object("id", id, "state", "approved", "create_time", iso.format(new Date()),
				"transaction_id", UUID.randomUUID().toString().substring(0, 17).toUpperCase(),
				"intent", request.optString("intent"));
	}

	private static JSONObject object(Object... pairs) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				object.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}
}
