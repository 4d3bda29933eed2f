// Stands in for the Alipay wallet's IRemoteServiceCallback interface (its AIDL), through which the
// wallet calls back the app that pays; only the in-process binder is here.
package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {

    boolean isHideLoadingScreen() throws RemoteException;

    void payEnd(boolean success, String message) throws RemoteException;

    void startActivity(String packageName, String className, int callingPid, Bundle bundle) throws RemoteException;

    /**
     * Lacking onTransact, this stub runs no call from another process, unlike AIDL's generated
     * one.
     */
    abstract class Stub extends Binder implements IRemoteServiceCallback {

        static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
