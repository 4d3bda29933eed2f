/*
 * Checks the RSA envelope against the stub payment server over real HTTP. post encrypts a form
 * request with the server's public key, Base64-encodes it and sends it along with the key, then
 * Base64-decodes the reply and decrypts it with the same public key. The server starts once for
 * the class and stops after it, so every post in the test shares one account store; that is why
 * the second registration of the same name is refused.
 */
package com.brisato.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brisato.payment.gen.util.Base64Codec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.PaymentServer;

/** The raw-RSA envelope of PaymentConfig, both ways, as the payment server reads and answers it. */
public class PaymentEnvelopeTest {
	private static final String KEY = PaymentServer.PUBLIC_KEY;
	private static String server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = PaymentServer.start();
	}

	@AfterClass
	public static void stopServer() {
		PaymentServer.stop();
	}

	private static String post(String action, String request) throws Exception {
		// server is the base URL returned by PaymentServer.start, so the @BeforeClass method must
		// have run before any post.
		HttpURLConnection connection = (HttpURLConnection) new URL(server + "ClientPay/user/" + action).openConnection();
		connection.setDoOutput(true);
		// Both form values are URL-encoded because Base64 output can hold '+', '/' and '=', which
		// a form body would otherwise alter.
		String form = "key=" + URLEncoder.encode(KEY, "UTF-8") + "&request="
				+ URLEncoder.encode(Base64Codec.encode(PaymentConfig.encryptRsa(request.getBytes(), KEY)), "UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			byte[] reply = PaymentConfig.decryptRsa(Base64Codec.decode(new String(in.readAllBytes())), KEY);
			return new String(reply);
		}
	}

	@Test
	public void requestsOfSeveralBlocksAreReadAndRepliesDecryptWithThePublicKey() throws Exception {
		String name = "envelope.player.number.one@mail.test";
		// The address appears twice to make the plaintext long; going by the test's name, it is
		// meant to fill more than one RSA block.
		String request = "user.userName=" + name + "&user.userPassword=e14fcd72fc01736928c70c08a0328de5&user.email="
				+ name + "&code=";
		String reply = post("UserRegAction", request);
		BrisatoAccount account = PaymentConfig.parseAccount(reply);
		assertEquals(name, account.getUsername());
		assertEquals(name, account.getEmail());
		assertEquals(0.0, account.getCoins(), 0);

		// Registering the same name again answers resCode 1. A login with the wrong password gives
		// a reply from which parseAccount builds no account.
		assertEquals(1, new JSONObject(post("UserRegAction", request)).getInt("resCode"));
		assertNull(PaymentConfig.parseAccount(post("UserLoginAction",
				"user.userName=" + name + "&user.userPassword=0&code=")));
	}

}
