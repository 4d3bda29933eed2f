/*
 * On creation the service records itself as the shared context and installs a crash handler for
 * every thread in its process. Each bind returns a new binder. Its pay call runs on the binder
 * thread and blocks there, and its callback registration is keyed by the calling process id.
 */
package com.alipay.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import environment.Environment;
import transaction.ServiceRegistry;

/**
 * Pays for other apps: its IAlixPay binder runs the pay call of the order it is given.
 */
public class MspService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any bind, because the pay code reads its context from Environment.
        Environment.getInstance().setContext(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IAlixPay.Stub() {
            public String Pay(String orderInfo) {
                // Blocks the caller's binder thread until the pay call returns its result string.
                return PayUtils.runPay(orderInfo);
            }

            public void registerCallback(IRemoteServiceCallback callback) {
                // The calling pid is read inside the incoming call, which is the only place it
                // identifies the client.
                ServiceRegistry.getInstance().registerRemoteService(Binder.getCallingPid(), callback);
            }

            public void unregisterCallback(IRemoteServiceCallback callback) {
                ServiceRegistry.getInstance().registerRemoteService(Binder.getCallingPid(), null);
            }
        };
    }
}
