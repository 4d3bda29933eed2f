/*
 * Declares the binder interface through which the payment service reports back to a client:
 * account and login results, order state changes, payment results and order lists. It also
 * declares queries the service puts to the client, such as whether it is enabled, its SDK version,
 * its configuration and its package name. Several results come in two forms, one carrying
 * BrisatoAccount or PaymentOrder objects and one carrying a Bundle.
 */
package com.brisato.payment;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * The callbacks that the platform app's payment service makes to a client registered with
 * IBrisatoPaymentService.addListener.
 */
public interface IBrisatoPaymentListener extends IInterface {

    /**
     * Base for a client's listener. Attaching the descriptor lets queryLocalInterface on this
     * binder return the object itself, and asBinder is what the client hands to the service.
     */
    public static abstract class Stub extends Binder implements IBrisatoPaymentListener {
        private static final String DESCRIPTOR = "com.brisato.payment.IBrisatoPaymentListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onStateNotify(int state) throws RemoteException;

    void onAccountAuth(BrisatoAccount account, int status) throws RemoteException;

    void onPaymentStateUpdate(String orderId, int state) throws RemoteException;

    /**
     * extraData is a raw Map, so its key and value types are not checked.
     */
    void onPaymentActivityResult(int resultCode, String resultMessage, PaymentOrder resultOrder, Map extraData) throws RemoteException;

    void onLoginRes(BrisatoAccount account, int resultCode) throws RemoteException;

    void onRegisterRes(BrisatoAccount account, int resultCode) throws RemoteException;

    void onVerifyEmailRes(int status) throws RemoteException;

    void onReceiveOrderList(List<PaymentOrder> orders) throws RemoteException;

    void onNotifyState(int state) throws RemoteException;

    void onAccountUpdate(BrisatoAccount account) throws RemoteException;

    void onPaymentStateUpdateNew(PaymentOrder order, int status) throws RemoteException;

    boolean isEnable() throws RemoteException;

    int getSdkVersion() throws RemoteException;

    PaymentClient getClientConfig() throws RemoteException;

    String getPackageName() throws RemoteException;

    void onAccountAuthBundle(Bundle bundle, int status) throws RemoteException;

    void onAccountBundle(Bundle bundle) throws RemoteException;

    void onLoginBundle(Bundle bundle, int resultCode) throws RemoteException;

    void onPaymentStateById(String orderId, int resultCode) throws RemoteException;

    void onPaymentOrder(PaymentOrder order, int resultCode) throws RemoteException;

    void onRegisterBundle(Bundle bundle, int resultCode) throws RemoteException;
}
