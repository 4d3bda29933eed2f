/*
 * Ties a session key to the calling process id, the order text, the cashier window and the result,
 * and owns a PayState, PayResultWaiter and PayCallback built with it. A result may be set ahead of
 * time; exit then hands it to the waiter once, wakes threads blocked in pause and closes the
 * window on its UI thread. returnData builds the result string from a code and calls exit, so the
 * first ending wins and later endings change nothing the waiter gives.
 */
package transaction;

import android.app.Activity;
import android.os.Binder;

import com.alipay.android.app.PayResultHolder;
import com.alipay.android.app.PayResultInfo;
import com.alipay.android.app.PayUtils;

/**
 * One pay call: the order, its window and the result it ends with. exit ends it; with no result set,
 * it ends as cancelled (6001).
 */
public class PayTransaction {

    private final int key;
    /**
     * Package-visible so that ServiceRegistry.bindTransaction can set it to a later caller.
     */
    int pid;
    private String orderInfo;
    private String result;
    private Activity window;
    /**
     * state and waiter get this reference before the constructor body runs; they store it and only
     * read it later.
     */
    private final PayState state = new PayState(this);
    private final PayResultWaiter waiter = new PayResultWaiter(this);
    private final PayCallback callback = new PayCallback();

    PayTransaction(int key) {
        this.key = key;
        // Binder.getCallingPid gives the pid of the process making the current binder call, or
        // this process's own pid outside a binder call.
        this.pid = Binder.getCallingPid();
    }

    public int getKey() {
        return key;
    }

    public int getPid() {
        return pid;
    }

    public void init(String data) {
        orderInfo = data;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public PayState getState() {
        return state;
    }

    public PayResultWaiter getWaiter() {
        return waiter;
    }

    public PayCallback getCallback() {
        return callback;
    }

    /**
     * Waits a little for the session to end.
     */
    public synchronized void pause() throws InterruptedException {
        if (!waiter.isDone()) {
            // Gives up the monitor for at most 100 ms and wakes early on notifyAll from release or
            // exit. It returns without saying whether the session ended, so the done state has to
            // be checked again.
            wait(100);
        }
    }

    /**
     * Wakes whoever waits on this session, to look at it again.
     */
    public synchronized void release() {
        notifyAll();
    }

    public void setWindow(Activity window) {
        this.window = window;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Ends the session with the code, its memo and the result.
     */
    public void returnData(String code, String data) {
        int status;
        try {
            // A non-numeric code is treated as 4000. For example, "abc" gets the memo of 4000,
            // while the text "abc" itself still goes into the result string.
            status = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            status = 4000;
        }
        // For code "4000" and data "x" this gives resultStatus={4000};memo={Payment
        // failed};result={x}.
        setResult(PayUtils.buildResultString(PayResultInfo.fromCode(status).getMemo(), code, data));
        exit();
    }

    public boolean refresh() {
        // refresh and switchToFullPay only report whether the session is still open.
        return !waiter.isDone();
    }

    public boolean switchToFullPay() {
        return !waiter.isDone();
    }

    public boolean onBack() {
        // Back ends the session, as cancelled unless a result was set, and is always reported as
        // handled.
        exit();
        return true;
    }

    public void exit() {
        synchronized (this) {
            // Only the first exit delivers a result; a later setResult or returnData cannot
            // replace it.
            if (!waiter.isDone()) {
                waiter.finish(result != null ? result : PayResultHolder.buildCancelResult());
            }
            // Wakes threads in pause even when the session had already ended.
            notifyAll();
        }
        // window is read and cleared first, so a second exit finishes nothing. runOnUiThread runs
        // finish at once on the UI thread and queues it from any other thread.
        final Activity activity = window;
        window = null;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
