/*
 * Declares the binder interface a client uses to reach the payment service. Through it a client
 * submits orders in three forms, adds and removes listeners, reads the current account and version
 * numbers, logs in, registers, syncs and queries orders, and logs out. The service reports back
 * through the IBrisatoPaymentListener objects that clients pass to addListener.
 */
package com.brisato.payment;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * The payment service of the platform app (action "com.brisato.payment.service"), as its clients
 * call it. The in-process twin is nodriver.network.PayService.
 */
public interface IBrisatoPaymentService extends IInterface {

    /**
     * Base of a service object. asInterface hands back the object behind a binder of this process.
     */
    public static abstract class Stub extends Binder implements IBrisatoPaymentService {
        /**
         * asInterface finds the local object only when it was attached under this exact string.
         */
        private static final String DESCRIPTOR = "com.brisato.payment.IBrisatoPaymentService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is missing or of another type
         * also gives null.
         */
        public static IBrisatoPaymentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBrisatoPaymentService) {
                return (IBrisatoPaymentService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Three ways to submit a client's order: with a Bundle of extras, or with a noUI flag placed
     * first or last. Each returns an int code.
     */
    int submitOrderWithBundle(PaymentClient client, PaymentOrder order, Bundle extra) throws RemoteException;

    int submitOrderDirect(boolean noUI, PaymentClient client, PaymentOrder order) throws RemoteException;

    int submitOrder(PaymentClient client, PaymentOrder order, boolean noUI) throws RemoteException;

    void addListener(IBrisatoPaymentListener listener) throws RemoteException;

    void removeListener(IBrisatoPaymentListener listener) throws RemoteException;

    int getClassVersion() throws RemoteException;

    int getVersionCode() throws RemoteException;

    int getServiceVersion() throws RemoteException;

    Bundle getCurrentAccountBundle() throws RemoteException;

    BrisatoAccount getCurrentAccount() throws RemoteException;

    double getChannelPrice(String orderId, int method) throws RemoteException;

    void saveAccount(Bundle account, String password) throws RemoteException;

    /**
     * data is a raw Map, so its entries are not type-checked.
     */
    void onPaymentCallback(PaymentClient client, String orderId, int resCode, int method, Map data) throws RemoteException;

    void handleOrderAction(String orderId, int method, int action) throws RemoteException;

    String getUserToken() throws RemoteException;

    void loginWithBack(PaymentClient client, String userName, String password) throws RemoteException;

    void register(PaymentClient client, String userName, String password) throws RemoteException;

    void syncOrders(PaymentClient client) throws RemoteException;

    void queryOrderStatus(PaymentClient client, String orderId) throws RemoteException;

    boolean isCurrentAccountLogin() throws RemoteException;

    boolean isDialogShowing() throws RemoteException;

    void logout() throws RemoteException;
}
