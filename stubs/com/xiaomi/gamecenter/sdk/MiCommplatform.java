// Stand-in for the Xiaomi game center SDK (pay mode 1): its sign-in and billing screens are not
// rebuilt. Nobody signs in and nothing is paid: a login ends not logged in and a payment unpaid,
// unless a test's own call to markPaid says that the order was paid. The answers come later on the
// main thread, as the SDK's screens give them.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.HashSet;
import java.util.Set;

public class MiCommplatform {
    private static MiCommplatform instance;
    private final Set<String> paidOrders = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MiAppInfo appInfo;

    public static void Init(Context context, MiAppInfo appInfo) {
        getInstance().appInfo = appInfo;
    }

    public static synchronized MiCommplatform getInstance() {
        if (instance == null)
            instance = new MiCommplatform();
        return instance;
    }

    /** Answers -102, login failed. */
    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(-102, null);
            }
        });
    }

    /** Answers -103, logout failed: nobody is logged in. */
    public void miLogout(final OnLoginProcessListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(-103, null);
            }
        });
    }

    /** Answers 0 for an order marked paid, else -18003, payment failed. */
    public void miUniPay(Activity activity, final MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(appInfo != null && paidOrders.contains(buyInfo.getCpOrderId()) ? 0 : -18003);
            }
        });
    }

    /** A test's call: the payment of this order goes through. */
    public void markPaid(String cpOrderId) {
        paidOrders.add(cpOrderId);
    }
}
