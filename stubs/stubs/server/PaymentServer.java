// Stand-in for the payment server that the payment SDK posts to (nodriver.network.ServerUrls: the
// address check, the user/ and pay/ actions, and the web login page). It keeps accounts, coins and
// orders in memory and answers in the formats the SDK parses, inside the SDK's raw-RSA envelope.
// It holds the private half of the app's payment key; a request under another key is refused (403).
// An order stays unpaid, and an account has no coins, unless a test calls markPaid or giveCoins.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * The query and body of each request are merged into one form, and the last path segment picks the
 * action, which answer runs under one lock; a null answer gives 404, a key error 403 and any
 * runtime failure 500. An encrypted request field is decrypted in 128-byte blocks and split
 * unescaped, and most replies are sealed in 117-byte blocks, both with the one private key.
 * Accounts take user ids from 10001 in the order they register. An order is created by the first
 * GenPayAction or OnlinePayAction that names it, and later actions look it up by the form's
 * orderId or the decrypted one.
 */
public final class PaymentServer {
	/** The app's payment key (Base64 X.509), as the app's key settings hold it. */
	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdjUlAswqJzSZuIIXs1W5SWi9RDZMtJJiyOaybTuaONGX2duwx5xU1ImIuRkZmErKwMrSjSST4RYqHYP7LlMWJGzOmMqRaEgrLY1nFsJxa7N/6LAhiX/zsnITJMl1cK46N9+3aBg+MOiX3ifvqH54HTkBW6rFlp2uEI4yb602ARwIDAQAB";
	private static final String PRIVATE_KEY = "MIICdpIOFJEWZjglzlyW0u3DQESOIAPTQqTqblIdImEEImYXQI2RQARfGmkHOk5fhqqYuhItY4UWdi4tiNC9eXqK8l91KjB74TSn"
			+ "FTUiYf0VVxPPwiQxaJBJHVxOuivm/nlReNakO6DjnPtCZpkxRmYnzCjw5/cdTLAn/HzdkCvvDQlaql425fmUK9t7PxuV++wbpscZ"
			+ "QFbqsZYxe0FztVvbGLYXRkZMJNGVhVCqjfPZIoAemuB6Qzp0e/9zxJBxAosTBIZr29V1Ewikhc2uqtehRJj6C4WcO6PWQC+qpEaY"
			+ "9PJQgcC6H+LrsF19HrMksLUC+cZT7g55/sGCdSXjNLfOr7zNmSTKPOwYgoF3JUz37+HC/rFRRjySTYhdqhQreI0UnPXjWgQQm+IJ"
			+ "9QJBAH0ajSCUwu/T2SPf3uTwcFPaCKFFvgidRYrZi2tKYzp3zsyepnrkV5nBteZYbXD+vQJq5TsWAe7iiq4RJ5G29q5QATM/3i/3"
			+ "D4Y1W0R5qjXbf3xK5Nm0as9dDm3KBF6LEGVQUrYiO/Y922+dKx3nH3klB2O5IIG/uqAUaWZer4Wa2nSjRcOGxasjiDKeis3GjU6j"
			+ "5IRTKDTyIsN/jtIZ2xzysueYAO9LSm8q/YubWVZETywr8JUxSoZ7bLTUKhs/hyn3eFmLOCFMIFaPyIUqMPdPLgE+6MLeE04OdB0t"
			+ "EO27jJdv92NDYbV31ZgieuKDWh6uN84l4S10BZkAOuZj5a+yBZS99nZPRP2IJN+Zf7dgILZigQ49CyuB3CT9HjQaD8fN37/eiUQ8"
			+ "SsWft1yBYQhLh/Km18S8gpsjcfs7WVF5tlkfZ+YDgFSPB66=";
	private static final Provider BC = new BouncyCastleProvider();
	private static PaymentServer running;

	private final HttpServer http;
	private final String url;
	private final PrivateKey privateKey;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();

	private static final class Account {
		int userId;
		String userName, password, email, token = "";
		double coins;
	}

	private static final class Order {
		String orderId, packageName, productId, productName;
		long userId;
		double price, originPrice, callbackPrice;
		int method, payRes = -1;
	}

