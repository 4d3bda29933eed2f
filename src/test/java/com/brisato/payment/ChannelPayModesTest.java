/*
 * Exercises the channel pay modes chosen by assets/nibirupayconfig.xml, replacing the game's
 * assets with a temporary archive that holds only the test's config. Each test registers with a
 * config and starts orders for gold01. The channel SDK stub decides the outcome: an order it was
 * not told was paid reports 101, and one marked paid reports 100. The telecom mode differs in that
 * the game hands the SDK's result back through handleOtherPayResult itself.
 */
package com.brisato.payment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Looper;

import com.cmgame.homesdk.HomeSDK;
import com.egame.tvfee.Fee;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pay modes 1, 2 and 4, which assets/nibirupayconfig.xml selects, pay through the channel SDKs.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelPayModesTest {
    /** A game whose assets hold the pay config of the test. */
    public static class Game extends Activity {
        /**
         * Static because Robolectric constructs the activity; null falls back to the normal
         * assets, and close resets it.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }
    }

    /**
     * Each config lists gold01 under its channel section, and any product not listed there is
     * refused.
     */
    private static final String MI = "<config paymode=\"1\"><mitv appid=\"2882\" appkey=\"5571\" appsecret=\"s\" onlinemode=\"0\">"
            + "<product productcode=\"gold_code\">gold01</product></mitv></config>";
    private static final String CMCC = "<config paymode=\"2\"><cmcc isrepeated=\"true\" usesms=\"1\">"
            + "<product billingindex=\"001\" propertyid=\"p01\">gold01</product></cmcc></config>";
    private static final String TELECOM = "<config paymode=\"4\"><telecom gameid=\"5001\" gamename=\"Shanhai\" cpcode=\"C01\">"
            + "<product toolid=\"T01\" price=\"6\" des=\"Gold\">gold01</product></telecom></config>";

    private final List<String> heard = new ArrayList<>();
    private final BrisatoPaymentService service = BrisatoPayment.getPaymentService();
    private Game game;

    private final OnPaymentResultListener results = new OnPaymentResultListener() {
        @Override
        public void onPaymentStateUpdate(String orderId, int state, PaymentOrder order) {
            heard.add(orderId + " " + state);
        }
    };

    @Before
    public void device() throws IOException {
        game = Robolectric.buildActivity(Game.class).setup().get();
        PaymentDevice.signApp(game);
        PaymentDevice.serverDown();
        PaymentDevice.noSdkService();
    }

    @After
    public void close() {
        service.unregisterService();
        Game.assets = null;
    }

    private void assets(String config) throws IOException {
        // The config is written as assets/nibirupayconfig.xml inside a zip, because an asset path
        // points at an archive whose assets folder is read. The file is deleted when the JVM
        // exits.
        File apk = File.createTempFile("config", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/nibirupayconfig.xml"));
            out.write(config.getBytes("UTF-8"));
            out.closeEntry();
        }
        // A new AssetManager is made per call, so configs loaded in a loop never mix.
        Game.assets = new AssetManager();
        Game.assets.addAssetPath(apk.getPath());
    }

    private void register(String config) throws IOException {
        assets(config);
        service.registerService("KEY", game, new BrisatoPaymentService.OnPaymentSeviceListener() {
            @Override
            public void onPaymentServiceReady(boolean state) {
                heard.add("ready " + state);
            }
        });
        // Runs the ready callback and any other work that registration posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PaymentOrder pay(String productId) {
        PaymentOrder order = new PaymentOrder();
        order.setProductId(productId);
        order.setProductName("Gold pack");
        order.setPaymentPrice(6);
        // Every order used with these configs is accepted, so a start that returns anything but 0
        // fails right here.
        assertEquals(0, service.startPaymentProcess(order, results));
        return order;
    }

    @Test
    public void xiaomiPaysWhenItsSdkSaysPaid() throws IOException {
        register(MI);
        PaymentOrder unpaid = pay("gold01");
        // Idling without marking the first order lets the stub answer it as unpaid (101) before
        // the second order is marked and idled to 100.
        shadowOf(Looper.getMainLooper()).idle();
        PaymentOrder paid = pay("gold01");
        MiCommplatform.getInstance().markPaid(paid.getOrderId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready true", unpaid.getOrderId() + " 101", paid.getOrderId() + " 100"), heard);
    }

    @Test
    public void chinaMobilePaysWhenItsSdkSaysPaid() throws IOException {
        register(CMCC);
        PaymentOrder unpaid = pay("gold01");
        shadowOf(Looper.getMainLooper()).idle();
        PaymentOrder paid = pay("gold01");
        HomeSDK.markPaid(paid.getOrderId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready true", unpaid.getOrderId() + " 101", paid.getOrderId() + " 100"), heard);
    }

    @Test
    public void telecomPaysWhenTheGameHandsOnItsSdksAnswer() throws IOException {
        register(TELECOM);
        PaymentOrder unpaid = pay("gold01");
        // Fee's result is read synchronously and passed back, so the unmarked order reports 101
        // before the next one is started.
        service.handleOtherPayResult(Fee.getPayResult(unpaid.getOrderId()), unpaid);
        PaymentOrder paid = pay("gold01");
        Fee.markPaid(paid.getOrderId());
        service.handleOtherPayResult(Fee.getPayResult(paid.getOrderId()), paid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready true", unpaid.getOrderId() + " 101", paid.getOrderId() + " 100"), heard);
    }

    @Test
    public void aGameThatGivesNoListenerRegistersInEachMode() throws IOException {
        for (String config : new String[] {MI, CMCC, TELECOM}) {
            assets(config);
            // Registering with no key and no listener succeeds in every mode.
            assertTrue(config, service.registerService(game));
        }
    }

    @Test
    public void aProductTheConfigDoesNotListIsRefused() throws IOException {
        register(MI);
        PaymentOrder order = new PaymentOrder();
        order.setProductId("silver01");
        // A product missing from the config is refused with -1 before any channel SDK is asked.
        assertEquals(-1, service.startPaymentProcess(order, results));
    }
}
