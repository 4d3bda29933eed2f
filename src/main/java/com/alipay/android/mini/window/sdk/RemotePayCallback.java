/*
 * Receives calls from the remote payment service while bindPayService is inside Pay. Only
 * startActivity does work: it targets the named component and routes the bundle through the
 * controller's startInWebActivity. The other methods report false or do nothing.
 */
package com.alipay.android.mini.window.sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.alipay.android.app.IRemoteServiceCallback;

class RemotePayCallback extends IRemoteServiceCallback.Stub {
    final MiniWindowController controller;

    RemotePayCallback(MiniWindowController controller) {
        super();
        this.controller = controller;
    }

    public boolean isHideLoadingScreen() throws RemoteException {
        return false;
    }

    public void payEnd(boolean success, String msg) throws RemoteException {}

    public void startActivity(String packageName, String className, int callingPid, Bundle bundle)
            throws RemoteException {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));

        if (bundle == null) {
            bundle = new Bundle();
        }
        // A pid already in the bundle is kept; the binder-supplied one is added only when absent.
        if (!bundle.containsKey("CallingPid"))
            bundle.putInt("CallingPid", callingPid);
        controller.startInWebActivity(intent, bundle);
    }
}
