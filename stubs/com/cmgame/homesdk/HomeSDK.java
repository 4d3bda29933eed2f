// Stand-in for China Mobile's HomeSDK (pay mode 2): its billing screen and its phone controllers
// are not rebuilt. It finds no controllers and takes no payment: a payment ends unpaid unless a
// test's own call to markPaid says that the order was paid. The answers come later on the main
// thread, through the game's HomeSDKCallback.
package com.cmgame.homesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HomeSDK {
    private static HomeSDK instance;
    private static final Set<String> paidOrders = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private HomeSDKCallback callback;

    public static synchronized HomeSDK getInstance(GameInfo info, HomeSDKCallback callback, Context context) {
        if (instance == null)
            instance = new HomeSDK();
        instance.callback = callback;
        return instance;
    }

    public void initGameBilling(Activity activity) {
    }

    public void discoverCtrls(Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDisComplete(new ArrayList<Controller>());
            }
        });
    }

    /** Answers 0 for an order marked paid, else 1, payment failed. */
    public void pay(final PaymentInfo info, Context context) {
        final HomeSDKCallback target = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onPayResult(new PayResultInfo(info.getCpparam(), paidOrders.contains(info.getCpparam()) ? 0 : 1));
            }
        });
    }

    /** A test's call: the payment of this order (its cpparam) goes through. */
    public static void markPaid(String cpparam) {
        paidOrders.add(cpparam);
    }
}
