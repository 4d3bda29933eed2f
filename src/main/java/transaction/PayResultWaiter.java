/*
 * Paired one-to-one with a PayTransaction. start launches MiniPayActivity with the session key in
 * its intent. finish, called from PayTransaction.exit, records the result that isDone and
 * getResult then show to other threads.
 */
package transaction;

import android.content.Context;
import android.content.Intent;

import com.alipay.android.mini.window.sdk.MiniPayActivity;

import environment.Environment;

/**
 * Opens the cashier window of a session and holds the result the session ends with.
 */
public class PayResultWaiter {

    private final PayTransaction transaction;
    private volatile boolean done;
    private volatile String result;

    PayResultWaiter(PayTransaction transaction) {
        this.transaction = transaction;
    }

    public void start(String data, long startMs) {
        Context context = Environment.getInstance().getContext();
        Intent intent = new Intent(context, MiniPayActivity.class);
        intent.putExtra(MiniPayActivity.SESSION_KEY, transaction.getKey());
        // The application context has no task of its own, so starting an activity from it needs
        // NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    void finish(String result) {
        // result is written before done, and both are volatile, so a thread that sees done also
        // sees the result.
        this.result = result;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public String getResult() {
        return result;
    }
}
