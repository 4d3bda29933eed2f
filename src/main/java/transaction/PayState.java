/*
 * Tracks whether start was called for a session. isWaiting is true from start until the session's
 * waiter holds a result, and it stays false if start never ran.
 */
package transaction;

/**
 * Whether a session's pay call is under way.
 */
public class PayState {

    private final PayTransaction transaction;
    private boolean started;

    PayState(PayTransaction transaction) {
        this.transaction = transaction;
    }

    public void start() {
        started = true;
    }

    public boolean isWaiting() {
        return started && !transaction.getWaiter().isDone();
    }
}
