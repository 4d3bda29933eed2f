/*
 * Extends BrisatoPaymentService with the calls a payment client uses: setting up through
 * initWithConfig, starting payments by order id and method, binding accounts, looking up prices,
 * and registering a PaymentCallback that receives results.
 */
package com.brisato.payment;

import java.util.Map;

public interface PaymentServiceApi extends BrisatoPaymentService {


    /**
     * Registered through setPaymentCallback. Login, registration, email verification, account
     * changes and payment results each arrive through their own method.
     */
    interface PaymentCallback {
        void onAccountAuthRes(int res, BrisatoAccount account);

        void onPaymentActivityRes(int res, String msg, Map data, PaymentOrder payOrder);

        void onPaymentStateUpdateNew(PaymentOrder paymentOrder, int deliveryStatus);

        void onAccountUpdate(BrisatoAccount account);

        void onLoginRes(BrisatoAccount account, int resCode);

        void onRegRes(BrisatoAccount loginAccount, int resCode);

        void onVerifyEmailRes(int resCode);

    }

    int getPayMode();

    void startPaymentWithParams(String orderId, int resultCode, int payMethod, Map kvp);

    void bindAccount(BrisatoAccount account, String password);

    double getPrice(String orderId, int payMethod);

    /**
     * PaymentConfigLoader.parseConfig can call this more than once with the same PaymentConfig
     * during a single parse.
     */
    void initWithConfig(PaymentConfig cfg);

    void startPayment(String orderId, int payMethod, int action);

    void setLogEnabled(boolean flag);

    void setPaymentCallback(PaymentCallback callback);

    void disableAutoGuide(boolean disable);

    int getServiceVersion();
}
