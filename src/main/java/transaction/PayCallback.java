/*
 * Hooks at the start and end of a pay call: start logs the calling process id, and end closes the
 * session through PayTransaction.exit.
 */
package transaction;

import android.util.Log;

public class PayCallback {

    public void onStart(PayTransaction transaction) {
        Log.i("alipay", "pay started for process " + transaction.getPid());
    }

    /**
     * The window goes when the pay call returns, however it ended.
     */
    public void onEnd(PayTransaction transaction) {
        transaction.exit();
    }
}
