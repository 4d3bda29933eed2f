/*
 * Declares a remote listener for status changes and results plus a liveness check; each call may
 * throw RemoteException.
 */
package com.alipay.android.app;

import android.os.Bundle;
import android.os.RemoteException;

public interface RemoteCallback {
	
	public void onStatusChanged(boolean paramBoolean, String paramString) throws RemoteException;
	
	public void onResult(String paramString1, String paramString2, int paramInt, Bundle paramBundle) throws RemoteException;
	
	public boolean isAlive() throws RemoteException;
}
