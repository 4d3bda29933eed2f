/*
 * Process-wide singleton that holds pay sessions by order key and the remote callbacks of calling
 * apps by pid, with every access synchronized on the instance. createSession refuses a key already
 * present, so one order has at most one session in the map. A session stays until release drops
 * the ended ones, remove drops one or clear drops all. Remote callbacks are never removed, and
 * registering again for a pid replaces the old callback.
 */
package transaction;

import android.os.Binder;

import com.alipay.android.app.IRemoteServiceCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The pay sessions of this process by order key, and the callbacks of calling apps by process id.
 */
public class ServiceRegistry {

    private static final ServiceRegistry instance = new ServiceRegistry();

    private final Map<Integer, PayTransaction> sessions = new HashMap<Integer, PayTransaction>();
    private final Map<Integer, IRemoteServiceCallback> remoteServices = new HashMap<Integer, IRemoteServiceCallback>();

    public static ServiceRegistry getInstance() {
        return instance;
    }

    /**
     * Ties the session to the process that calls now.
     */
    public static void bindTransaction(ServiceRegistry registry, PayTransaction transaction) {
        // Overwrites the pid set when the session was created with the caller of the current
        // binder call.
        transaction.pid = Binder.getCallingPid();
    }

    public synchronized void clear() {
        // Only sessions are cleared; registered remote callbacks stay.
        sessions.clear();
    }

    public synchronized boolean hasSession(int key) {
        return sessions.containsKey(key);
    }

    public synchronized PayTransaction getSession(int key) {
        return sessions.get(key);
    }

    /**
     * A new session under key, or null when one is there already.
     */
    public synchronized PayTransaction createSession(int key) {
        // Null, not the existing session, tells the caller the key is taken. For example, a second
        // createSession(-1) gives null and the first session stays.
        if (sessions.containsKey(key)) {
            return null;
        }
        PayTransaction transaction = new PayTransaction(key);
        sessions.put(key, transaction);
        return transaction;
    }

    /**
     * Drops the sessions that have ended.
     */
    public synchronized void release() {
        // Iterator.remove lets entries go during the walk without a
        // ConcurrentModificationException.
        for (Iterator<PayTransaction> it = sessions.values().iterator(); it.hasNext();) {
            // A session has ended when its waiter holds a result, so a session still waiting in
            // the cashier is kept.
            if (it.next().getWaiter().isDone()) {
                it.remove();
            }
        }
    }

    public synchronized void remove(int key) {
        sessions.remove(key);
    }

    public synchronized void registerRemoteService(int pid, IRemoteServiceCallback callback) {
        remoteServices.put(pid, callback);
    }

    public synchronized IRemoteServiceCallback getRemoteService(int pid) {
        return remoteServices.get(pid);
    }
}
