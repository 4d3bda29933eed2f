// Stand-in for China Telecom's egame TV fee SDK (pay mode 4): its billing screen is not rebuilt.
// pay takes the order; the screen's answer, which the game hands to handleOtherPayResult from its
// onActivityResult, is getPayResult: unpaid ("isPay" false) unless a test's own call to markPaid
// says that the order was paid.
package com.egame.tvfee;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class Fee {
    private static final Map<String, Boolean> orders = new HashMap<>();

    public static void pay(Activity activity, String gameId, String gameName, String toolId, String price,
            String cpCode, String description, String cpPrivateInfo) {
        if (!orders.containsKey(cpPrivateInfo))
            orders.put(cpPrivateInfo, false);
    }

    /** The billing screen's answer for the order, as onActivityResult gets it; null when never paid for. */
    public static Intent getPayResult(String cpPrivateInfo) {
        if (!orders.containsKey(cpPrivateInfo))
            return null;
        return new Intent().putExtra("isPay", orders.get(cpPrivateInfo));
    }

    /** A test's call: the payment of this order goes through. */
    public static void markPaid(String cpPrivateInfo) {
        orders.put(cpPrivateInfo, true);
    }
}