	/** Starts the server (once) and answers its base URL, "http://127.0.0.1:port/". */
	public static synchronized String start() throws IOException {
		if (running == null) {
			running = new PaymentServer();
		}
		return running.url;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running = null;
		}
	}

	/** The running server, for a test's own calls. */
	public static synchronized PaymentServer get() {
		return running;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("payment server at " + start());
	}

	private PaymentServer() throws IOException {
		try {
			privateKey = KeyFactory.getInstance("RSA", BC)
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** A test's own call: the order is paid at its price. */
	public synchronized void markPaid(String orderId) {
		Order order = orders.get(orderId);
		order.payRes = 100;
		order.callbackPrice = order.price;
	}

	/** A test's own call: the account gets coins. */
	public synchronized void giveCoins(String userName, double coins) {
		accounts.get(userName).coins += coins;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parse(query == null ? body : query + "&" + body, true);
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String reply;
		try {
			reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
			if (reply == null) {
				status = 404;
				reply = "no such action";
			}
		} catch (GeneralSecurityException e) {
			status = 403;
			reply = "unknown payment key";
		} catch (RuntimeException e) {
			status = 500;
			reply = String.valueOf(e);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				(path.endsWith(".html") ? "text/html" : "text/plain") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String answer(String action, Map<String, String> form) throws GeneralSecurityException {
		String key = form.get("key");
		if (key != null && !PUBLIC_KEY.equals(key)) {
			throw new GeneralSecurityException("unknown key");
		}
		String plain = form.containsKey("request")
				? new String(rsa(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(form.get("request")), 128),
						StandardCharsets.UTF_8)
				: "";
		Map<String, String> request = parse(plain, false);
		Order order = orders.get(form.containsKey("orderId") ? form.get("orderId") : request.get("orderId"));
		long time = System.currentTimeMillis();
		switch (action) {
		case "payserviceaddr":
			return json("resCode", 1, "serviceAddr", "127.0.0.1", "servicePort", http.getAddress().getPort()).toString();
		case "UserRegAction": {
			String name = request.get("user.userName");
			if (accounts.containsKey(name)) {
				return seal(json("resCode", 1));
			}
			Account account = new Account();
			account.userId = 10001 + accounts.size();
			account.userName = name;
			account.password = request.get("user.userPassword");
			account.email = "null".equals(request.get("user.email")) ? "" : request.get("user.email");
			account.token = UUID.randomUUID().toString();
			accounts.put(name, account);
			return seal(json("resCode", 0, "account", account(account)));
		}
		case "UserLoginAction": {
			Account account = accounts.get(request.get("user.userName"));
			if (account == null || !account.password.equals(request.get("user.userPassword"))) {
				return seal(json("resCode", account == null ? -1 : 1));
			}
			account.token = UUID.randomUUID().toString();
			return seal(json("resCode", 0, "account", account(account)));
		}
		case "LoginOutAction": {
			Account account = findAccount(form.get("userId"));
			if (account != null) {
				account.token = "";
			}
			return json("resCode", account == null ? -1 : 0).toString();
		}
		case "GetUserCoinsAction": {
			Account account = findAccount(form.get("userId"));
			return json("resCode", account == null ? -1 : 0, "coins", account == null ? 0 : account.coins,
					"userId", Long.parseLong(form.get("userId"))).toString();
		}
		case "GenPayAction":
		case "OnlinePayAction": {
			if (order == null) {
				order = new Order();
				order.orderId = request.get("orderId");
				order.packageName = form.get("packageName");
				order.userId = Long.parseLong(request.get("userId"));
				order.productId = request.get("productId");
				order.productName = request.get("productName");
				order.price = Double.parseDouble(request.get("price"));
				order.originPrice = Double.parseDouble(request.get("originPrice"));
				orders.put(order.orderId, order);
			}
			order.method = Integer.parseInt(request.get("method"));
			Account account = findAccount(request.get("userId"));
			double coins = account == null ? 0 : account.coins;
			if (action.equals("GenPayAction")) {
				return seal(json("resCode", 0, "orderId", order.orderId, "time", time, "coins", coins,
						"unionId", order.orderId, "qrcode", url + "ClientPay/pay/qrcode?orderId=" + order.orderId,
						"qrcode_img_url", ""));
			}
			// coins: paid from the account's balance, or refused (102 too few coins, 103 no such user)
			int result = account == null ? 103 : account.coins < order.price ? 102 : 0;
			if (result == 0) {
				account.coins -= order.price;
				order.payRes = 100;
				order.callbackPrice = order.price;
			}
			return seal(json("resCode", 0, "orderId", order.orderId, "paymentResult", result,
					"coins", account == null ? 0 : account.coins, "time", time));
		}
		case "GetPaymentResultInternalAction":
			if (order == null) {
				return seal(json("resCode", -1));
			}
			// Folds the order's state into three results: 100 (paid through markPaid or coins)
			// gives 0, -1 (pending) gives 1, and 104 or 101 (ended by UpdatePaymentStateAction)
			// gives 3.
			return seal(json("resCode", 0, "orderId", order.orderId,
					"paymentResult", order.payRes == 100 ? 0 : order.payRes == -1 ? 1 : 3,
					"coins", coinsOf(order), "time", time, "price", order.price,
					"callbackPrice", order.callbackPrice, "productId", order.productId));
		case "UpdatePaymentStateAction": {
			// the client's own claim: a cancel (4) or failure (3) ends a pending order; success (2)
			// waits for the server's verdict
			int state = Integer.parseInt(request.get("state"));
			if (order != null && order.payRes == -1 && state != 2) {
				order.payRes = state == 4 ? 104 : 101;
			}
			return seal(json("coins", order == null ? 0 : coinsOf(order), "time", time));
		}
		case "GetPaymentResultNewAction":
			if (order == null) {
				return seal(json("resCode", -1));
			}
			return seal(json("resCode", 0, "payMent", orderJson(order)));
		case "CheckOrderListAction": {
			List<Object> list = new ArrayList<>();
			for (Order each : orders.values()) {
				if (String.valueOf(each.userId).equals(plain) && each.packageName.equals(form.get("packageName"))) {
					list.add(orderJson(each));
				}
			}
			return seal(json("resCode", 0, "packageName", form.get("packageName"), "userId",
					Long.parseLong(plain), "mPaymentList", list));
		}
		case "UpdatePayPalPaymentAction":
			// PayPal's word is not taken: the order is paid only when the server holds it paid
			return seal(json("resCode", order != null && order.payRes == 100 ? 0 : 2,
					"paypalId", request.get("paypalId"), "orderId", request.get("orderId"),
					"callbackPrice", order == null ? 0 : order.callbackPrice));
		case "login.html":
			return LOGIN_PAGE;
		case "login": {
			// the web login page's form: the plain password, answered with the account line that the
			// page hands to the login screen
			Account account = accounts.get(form.get("userName"));
			if (account == null) {
				return "ERROR:No such user";
			}
			if (!account.password.equals(md5(form.get("password")))) {
				return "ERROR:Wrong password";
			}
			account.token = UUID.randomUUID().toString();
			return String.join(",", String.valueOf(account.userId), account.token, account.userName,
					account.password, String.valueOf(account.coins), account.email, "1", "0", "0", "", "0", "0", "0");
		}
		default:
			return null;
		}
	}

	private Account findAccount(String userId) {
		for (Account account : accounts.values()) {
			if (String.valueOf(account.userId).equals(userId)) {
				return account;
			}
		}
		return null;
	}

	private double coinsOf(Order order) {
		Account account = findAccount(String.valueOf(order.userId));
		return account == null ? 0 : account.coins;
	}

	private static StringBuilder account(Account account) {
		return json("coins", account.coins, "userId", account.userId, "userName", account.userName,
				"emailValidate", 0, "auth", 0, "email", account.email, "token", account.token);
	}

	private static StringBuilder orderJson(Order order) {
		return json("productId", order.productId, "productName", order.productName, "orderId", order.orderId,
				"originPrice", order.originPrice, "price", order.price, "state", order.payRes,
				"paymentMethod", order.method, "callbackPrice", order.callbackPrice);
	}

	/** The reply envelope: raw RSA with the private key, in 117-byte chunks, Base64. */
	private String seal(StringBuilder json) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(
				rsa(Cipher.ENCRYPT_MODE, json.toString().getBytes(StandardCharsets.UTF_8), 117));
	}

	private byte[] rsa(int mode, byte[] data, int block) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA", BC);
		cipher.init(mode, privateKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += block) {
			out.writeBytes(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}

	private static String md5(String text) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** Splits "a=b&c=d"; the SDK's encrypted requests carry their values unescaped. */
	private static Map<String, String> parse(String text, boolean decode) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				String value = pair.substring(equals + 1);
				map.put(pair.substring(0, equals), decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
			}
		}
		return map;
	}

	/** A JSON object from names and values; a StringBuilder value is JSON already. */
	private static StringBuilder json(Object... pairs) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			out.append(out.length() > 1 ? "," : "").append(quote(pairs[i])).append(':').append(value(pairs[i + 1]));
		}
		return out.append('}');
	}

	private static String value(Object value) {
		if (value instanceof List) {
			StringBuilder out = new StringBuilder("[");
			for (Object each : (List<?>) value) {
				out.append(out.length() > 1 ? "," : "").append(each);
			}
			return out.append(']').toString();
		}
		return value instanceof String ? quote(value) : String.valueOf(value);
	}

	private static String quote(Object text) {
		return "\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static final String LOGIN_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Log in</title></head><body>\n"
			+ "<form id=\"login\"><p><input name=\"userName\" placeholder=\"E-mail\"></p>\n"
			+ "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>\n"
			+ "<p><button type=\"submit\">Log in</button></p></form>\n"
			+ "<script>\ndocument.getElementById('login').onsubmit = function (event) {\n"
			+ "  event.preventDefault();\n  var request = new XMLHttpRequest();\n"
			+ "  request.open('POST', 'login');\n"
			+ "  request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
			+ "  request.onload = function () {\n"
			+ "    if (request.responseText.indexOf('ERROR:') == 0) Android.showMessage(request.responseText.substring(6));\n"
			+ "    else Android.getUserData(request.responseText);\n  };\n"
			+ "  request.send(new URLSearchParams(new FormData(this)).toString());\n};\n</script>\n</body></html>\n";
}
