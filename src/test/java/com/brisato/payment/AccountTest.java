/*
 * Drives the payment SDK's account flows against a stub PaymentServer on a local URL. Before each
 * test, the app is signed, any SDK service is cleared, a fresh server is started with its URL and
 * public key written into BrisatoSettings, and the service is registered with the app's key.
 * Answers arrive from a network thread, so the test idles the main looper in a polling loop until
 * the wanted string appears in heard. The login and register screens are built from the intents
 * the SDK starts, and their fields are filled by walking the view tree.
 */
package com.brisato.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.gen.util.DeviceUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.PaymentServer;

/** Login, register, logout and the account and order queries of the payment SDK, with the login and register screens, against the payment server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String NAME = "player@mail.example";
	/**
	 * Filled by the listener callbacks on the main thread; tests check it only after idling the
	 * main looper.
	 */
	private final List<String> heard = new ArrayList<>();
	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	private final BrisatoPaymentService service = BrisatoPayment.getPaymentService();
	/**
	 * The cast reaches requestLogin, requestRegister and startPayment, which tests call directly.
	 */
	private final BrisatoPaymentServiceImpl impl = (BrisatoPaymentServiceImpl) service;

	private final OnLoginProcessListener logins = new OnLoginProcessListener() {
		@Override
		public void onLoginRes(BrisatoAccount account, int code) {
			heard.add("login " + code + (account == null ? "" : " " + account.getUsername()));
		}

		@Override
		public void onLogoutRes(BrisatoAccount account, int code) {
			heard.add("logout " + code);
		}
	};

	private final OnRegisterProcessListener registers = new OnRegisterProcessListener() {
		@Override
		public void onRegisterRes(BrisatoAccount account, int code) {
			heard.add("register " + code + (account == null ? "" : " " + account.getUsername()));
		}
	};

	/** Another screen of the app, which registers an SDK service of its own. */
	public static class Screen extends Activity {
	}

	private String key() {
		// The key is a string resource looked up by name through PaymentConfig.
		return game.getString(PaymentConfig.getStringId("brisato_payment_key", game));
	}

	@Before
	public void device() throws Exception {
		PaymentDevice.signApp(game);
		PaymentDevice.noSdkService();
		// Stopping first means no server left running by an earlier test stays in place.
		PaymentServer.stop();
		BrisatoSettings.payServerUrl = PaymentServer.start();
		BrisatoSettings.serviceClientKey = PaymentServer.PUBLIC_KEY;
		// the app's own payment key, as the game registers with it
		assertTrue(service.registerService(key(), game, null));
	}

	@After
	public void close() {
		// The service is unregistered while the server is still up, and the server is stopped
		// afterwards.
		service.unregisterService();
		PaymentServer.stop();
	}

	/** Runs the main thread until a listener heard the answer, which comes from the network thread. */
	private void await(String answer) throws InterruptedException {
		until(() -> heard.contains(answer), answer);
	}

	private void until(BooleanSupplier done, String what) throws InterruptedException {
		// Polls up to 400 times with a 25 ms sleep, about 10 seconds in all. Each idle runs the
		// callbacks the network thread posted to the main thread. On timeout the assertion message
		// shows everything heard and what was missing.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(heard + " lacks " + what, done.getAsBoolean());
	}

	private void registered() throws InterruptedException {
		impl.requestRegister(NAME, "secret1", registers);
		// Code 10 with the user name is the successful registration, and it leaves NAME as the
		// current account, which later steps rely on.
		await("register 10 " + NAME);
	}

	private <T extends Activity> T screen(Class<T> type) {
		// The SDK starts its screens from the game, so the next started intent is the screen.
		// Building the activity from that same intent gives it the SDK's extras.
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static List<EditText> fields(View view, List<EditText> found) {
		// The search is depth-first, so fields come back in layout order.
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				fields(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	private static void submit(UserRegisterActivity screen, String... typed) {
		List<EditText> fields = fields(screen.getWindow().getDecorView(), new ArrayList<EditText>());
		// Values go into the edit texts in layout order (name, password, confirmation), and fields
		// beyond the typed values are left untouched. The view with id 10 is then clicked to send
		// the form.
		for (int i = 0; i < typed.length; i++) {
			fields.get(i).setText(typed[i]);
		}
		screen.findViewById(10).performClick();
	}

	@Test
	public void registerOpensTheScreenWhereANewEmailCreatesTheAccount() throws Exception {
		service.startRegister(registers);
		UserRegisterActivity screen = screen(UserRegisterActivity.class);
		submit(screen, NAME, "secret1", "secret1");
		await("register 10 " + NAME);
		assertEquals(LocalizedStrings.getString(screen, 14), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void theRegisterScreenRefusesBadInputAndAnExistingName() throws Exception {
		registered();
		service.startRegister(registers);
		UserRegisterActivity screen = screen(UserRegisterActivity.class);
		// These three cases are refused by the screen itself, so each toast is checked at once
		// without waiting for the network. A name without "@" gives string 2, a five-character
		// password gives string 4, and a confirmation that differs gives string 11.
		submit(screen, "player.mail.example", "secret1", "secret1");
		assertEquals(LocalizedStrings.getString(screen, 2), ShadowToast.getTextOfLatestToast());
		submit(screen, NAME, "short", "short");
		assertEquals(LocalizedStrings.getString(screen, 4), ShadowToast.getTextOfLatestToast());
		submit(screen, NAME, "secret1", "secret2");
		assertEquals(LocalizedStrings.getString(screen, 11), ShadowToast.getTextOfLatestToast());
		submit(screen, NAME, "secret1", "secret1");
		// Only the valid form reaches the server, which refuses the name already registered with
		// code 11. The screen then shows string 12 and stays open.
		await("register 11");
		assertEquals(LocalizedStrings.getString(screen, 12), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void loginOpensTheWebPageWhoseAccountLogsIn() throws Exception {
		registered();
		// Registration leaves the account logged in, so it is logged out first to make startLogin
		// open the login screen.
		service.logout(logins);
		service.startLogin(logins);
		UserLoginActivity screen = screen(UserLoginActivity.class);
		WebView page = screen.findViewById(PaymentConfig.getViewId("webView", screen));
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals(BrisatoSettings.payServerUrl + "portal/clientweb/code/login.html?packageName="
				+ game.getPackageName(), url);
		// what the page's script does: post its form, hand the answer to the screen
		HttpURLConnection form = (HttpURLConnection) new URL(new URL(url), "login").openConnection();
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write(("userName=" + NAME + "&password=secret1").getBytes(StandardCharsets.UTF_8));
		}
		String line;
		try (InputStream in = form.getInputStream()) {
			line = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		((UserLoginActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).getUserData(line);
		await("login 0 " + NAME);
		assertTrue(screen.isFinishing());
		assertEquals(NAME, service.getCurrentAccount().getUsername());
		assertTrue(service.isCurrentAccountLogin());
		// The server's answer is comma-separated, and its second field is the token the service
		// keeps.
		assertEquals(line.split(",")[1], service.getUserToken());
	}

	@Test
	public void aWrongPasswordAndAnUnknownUserGiveTheCodesResults() throws Exception {
		registered();
		impl.requestLogin(NAME, "secret2", logins);
		// A wrong password gives 1 and an unknown user gives 2.
		await("login 1");
		impl.requestLogin("nobody@mail.example", "secret1", logins);
		await("login 2");
	}

	@Test
	public void logoutClearsTheAccount() throws Exception {
		registered();
		// Logout reports synchronously: 30 when an account was logged in, and 32 on a second call
		// with no one logged in. The token is cleared in between.
		service.logout(logins);
		assertEquals("logout 30", heard.get(heard.size() - 1));
		assertFalse(service.isCurrentAccountLogin());
		assertNull(service.getUserToken());
		service.logout(logins);
		assertEquals("logout 32", heard.get(heard.size() - 1));
	}

	@Test
	public void theNextRegistrationRefreshesTheAccountWithTheCoinsTheServerHolds() throws Exception {
		registered();
		// The coins exist only on the server. Registering another screen's service makes the
		// shared service refresh the account, and until polls for the new count.
		PaymentServer.get().giveCoins(NAME, 50);
		BrisatoPayment.getPaymentService().registerService(key(), Robolectric.buildActivity(Screen.class).setup().get(), null);
		until(() -> service.getCurrentAccount().getCoins() == 50, "50 coins");
	}

	@Test
	public void aNewProcessRestoresTheSavedAccount() throws Exception {
		registered();
		int userId = service.getCurrentAccount().getUserId();
		PaymentServer.get().giveCoins(NAME, 5);
		// Unregistering and clearing the SDK service makes the next getPaymentService behave like
		// a new process. The saved account is already restored when registerService returns, as
		// the assertions right after it show.
		service.unregisterService();
		PaymentDevice.noSdkService();
		BrisatoPaymentService next = BrisatoPayment.getPaymentService();
		next.registerService(key(), game, null);
		assertEquals(NAME, next.getCurrentAccount().getUsername());
		assertEquals(userId, next.getCurrentAccount().getUserId());
		// the service logs the saved account in on its own, and a login then needs no screen
		until(() -> next.getCurrentAccount().isLogin() && next.getCurrentAccount().getCoins() == 5,
				"the restored account's login and coins");
		// With the account restored and logged in, startLogin reports "login 0" at once and starts
		// no activity.
		next.startLogin(logins, true);
		assertEquals("login 0 " + NAME, heard.get(heard.size() - 1));
		assertNull(shadowOf(game).getNextStartedActivity());
		next.unregisterService();
	}

	@Test
	public void theOrderListAndAnOrdersStateComeFromTheServer() throws Exception {
		// the app asks for no phone state, and the telephony calls refuse it
		shadowOf(game.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// A device id is still produced without the phone-state permission.
		assertNotNull(DeviceUtils.getDeviceId(game));
		registered();
		PaymentOrder order = new PaymentOrder();
		order.setProductName("Gold pack");
		order.setProductId("gold01");
		order.setPaymentPrice(6);
		OnPaymentResultListener results = new OnPaymentResultListener() {
			@Override
			public void onPaymentStateUpdate(String orderId, int state, PaymentOrder paid) {
				heard.add("paid " + state + " " + orderId);
			}
		};
		// This call gives the order its id, and the idle runs the work it posted to the main
		// thread.
		service.startPaymentProcess(order, results);
		shadowOf(Looper.getMainLooper()).idle();
		// the payment screen's choice of Alipay creates the order on the server
		impl.startPayment(order.getOrderId(), 2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		service.requestOrderList(new OnOrderListListener() {
			@Override
			public void onReceiveOrderList(List<PaymentOrder> orders) {
				for (PaymentOrder each : orders) {
					heard.add("order " + each.getOrderId() + " " + each.getPayRes());
				}
			}
		});
		// The order is listed with pay result -1 until the server marks it paid. checkPaymentState
		// then reports 100 from the network thread.
		await("order " + order.getOrderId() + " -1");
		PaymentServer.get().markPaid(order.getOrderId());
		service.checkPaymentState(order.getOrderId(), results);
		await("paid 100 " + order.getOrderId());
	}
}
