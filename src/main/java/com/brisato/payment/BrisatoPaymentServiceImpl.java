/*
 * Connects a game Activity to one of several payment and login back ends, chosen by loginType from
 * the pay config asset. Type 0 uses a bound AIDL service (IBrisatoPaymentService) when the
 * platform app is installed, and the in-process nodriver PayService otherwise; types 1, 2 and 4 go
 * to MiCommplatform, HomeSDK and Fee. registerService must run first: it loads the config, stores
 * mContext, builds the PaymentClient from a key plus the app's signing-key digest, then binds or
 * attaches. Every back-end result is wrapped in a notifier Runnable posted to mHandler, so
 * listeners run on the handler's thread. resultListeners and pendingOrders are keyed by the order
 * id generated at dispatch, handledOrderIds drops repeated state updates, and unregisterService
 * tears the shared state down.
 */
package com.brisato.payment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cmgame.homesdk.Controller;
import com.cmgame.homesdk.GameInfo;
import com.cmgame.homesdk.HomeSDK;
import com.cmgame.homesdk.HomeSDKCallback;
import com.cmgame.homesdk.PayResultInfo;
import com.cmgame.homesdk.PaymentInfo;
import com.egame.tvfee.Fee;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.controller.InternalController;
import com.brisato.payment.gen.util.Base64Codec;
import com.brisato.payment.nodriver.network.AppClient;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BrisatoPaymentServiceImpl implements PaymentServiceApi, AppClient {
    /**
     * Binder proxy set in onServiceConnected and cleared on disconnect or unregister. For type 0,
     * each call uses it only when useNoDriverService() reports the platform installed; while it is
     * null those calls do nothing or return their default.
     */
    private com.brisato.payment.IBrisatoPaymentService IPayService;
    /**
     * Static, so every instance in the process shares one no-driver service. Each Activity adds
     * itself as a client, and unregisterService closes the service only once the client list is
     * empty.
     */
    private static com.brisato.payment.nodriver.network.PayService nodriverService;
    private ServiceConnection serviceConnection;
    private IControllerInternalService mControllerService;
    private OnLoginProcessListener loginListener;
    private OnRegisterProcessListener registerListener;
    private OnOrderListListener orderListListener;
    /**
     * Created in the constructor with the no-argument Handler, which binds to the constructing
     * thread's Looper. Every notifier is posted here, so that thread's Looper decides where app
     * listeners run. Message 32 clears the parked payment and 33 re-dispatches it.
     */
    Handler mHandler;
    private PackageInstallReceiver packageReceiver;
    private Context mContext;
    private BrisatoPaymentService.OnPaymentSeviceListener paymentServiceListener;
    /**
     * Filled only by the MiCommplatform login callback. getCurrentAccount returns it for loginType
     * 1, and the Mi logout callback updates it.
     */
    BrisatoAccount currentAccount;
    private PaymentClient paymentClient;
    private boolean initialized = false;
    /**
     * Set by checkSignature from the platform app's signing digest. In the shown code it only
     * decides whether an error is logged; registration continues either way.
     */
    private boolean signatureValid = false;
    private boolean enabled = false;
    /**
     * Saved by registerWithKey so PackageInstallReceiver can re-register with the same key when
     * the platform app is installed later. Null or empty selects the key-less registration path.
     */
    private String paymentKey;
    /**
     * True once the bound service accepted the listener stub or the no-driver service attached.
     * Several bound-service queries also require it before calling out.
     */
    private boolean serviceReady = false;
    /**
     * Order ids, with any TEST prefix stripped, whose state has already been delivered. A second
     * update for the same id is dropped until checkPaymentState removes the id. Callback paths
     * lock on the list itself because binder callbacks arrive on other threads.
     */
    private List<String> handledOrderIds;
    private boolean isVRMode = false;
    /**
     * Read from the auto_init_conn key of the controller config. When false, regController skips
     * creating the controller service.
     */
    private boolean autoInitConnection = true;
    /**
     * Callback binder handed to the remote service with addListener. unregisterService replaces it
     * with a new stub after removeListener, so a later binding registers a distinct object.
     */
    private PaymentListenerStub listenerStub = new PaymentListenerStub();
    /**
     * Set by initWithConfig. Its type becomes loginType, and its product list maps app product ids
     * to the codes each non-zero back end needs.
     */
    private PaymentConfig config;
    /**
     * Parked payment request, kept while the bound service is not yet usable. onServiceConnected
     * and message 33 replay it through dispatchPayment; resetPendingPayment clears all four
     * pending fields.
     */
    protected PaymentOrder pendingOrder;
    protected boolean pendingNoUI;
    private boolean bindingFlag = false;
    protected boolean pendingIs3D = false;
    private boolean autoGuideDisabled = false;
    private boolean configLoaded = false;
    private PaymentCallback paymentCallback;
    /**
     * Per-order result listeners keyed by the order id from dispatch. Hashtable's synchronized
     * methods cover puts on the caller thread and reads on the handler thread.
     */
    private Map<String, OnPaymentResultListener> resultListeners;
    /**
     * Orders keyed by the same id as resultListeners, so a callback carrying only an id (a binder
     * update or HomeSDK's cpParam) can recover the full PaymentOrder.
     */
    private Map<String, PaymentOrder> pendingOrders;
    private DriverInstaller driverCache = null;
    protected OnPaymentResultListener pendingListener;

    /**
     * Selects the back end: 0 for the Brisato service, 1 for MiCommplatform, 2 for HomeSDK, 4 for
     * Fee. Any other value makes the public methods take no branch. It is reset to 0 when the pay
     * config asset cannot be read.
     */
    private int loginType = 0;

    private HomeSDK homeSdk;

    /**
     * Returns the config's online mode for a type-1 config, otherwise -1. Mode 0 buys by product
     * code and auto-logs-in at registration; mode 1 buys by amount. Any other value leaves the
     * MiBuyInfo without either.
     */
    private int getMiPayType() {
        if (config != null && config.getType() == 1) {
            return config.getOnlineMode();
        }
        return -1;
    }

    /**
     * Logs in through MiCommplatform, and only when mContext is an Activity, otherwise nothing is
     * called back. The login callback takes precedence; the register callback is used only when
     * the login callback is null. Codes outside the listed ones produce no callback at all.
     */
    private void loginWithMi(final OnLoginProcessListener loginCallback, final OnRegisterProcessListener registerCallback) {
        if (mContext instanceof Activity) {
            MiCommplatform.getInstance().miLogin(
                    (Activity)mContext,
                    new com.xiaomi.gamecenter.sdk.OnLoginProcessListener()
            {
                public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                    switch (code) {
                        case 0:
                            // On success the Mi session id becomes both the account's access token
                            // and userToken, which getUserToken returns for loginType 1.
                            String session = accountInfo.getSessionId();
                            currentAccount = new BrisatoAccount();
                            currentAccount.setUserId((int)accountInfo.getUid());
                            currentAccount.setUsername(accountInfo.getNikename());
                            currentAccount.setLogin(true);
                            currentAccount.setAccessToken(session);
                            currentAccount.setLoginTime(System.currentTimeMillis());
                            userToken = session;
                            if (loginCallback != null) {
                                loginCallback.onLoginRes(currentAccount, BrisatoAccount.STATE_LOGIN_SUCC);
                            } else if (registerCallback != null) {
                                registerCallback.onRegisterRes(currentAccount, BrisatoAccount.STATE_REG_SUCC);
                            }
                            break;
                        // These codes clear the cached account and token. The register callback
                        // receives the literal 3 rather than a named state.
                        case -18006:
                        case -102:
                        case -12:
                            currentAccount = null;
                            userToken = null;
                            if (loginCallback != null) {
                                loginCallback.onLoginRes(null, BrisatoAccount.STATE_LOGIN_FAILED);
                            } else if (registerCallback != null) {
                                registerCallback.onRegisterRes(null, 3);
                            }
                            break;
                        default:
                            break;
                    }
                }

            });
        }
    }

    private String userToken;

    /**
     * Linear scan for the first type-1 product with an equal productId; its product name serves as
     * the Mi product code. For example, products [("gem", type 2), ("gem", type 1, name "p01")]
     * and id "gem" give "p01". No match or no type-1 config gives null, which startPaymentProcess
     * rejects with isEmpty.
     */
    private String getMiProductCode(String productId) {
        if (config != null && config.getType() == 1) {
            List<PayOrder> products = config.getProducts();
            PayOrder pro = null;

            if (products != null && products.size() > 0) {
                for (PayOrder order : products) {
                    if (order.getType() == 1 && order.getProductId().equals(productId)) {
                        pro = order;
                        break;
                    }
                }
            }
            if (pro != null) {
                return pro.getProductName();
            }

        }
        return null;
    }

    /**
     * Same scan as getMiProductCode, but returns the product's amount. -1 for no match or a non-Mi
     * config, and startPaymentProcess rejects any amount of 0 or less.
     */
    private int getMiAmount(String productId) {
        if (config != null && config.getType() == 1) {
            List<PayOrder> products = config.getProducts();
            PayOrder pro = null;

            if (products != null && products.size() > 0) {
                for (PayOrder order : products) {
                    if (order.getType() == 1 && order.getProductId().equals(productId)) {
                        pro = order;
                        break;
                    }
                }
            }
            if (pro != null) {
                return pro.getAmount();
            }

        }
        return -1;
    }

    /**
     * Scans the type-2 products for the HomeSDK billing index, taken from the order number. It
     * returns an empty string, not null, when nothing matches, and startPaymentProcess refuses to
     * pay on empty.
     */
    private String getBillingIndex(String productId) {
        if (config != null && config.getType() == 2) {
            List<PayOrder> products = config.getProducts();
            PayOrder pro = null;

            if (products != null && products.size() > 0) {
                for (PayOrder order : products) {
                    if (order.getType() == 2 && order.getProductId().equals(productId)) {
                        pro = order;
                        break;
                    }
                }
            }
            if (pro != null) {
                return pro.getOrderNo();
            }

        }
        return "";
    }

    /**
     * Same lookup as getBillingIndex, but the product name is used as the HomeSDK property id;
     * empty when no type-2 product matches.
     */
    private String getPropertyId(String productId) {
        if (config != null && config.getType() == 2) {
            List<PayOrder> products = config.getProducts();
            PayOrder pro = null;

            if (products != null && products.size() > 0) {
                for (PayOrder order : products) {
                    if (order.getType() == 2 && order.getProductId().equals(productId)) {
                        pro = order;
                        break;
                    }
                }
            }
            if (pro != null) {
                return pro.getProductName();
            }

        }
        return "";
    }

    /**
     * Type-4 lookup whose result is passed to Fee.pay as its product id. The value comes from the
     * product's callbackUrl field, and an empty string means no match.
     */
    private String getFeeName(String productId) {
        if (config != null && config.getType() == 4) {
            List<PayOrder> products = config.getProducts();
            PayOrder pro = null;

            if (products != null && products.size() > 0) {
                for (PayOrder order : products) {
                    if (order.getType() == 4 && order.getProductId().equals(productId)) {
                        pro = order;
                        break;
                    }
                }
            }
            if (pro != null) {
                return pro.getCallbackUrl();
            }

        }
        return "";
    }

    /**
     * Type-4 price lookup for Fee.pay. startFeePayment refuses the order when this or getFeeName
     * is empty.
     */
    private String getFeePrice(String productId) {
        if (config != null && config.getType() == 4) {
            List<PayOrder> products = config.getProducts();
            PayOrder pro = null;

            if (products != null && products.size() > 0) {
                for (PayOrder order : products) {
                    if (order.getType() == 4 && order.getProductId().equals(productId)) {
                        pro = order;
                        break;
                    }
                }
            }
            if (pro != null) {
                return pro.getPrice();
            }

        }
        return "";
    }

    /**
     * Idempotent: a receiver already registered is kept. The package data scheme is required
     * because package-added broadcasts carry a package: URI, and without it the filter would match
     * nothing.
     */
    private void registerPackageReceiver() {
        if (this.packageReceiver == null) {
            this.packageReceiver = new PackageInstallReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            this.mContext.registerReceiver(this.packageReceiver, filter);
        }
    }

    /**
     * The field is cleared even when mContext is already null, so the next registerPackageReceiver
     * creates and registers a fresh receiver.
     */
    private void unregisterPackageReceiver() {
        if (this.packageReceiver != null) {
            if (this.mContext != null) {
                this.mContext.unregisterReceiver(this.packageReceiver);
            }
            this.packageReceiver = null;
        }
    }

    /**
     * Takes the signing digest of com.brisato, or of com.brisato.play when the first is not
     * installed, and compares it with two fixed digests. A missing package or any exception leaves
     * signatureValid false.
     */
    private void checkSignature() {
        try {
            String signature = getPackageSignature("com.brisato");

            if (signature == null) {
                signature = getPackageSignature("com.brisato.play");

                if (signature == null) {
                    signatureValid = false;
                    return;
                }
            }

            if (signature.equals("922169d4a8d08ca1b6a7d392bbdd6863")
                || signature.equals("413e35df915ee8544609b85cab6fb4d8")) {
                signatureValid = true;
            }
            else {
                signatureValid = false;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            signatureValid = false;
        }

    }

    /**
     * Reads the whole data.bin asset as text in 20-byte chunks, Base64-decodes it, RSA-decrypts it
     * with the embedded public key and builds paymentClient from the result. A missing asset, a
     * read error, a decryption failure or a signature failure each throw PaymentException, and
     * callers then fall back to initKeyFromResources.
     */
    private void initKeyFromAssets() throws PaymentException {
        if (mContext != null) {
            String packageName = mContext.getPackageName();
            AssetManager mgr = mContext.getAssets();
            InputStream is = null;
            try {
                is = mgr.open("data.bin");
            } catch (IOException e) {
                throw new PaymentException("No data.bin, the payment key comes from brisato_payment_key");
            }

            if (is != null) {
                String key = null;
                StringBuffer keyOut = new StringBuffer();
                byte inBuff[] = new byte[20];
                int inLen = 0;

                try {
                    while (true) {
                        // read returns -1 at end of stream; 0 is treated the same. Each chunk is
                        // decoded on its own, which stays correct as long as the asset is
                        // single-byte text such as Base64.
                        inLen = is.read(inBuff);
                        if (inLen <= 0)
                        {
                            is.close();
                            break;
                        }
                        keyOut.append(new String(inBuff, 0, inLen));
                    }
                } catch (IOException e) {
                    if (GlobalLog.DEBUG) {
                        e.printStackTrace();
                    }
                    // Clearing keyOut skips decryption, so a read failure ends up in the
                    // invalid-key exception below.
                    keyOut = null;
                }

                if (keyOut != null) {
                    try {
                        key = new String(PaymentConfig.decryptRsa(
                                Base64Codec.decode(keyOut.toString()),
                                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCCD7wt2aFSecqRxdvNW4QxKeTgAgJV4X4KY0nwo2DO5SRhwnbMNujr2Ogbuoa+alGnIRUj9KKhGZ47G2e8I+8J9eN9atcEGOXJqlNmYVCdWK/ep7XfYPv8DZTSX16SOLj/uLDof+09/sH2X0UGmXn04RXTl+iUW3BNXOgRYJOalwIDAQAB"
                                ));
                    }
                    catch (Exception e) {
                        if (GlobalLog.DEBUG) {
                            e.printStackTrace();
                        }
                        key = null;
                    }
                }

                if (key == null) {
                    throw new PaymentException("Invalid payment key! please check your resource which must have brisato_payment_key");
                }
                else {
                    // The client carries the decrypted key, the app's package name and the MD5 of
                    // its signing public key, so the service can check all three together.
                    String sign;
                    try {
                        sign = getPackageSignature(packageName);
                    } catch (Exception e) {
                        if (GlobalLog.DEBUG) {
                            e.printStackTrace();
                        }
                        throw new PaymentException("Get signature failed");
                    }
                    paymentClient = new PaymentClient();
                    paymentClient.setKey(key);
                    paymentClient.setPackageName(packageName);
                    paymentClient.setSignature(sign);
                }
            }
        }
    }

    /**
     * Looks up the string resource brisato_payment_key in the app's own package; getIdentifier
     * returns 0 when it is absent. The client is built the same way as from the asset key.
     */
    private void initKeyFromResources() throws PaymentException {
        if (mContext != null) {
            String packageName = mContext.getPackageName();
            String resKey = "brisato_payment_key";
            int keyId = mContext.getResources().getIdentifier(resKey, "string", packageName);
            String key = null;

            if (keyId > 0) {
                key = mContext.getResources().getString(keyId);
            }

            if (key == null) {
                throw new PaymentException("Invalid payment key! please check your resource which must have brisato_payment_key");
            }
            else {
                String sign;
                try {
                    sign = getPackageSignature(packageName);
                } catch (Exception e) {
                    if (GlobalLog.DEBUG) {
                        e.printStackTrace();
                    }
                    throw new PaymentException("Get signature failed");
                }
                paymentClient = new PaymentClient();
                paymentClient.setKey(key);
                paymentClient.setPackageName(packageName);
                paymentClient.setSignature(sign);
            }
        }
    }

    /**
     * Re-checked on every call, so installing or removing the platform app changes the route
     * mid-session. When the app is missing, it also creates the shared nodriverService as a side
     * effect if mContext is set.
     */
    private boolean useNoDriverService() {
        boolean flag = isBrisatoInstalled(mContext, false);

        if (!flag) {
            if (nodriverService == null && this.mContext != null) {
                nodriverService = com.brisato.payment.nodriver.network.PayService.getInstance(mContext);
            }
        }

        return !flag;
    }

    /**
     * Type-4 payment through Fee.pay. It needs an Activity plus a configured fee name and price,
     * and returns -1 otherwise. The fresh UUID is both the order id and Fee's cpPrivateInfo; the
     * outcome later arrives through handleOtherPayResult, which finds the listener by that id.
     */
    private int startFeePayment(PaymentOrder order, OnPaymentResultListener listener) {
        if (this.mContext instanceof Activity) {
            if (TextUtils.isEmpty(getFeeName(order.getProductId()))
                    || TextUtils.isEmpty(getFeePrice(order.getProductId()))) {
                return -1;
            }
            if (config != null && config.getType() == 4) {
                order.setOrderId(UUID.randomUUID().toString());
                Activity activity = (Activity)this.mContext;
                String appId = config.getGameId();
                String appSecret = config.getGameName();
                String productId = getFeeName(order.getProductId());
                String price = getFeePrice(order.getProductId());
                String cpIntroduce = config.getCpCode();
                String productIntroduce = "";
                String productIntroduceCode = order.getProductId();
                String cpPrivateInfo = order.getOrderId();

                // Looks up the product's description for Fee's productIntroduce; with no match it
                // stays an empty string.
                if (config != null && config.getType() == 4) {
                    List<PayOrder> products = config.getProducts();
                    PayOrder pro = null;

                    if (products != null && products.size() > 0) {
                        for (PayOrder porder : products) {
                            if (porder.getType() == 4 && porder.getProductId().equals(productIntroduceCode)) {
                                pro = porder;
                                break;
                            }
                        }
                    }
                    if (pro != null) {
                        productIntroduce = pro.getDescription();
                    }
                }

                Fee.pay(activity, appId, appSecret, productId, price, cpIntroduce, productIntroduce, cpPrivateInfo);
                resultListeners.put(order.getOrderId(), listener);
                pendingOrders.put(order.getOrderId(), order);
                // The order is also stored as pendingOrder, where it remains until
                // resetPendingPayment clears it.
                pendingOrder = order;
                return 0;
            }
            else {
                return -1;
            }
        }
        else {
            return -1;
        }
    }

    /**
     * Validates the order, picks the back end, assigns a new UUID order id and tries three submit
     * calls in turn, moving to the next whenever the result is not 1. Results 0 and 1 both count
     * as accepted: the listener and order are registered under the new id and 0 is returned. Any
     * other code is returned as is.
     */
    private int dispatchPayment(PaymentOrder order, OnPaymentResultListener listener, boolean noUI,
            boolean force3D) {
        //check payment mode by current driver
        if (order == null || order.getPaymentPrice() < 0 || order.getPayMethod() < 0) {
            return PaymentOrder.PAYMENT_RES_INVALID_PARA;
        }
        // With the platform installed the binder must be connected; without it the no-driver
        // service must exist. For example, installed but not yet connected leaves IPayService null
        // and returns INVALID_SERVICE before any order id is assigned.
        if (!useNoDriverService() ? this.IPayService != null : nodriverService != null) {
            if (this.paymentClient == null) {
                return PaymentOrder.PAYMENT_RES_INVALID_CLIENT;
            }
            int statusCode = PaymentOrder.PAYMENT_RES_INVALID_SERVICE;
            // The id is regenerated on every dispatch, so a replayed pending order gets a
            // different id from its first attempt.
            order.setOrderId(UUID.randomUUID().toString());
            Bundle extraInfo = new Bundle();
            extraInfo.putBoolean("isBack", false);

            if (this.isVRMode || force3D) {
                extraInfo.putBoolean("isVRMode", true);
                // payVRMidSpan stays -1 unless setPayVRMidSpan accepted a value.
                extraInfo.putFloat("VRMidSpan", payVRMidSpan);
            }
            else {
                extraInfo.putBoolean("isVRMode", false);
            }

            if (useNoDriverService()) {
                if (nodriverService != null) {
                    statusCode = nodriverService.submitOrderWithBundle(this.paymentClient, order, extraInfo);
                    if (statusCode != 1) {
                        statusCode = nodriverService.submitOrderDirect(noUI, this.paymentClient, order);
                        if (statusCode != 1) {
                            statusCode = nodriverService.submitOrder(this.paymentClient, order, noUI);
                        }
                    }
                }
                else {
                    return -1;
                }
            } else {
                try {
                    statusCode = this.IPayService.submitOrderWithBundle(this.paymentClient, order, extraInfo);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    statusCode = -1;
                }
                if (statusCode != 1) {
                    try {
                        // If this call throws, statusCode keeps its earlier value and the last
                        // method is still tried. Only a failure of the last method aborts with
                        // INVALID_SERVICE.
                        statusCode = this.IPayService.submitOrderDirect(noUI, this.paymentClient, order);
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    if (statusCode != 1) {
                        try {
                            statusCode = this.IPayService.submitOrder(this.paymentClient, order, noUI);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                            return PaymentOrder.PAYMENT_RES_INVALID_SERVICE;
                        }
                    }
                }
            }

            if (statusCode == 0 || statusCode == 1) {
                resultListeners.put(order.getOrderId(), listener);
                pendingOrders.put(order.getOrderId(), order);
                statusCode = 0;
            }
            return statusCode;
        }
        return PaymentOrder.PAYMENT_RES_INVALID_SERVICE;
    }

    /**
     * loginType follows the config's type; a null config leaves the previous loginType.
     */
    public void initWithConfig(PaymentConfig config) {
        this.config = config;

        if (config != null) {
            this.loginType = config.getType();
        }
    }

    @Override
    public boolean isServiceEnable() {
        return this.serviceReady;
    }

    /**
     * Parses the signature bytes as an X.509 certificate and keeps the public key's text after
     * "modulus" and before "public". Commas and the two-character sequence backslash-n are
     * removed, and the first character after "modulus" is dropped by substring(1). If the text has
     * no "modulus", the whole toString is returned. Returns null for null input or an unparsable
     * certificate.
     */
    private static String extractPublicKey(byte[] signStrBytes) {
        if (signStrBytes == null) {
            return null;
        }

        try {
            InputStream ins = new ByteArrayInputStream(signStrBytes);
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory
                    .generateCertificate(ins);

            String result = cert.getPublicKey().toString();
            String[] abc = result.split("modulus");
            if (abc.length > 1) {
                result = abc[1];
                result = result.replace("\\n", "");
                result = result.substring(1).trim();
                result = result.split("public")[0];
                result = result.replace("\\n", "");
                result = result.replace(",", "");
                result = result.trim();
            }
            return result;

        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the MD5, via BitmapUtils.md5, of the first signer's extracted public-key text. It
     * returns an empty string when mContext is null and null when the package is not installed,
     * and checkSignature treats null as not installed.
     */
    private String getPackageSignature(String pkgName) {
        if (mContext == null) {
            return "";
        }

        String signatureStr = null;
        PackageInfo pis;
        try {
            pis = mContext.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return signatureStr;
        }

        String signPublicKey = extractPublicKey(pis.signatures[0]
                .toByteArray());

        signatureStr = BitmapUtils.md5(signPublicKey);

        return signatureStr;
    }

    /**
     * Only type 0 supports VR; other types log and leave isVRMode unchanged.
     */
    @Override
    public void setVRMode(boolean flag) {
        if (this.loginType == 0) {
            this.isVRMode = flag;
        }
        else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    /**
     * Sets the flag that makes regController skip creating the controller service; it only has an
     * effect if set before registration.
     */
    @Override
    public void disableAutoGuide(boolean disable) {
        autoGuideDisabled = true;
    }

    /**
     * Stored for the remote service, which reads it through the stub's isEnable, and forwarded to
     * the controller service when one exists.
     */
    @Override
    public void setEnable(boolean enable) {
        enabled = enable;

        if (mControllerService != null) {
            mControllerService.setEnable(enable);
        }
    }

    @Override
    public void setLogEnabled(boolean flag) {
        GlobalLog.DEBUG = flag;
    }

    /**
     * Only disabling acts: the controller is unregistered and dropped. Passing true does not
     * recreate it.
     */
    @Override
    public void setControllerEnable(boolean enable) {
        if (enable == false) {
            if (mControllerService != null && mControllerService.isServiceEnable()) {
                mControllerService.unregister();
                mControllerService = null;
            }
        }
    }

    /**
     * Accepts only values strictly between 0 and 0.5. For example 0.3 is stored, while 0 or 0.5
     * are ignored and the previous span is kept. Types other than 0 only log.
     */
    @Override
    public void setPayVRMidSpan(float span) {
        if (this.loginType == 0) {
            if (span > 0 && span < 0.5) {
                payVRMidSpan = span;
            }
        }
        else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    private float payVRMidSpan = -1;

    /**
     * Key-less registration against the bound service. It requires an Activity, checks signatures,
     * watches for package installs and loads the key from the asset, falling back to the resource.
     * True means only that binding started: readiness is reported later from onServiceConnected.
     * Failures here return false without calling the listener.
     */
    private boolean initServiceBinding(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        if (context != null) {
            this.mContext = context;

            if (!(context instanceof Activity)) {
                Log.e("BrisatoPaymentServiceImpl", "Brisato Pay SDK only support Activity!");
                return false;
            }
            else {
                checkSignature();

                if (!signatureValid) {
                    Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
                }

                registerPackageReceiver();

                try {
                    //initialize the payment key and payment client
                    initKeyFromAssets();
                }
                catch (PaymentException e) {
                    if (GlobalLog.DEBUG) {
                        e.printStackTrace();
                    }

                    try {
                        initKeyFromResources();
                    }
                    catch (PaymentException e1) {
                        if (GlobalLog.DEBUG) {
                            e1.printStackTrace();
                        }

                        Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
                        return false;
                    }
                }

                if (listener != null) {
                    this.paymentServiceListener = listener;
                }

                //bind service
                if (this.IPayService == null) {
                    if (serviceConnection != null) {
                        unregisterService();
                    }

                    serviceConnection = new BrisatoServiceConnection();
                    Intent intent = findPaymentIntent(null);

                    // Null means no installed service both answers the action and carries an
                    // accepted signature.
                    if (intent == null) {
                        return false;
                    }

                    if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        //bind will be finish in the serviceconnection
                    } else {
                        Log.e("BrisatoPaymentServiceImpl", "BIND PAYMENT SERVICE FAILED!");
                        return false;
                    }
                }

                //wait a while for the connection established
                return true;
            }
        }
        else {
            Log.e("BrisatoPaymentServiceImpl", "Payment Context is NULL");
            return false;
        }
    }

    /**
     * Initialises MiCommplatform with the app id and key from the config and reports ready right
     * after Init. A non-Activity context or a missing config reports false. For online mode 0 it
     * starts a login whose callback ignores the result, so currentAccount stays unset until
     * startLogin runs.
     */
    private boolean registerMi(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        if (context != null) {
            this.mContext = context;
            if (!(context instanceof Activity)) {
                if (listener != null) {
                    listener.onPaymentServiceReady(false);
                }
                return false;
            } else {
                MiAppInfo appInfo = new MiAppInfo();
                if (config != null) {
                    appInfo.setAppId(config.getAppId());
                    appInfo.setAppKey(config.getAppKey());
                } else {
                    if (listener != null) {
                        listener.onPaymentServiceReady(false);
                    }
                    return false;
                }

                MiCommplatform.Init(context, appInfo);

                if (listener != null) {
                    listener.onPaymentServiceReady(true);
                }

                if (getMiPayType() == 0) {
                    MiCommplatform.getInstance().miLogin(
                            (Activity) context,
                            new com.xiaomi.gamecenter.sdk.OnLoginProcessListener() {
                                public void finishLoginProcess(int code, MiAccountInfo accountInfo) {

                                }

                            });
                }

                return true;
            }
        } else {
            if (listener != null) {
                listener.onPaymentServiceReady(false);
            }
            return false;
        }
    }

    /**
     * Creates the HomeSDK instance once, wiring only onPayResult, then starts billing and
     * controller discovery and reports ready. A non-Activity context, or a HomeSDK instance that
     * already exists, falls through and reports not ready.
     */
    private boolean registerHome(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        if (context != null) {
            this.mContext = context;

            GameInfo info = new GameInfo();
            info.setGameCtrlId(-1);

            if (homeSdk == null && (context instanceof Activity)) {
                homeSdk = HomeSDK.getInstance(info, new HomeSDKCallback() {

                    @Override
                    public void onAskToJoin(Controller ctrl) {

                    }

                    @Override
                    public void onCtrlKeyEvent(Controller ctrl, KeyEvent event) {

                    }

                    @Override
                    public void onCtrlMotionEvent(Controller ctrl, MotionEvent event) {

                    }

                    @Override
                    public void onCtrlSensorEvent(Controller ctrl, int sensorType, float[] values) {

                    }

                    @Override
                    public void onCtrlUpdate(Controller ctrl) {

                    }

                    @Override
                    public void onDataRecv(Controller ctrl, byte[] data) {

                    }

                    @Override
                    public void onDisComplete(List<Controller> ctrlList) {

                    }

                    @Override
                    public void onGameEnd() {

                    }

                    @Override
                    public void onGameHelpOpen(boolean open) {

                    }

                    @Override
                    public void onGameStart() {

                    }

                    @Override
                    public void onIsAniming(boolean flag) {

                    }

                    @Override
                    public void onLogout(Controller ctrl) {

                    }

                    @Override
                    public void onOffline(Controller ctrl) {

                    }

                    @Override
                    public void onPayResult(final PayResultInfo info) {
                        PaymentOrder order = null;

                        // cpParam carries the order id set in startPaymentProcess, which finds the
                        // order registered at payment time.
                        if (pendingOrders.containsKey(info.getCpParam())) {
                            order = pendingOrders.get(info.getCpParam());
                        }

                        if (order != null) {
                            // Results 0, 1 and 2 map to success, failure and cancel; any other
                            // value sends no notification.
                            switch (info.getPayResult()) {
                                case 0:
                                    if (mHandler != null) {
                                        mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_SUCC));
                                    }

                                    break;
                                case 1:
                                    if (mHandler != null) {
                                        mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_FAILED));
                                    }

                                    break;
                                case 2:
                                    if (mHandler != null) {
                                        mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_CANCEL));
                                    }

                                    break;
                            }
                        }
                    }

                }, context);

                homeSdk.initGameBilling((Activity)context);
                homeSdk.discoverCtrls(context);

                if (listener != null) {
                    listener.onPaymentServiceReady(true);
                }
                return true;
            }
        }

        if (listener != null) {
            listener.onPaymentServiceReady(false);
        }
        return false;
    }

    /**
     * Fee needs no initialisation here, so readiness depends only on the context being an
     * Activity.
     */
    private boolean registerTv(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        if (context != null) {
            mContext = context;

            if (mContext instanceof Activity) {
                if (listener != null) {
                    listener.onPaymentServiceReady(true);
                }
                return true;
            }
        }

        if (listener != null) {
            listener.onPaymentServiceReady(false);
        }
        return false;

    }

    /**
     * Sets up the controller service first, then chooses the no-driver path when the platform app
     * is missing and service binding when it is installed.
     */
    private boolean registerContext(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        regController(context);

        //register payment service
        if (useNoDriverService(context)) {
            return this.initActivityService(context, listener);
        }
        else {
            return this.initServiceBinding(context, listener);
        }
    }

    /**
     * No-driver registration with an explicit key. The listener is saved before any check, so
     * every failure reaches it. It detaches any previous service, attaches this Activity as a
     * client keyed by its local class name, registers the package, starts auto-login, and only
     * then builds the payment client.
     */
    private boolean registerWithKeyNoDriver(String key, Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        if (context != null) {
            if (listener != null) {
                this.paymentServiceListener = listener;
            }
            this.mContext = context;

            if (!(context instanceof Activity)) {
                if (paymentServiceListener != null) {
                    paymentServiceListener.onPaymentServiceReady(false);
                }
                serviceReady = false;
                return false;
            }
            else {
                // unregisterService removes this Activity's client and may close the shared
                // service, after which ensureNoDriverService recreates it.
                if (serviceConnection != null || nodriverService != null) {
                    unregisterService();
                }

                ensureNoDriverService(mContext);
                nodriverService.addClient(this, ((Activity)this.mContext).getLocalClassName());
                nodriverService.registerPackage(this.mContext);
                nodriverService.autoLogin();

                try {
                    //initialize the payment key and payment client
                    initPaymentClient(key);
                }
                catch (PaymentException e) {
                    e.printStackTrace();
                    Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
                    if (paymentServiceListener != null) {
                        paymentServiceListener.onPaymentServiceReady(false);
                    }
                    serviceReady = false;
                    return false;
                }

                if (nodriverService != null) {
                    if (paymentServiceListener != null) {
                        paymentServiceListener.onPaymentServiceReady(true);
                    }
                    serviceReady = true;
                    return true;
                }
                else {
                    if (paymentServiceListener != null) {
                        paymentServiceListener.onPaymentServiceReady(false);
                    }
                    serviceReady = false;
                    return false;
                }
            }
        }
        else {
            if (paymentServiceListener != null) {
                paymentServiceListener.onPaymentServiceReady(false);
                Log.e("BrisatoPaymentServiceImpl", "Brisato Pay SDK only support Activity!");
            }

            serviceReady = false;
            return false;
        }

    }

    /**
     * Keyed registration against the bound service. It stores the key for PackageInstallReceiver
     * before building the client, and the listener is saved only after the client is built, so an
     * earlier failure returns false without calling it. True means binding started; readiness
     * follows from onServiceConnected.
     */
    private boolean registerWithKey(String key, Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        if (context != null) {
            this.mContext = context;

            if (!(context instanceof Activity)) {
                if (listener != null) {
                    listener.onPaymentServiceReady(false);
                }
                return false;
            }
            else {
                checkSignature();

                if (!signatureValid) {
                    Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
                }

                registerPackageReceiver();
                this.paymentKey = key;

                try {
                    //initialize the payment key and payment client
                    initPaymentClient(key);
                }
                catch (PaymentException e) {
                    e.printStackTrace();
                    Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
                    return false;
                }

                if (listener != null) {
                    this.paymentServiceListener = listener;
                }

                //bind service
                if (this.IPayService == null) {
                    if (serviceConnection != null) {
                        unregisterService();
                    }

                    serviceConnection = new BrisatoServiceConnection();
                    Intent intent = findPaymentIntent(null);

                    if (intent == null) {
                        return false;
                    }

                    if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        //bind will be finish in the serviceconnection
                    } else {
                        Log.e("BrisatoPaymentServiceImpl", "BIND PAYMENT SERVICE FAILED!");
                        return false;
                    }
                }

                //wait a while for the connection established
                return true;
            }
        }
        else {
            Log.e("BrisatoPaymentServiceImpl", "Payment Context is NULL");
            return false;
        }

    }

    /**
     * Same controller setup and route choice as registerContext, but the key comes from the caller
     * instead of the assets or resources.
     */
    private boolean registerContextWithKey(String key, Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        regController(context);

        //register payment service
        if (useNoDriverService(context)) {
            return registerWithKeyNoDriver(key, context, listener);
        }
        else {
            return registerWithKey(key, context, listener);
        }
    }

    /**
     * load control configuration from local file.
     * it'll skip if the config had been loaded.
     * @param context which can be access the asset
     */
    private boolean loadControllerConfig(Context context) {
        // configLoaded is set before the file is opened, so a missing or broken file is not
        // retried. Only the first call can return false; later calls skip loading and return true.
        boolean result = true;

        if (!configLoaded) {
            AssetManager mgr = context.getAssets();

            InputStream configIs = null;

            configLoaded = true;

            try {
                configIs = mgr.open(PaymentConfigLoader.sdkConfigFileName);
            } catch (IOException e) {
                return false;
            }

            if (configIs == null) {
                return false;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(configIs));

            try {
                String configKey;
                String configValue;
                String line;
                String[] sections;

                // read config from config file line by line
                while ((line = reader.readLine()) != null) {
                    // skip if not a key-value pair
                    if (line.indexOf("=") < 0) {
                        continue;
                    }

                    // extract key and value
                    sections = line.split("=");

                    if (sections.length >= 2) {
                        configKey = sections[0].trim();
                        configValue = sections[1].trim();

                        // skip if the value is empty
                        if (configValue.length() == 0) {
                            continue;
                        }
                    } else {
                        // skip if the key-value format is not correct
                        continue;
                    }

                    // compare key
                    if (configKey.equals("auto_init_conn")) {
                        // A value that is not an integer throws NumberFormatException, caught
                        // below, so the result is false but keys parsed before it stay applied.
                        autoInitConnection = Integer.parseInt(configValue) == 1;
                    } else if (configKey.equals("vr_mode")) {
                        isVRMode = Integer.parseInt(configValue) == 1;
                    }
                }
            }
            catch (Exception ex) {
                result = false;
                ex.printStackTrace();
            } finally {
                //close the buffered reader
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // close the files
                if (configIs != null) {
                    try {
                        configIs.close();
                        configIs = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Creates the shared no-driver service only when mContext is given, none exists and the
     * platform app is not installed; otherwise it leaves the state alone.
     */
    private void ensureNoDriverService(Context context) {
        if (context != null) {
            if (nodriverService == null) {
                if (!isBrisatoInstalled(context, false)) {
                    nodriverService = com.brisato.payment.nodriver.network.PayService.getInstance(context);
                }
            }
        }
    }
    /**
     * create PaymentClient instance with given key
     * @param key
     * @throws PaymentException
     */
    private void initPaymentClient(String key) throws PaymentException {

        // Without a context nothing is built and the previous paymentClient stays. If that is
        // null, dispatchPayment answers INVALID_CLIENT.
        if (mContext != null) {
            String packageName = mContext.getPackageName();
            String sign;
            try {
                sign = getPackageSignature(packageName);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PaymentException("Get signature failed");
            }
            paymentClient = new PaymentClient();
            paymentClient.setKey(key);
            paymentClient.setPackageName(packageName);
            paymentClient.setSignature(sign);
        }
    }

    /**
     * Accepts a package when its signing digest is one of the same two fixed digests
     * checkSignature uses; a missing package gives null and so false.
     */
    private boolean hasPaymentSignature(String pkgName) {
        try {
            String signature = getPackageSignature(pkgName);
            return "922169d4a8d08ca1b6a7d392bbdd6863".equals(signature)
                    || "413e35df915ee8544609b85cab6fb4d8".equals(signature);
        } catch (Exception e) {
            if (GlobalLog.DEBUG) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Collects every service answering the payment action whose package passes hasPaymentSignature
     * and returns the first one. The component is set explicitly because Android refuses to bind
     * services from implicit intents. The packageName extra tells the service which package was
     * chosen.
     */
    private Intent findPaymentIntent(String target) {
        PackageManager pm = this.mContext.getPackageManager();
        Intent payIntent = new Intent("com.brisato.payment.service");
        List<ResolveInfo> infList = pm.queryIntentServices(payIntent, 0);
        List<Intent> paymentIntents = new ArrayList<Intent>();
        if (infList != null && infList.size() > 0) {
            for (ResolveInfo info : infList) {
                if (info != null) {
                    if (info.serviceInfo != null) {
                        String className = info.serviceInfo.name;
                        if (!TextUtils.isEmpty(className)
                                && hasPaymentSignature(info.serviceInfo.packageName)) {
                            // create intent by class name
                            Intent implicitIntent = new Intent("com.brisato.payment.service");
                            implicitIntent.setComponent(new ComponentName(
                                    info.serviceInfo.packageName, className));
                            implicitIntent.putExtra("packageName", info.serviceInfo.packageName);
                            paymentIntents.add(implicitIntent);
                        }
                    }

                }
            }
        }

        if (paymentIntents.size() > 0) {
            return paymentIntents.get(0);
        }

        return null;
    }

    /**
     * callback from brisato
     */
    final class PaymentListenerStub extends IBrisatoPaymentListener.Stub {
        @Override
        public void onStateNotify(int state) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new ServiceStateNotifier(state));
            }
        }

        @Override
        public void onAccountAuth(BrisatoAccount account, int status) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new AccountAuthNotifier(account, status));
            }

        }

        @Override
        public void onPaymentStateUpdate(String orderId, int state) throws RemoteException {
            if (orderId != null) {
                // substring(5) drops "TEST" plus the one separator character after it, so
                // "TEST_abc" becomes "abc", the id dispatch registered.
                if (orderId.startsWith("TEST")) {
                    orderId = orderId.substring(5);
                }

                // The first update for an order wins; later ones return early until
                // checkPaymentState removes the id.
                synchronized (handledOrderIds) {
                    if (handledOrderIds.contains(orderId)) {
                        return;
                    }
                    else {
                        handledOrderIds.add(orderId);
                    }
                }

                // The lookup uses the stripped id, so a test order finds the same entry as a real
                // one; an unknown id passes a null order on.
                PaymentOrder order = pendingOrders.get(orderId);
                if (mHandler != null) {
                    mHandler.post(new PaymentStateNotifier(orderId, order, state));
                }
            }
        }

        @Override
        public void onPaymentActivityResult(int resultCode, String resultMessage,
                PaymentOrder resultOrder, Map extraData) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new PaymentActivityResultNotifier(resultCode, resultMessage, extraData, resultOrder));
            }
        }

        @Override
        public void onLoginRes(BrisatoAccount account, int resultCode)
                throws RemoteException {
            // State 0 is trusted only for a logged-in account with a positive user id and a
            // username longer than three characters. For example, username "abc" turns 0 into
            // STATE_LOGIN_FAILED. Non-zero codes pass through unchanged.
            if (resultCode == 0 && account != null
                    && account.getUserId() > 0 && account.getUsername() != null
                    && account.getUsername().length() > 3 && account.isLogin())
            {
                resultCode = 0;
            }
            else if (resultCode == 0) {
                Log.e("BrisatoPaymentServiceImpl", "STATE IS ZERO BUT ACCOUNT IS NOT VALID: " + account);
                resultCode = BrisatoAccount.STATE_LOGIN_FAILED;
            }

            if (mHandler != null) {
                mHandler.post(new LoginResultNotifier(account, resultCode));
            }
        }

        /**
         * callback onRegisterRes
         * @param account
         * @param resultCode
         * @throws RemoteException
         */
        @Override
        public void onRegisterRes(BrisatoAccount account, int resultCode) throws RemoteException {
            // Only a valid account turns 0 into STATE_REG_SUCC; with an invalid account 0 is
            // passed on unchanged and non-zero codes stay as they are.
            if (resultCode == 0 && account != null
                    && account.getUserId() > 0 && account.getUsername() != null
                    && account.getUsername().length() > 3)
            {
                resultCode = BrisatoAccount.STATE_REG_SUCC;
            }

            if (mHandler != null) {
                mHandler.post(new RegisterResultNotifier(account,resultCode));
            }
        }

        @Override
        public void onVerifyEmailRes(int status) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new VerifyEmailNotifier(status));
            }
        }

        @Override
        public void onReceiveOrderList(List<PaymentOrder> orders) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new OrderListNotifier(orders));
            }
        }

        @Override
        public void onNotifyState(int state) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new ControllerStateNotifier(state));
            }
        }

        @Override
        public void onAccountUpdate(BrisatoAccount account) throws RemoteException {
            if (mHandler != null) {
                mHandler.post(new AccountUpdateNotifier(account));
            }
        }

        @Override
        public void onPaymentStateUpdateNew(PaymentOrder order, int status) throws RemoteException {
            if (order != null) {
                String orderId = order.getOrderId();
                if (orderId.startsWith("TEST")) {
                    orderId = orderId.substring(5);
                }

                synchronized (handledOrderIds) {
                    if (handledOrderIds.contains(orderId)) {
                        return;
                    }
                    else {
                        handledOrderIds.add(orderId);
                    }
                }

                if (mHandler != null && order != null) {
                    // The unstripped id goes to PaymentStateNotifier, which strips it again and
                    // writes the stripped id back into the order.
                    mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, status));
                }
            }
        }

        @Override
        public boolean isEnable() throws RemoteException {
            return BrisatoPaymentServiceImpl.this.enabled;
        }

        @Override
        public int getSdkVersion() throws RemoteException {
            return BrisatoPayment.getVersion();
        }

        @Override
        public PaymentClient getClientConfig() throws RemoteException {
            // Gives the remote service the key, package name and signature digest built at
            // registration, or null if registration did not build a client.
            return paymentClient;
        }

        @Override
        public String getPackageName() throws RemoteException {
            return mContext == null ? "" : mContext.getPackageName();
        }

        @Override
        public void onAccountAuthBundle(Bundle bundle, int status) throws RemoteException {
            // The Bundle variants rebuild the account locally with the BrisatoAccount(Bundle)
            // constructor and then follow the same route as their parcel counterparts.
            BrisatoAccount account = new BrisatoAccount(bundle);

            if (mHandler != null) {
                mHandler.post(new AccountAuthNotifier(account, status));
            }

        }

        @Override
        public void onAccountBundle(Bundle bundle) throws RemoteException {
            BrisatoAccount account = new BrisatoAccount(bundle);

            if (mHandler != null) {
                mHandler.post(new AccountUpdateNotifier(account));
            }

        }

        @Override
        public void onLoginBundle(Bundle bundle, int resultCode)
                throws RemoteException {

            BrisatoAccount account = new BrisatoAccount(bundle);

            // The account is always constructed from the bundle, so unlike onLoginRes there is no
            // null check before validating it.
            if (resultCode == 0
                    && account.getUserId() > 0 && account.getUsername() != null
                    && account.getUsername().length() > 3 && account.isLogin())
            {
                resultCode = 0;
            }
            else if (resultCode == 0) {
                Log.e("BrisatoPaymentServiceImpl", "STATE IS ZERO BUT ACCOUNT IS NOT VALID: " + account);
                resultCode = BrisatoAccount.STATE_LOGIN_FAILED;
            }

            if (mHandler != null) {
                mHandler.post(new LoginResultNotifier(account, resultCode));
            }
        }

        @Override
        public void onPaymentStateById(String orderId, int resultCode)
                throws RemoteException {

            if (mHandler != null) {
                mHandler.post(new OrderIdStateNotifier(orderId, resultCode));
            }
        }

        @Override
        public void onPaymentOrder(PaymentOrder order, int resultCode)
                throws RemoteException {
            if (order != null) {
                if (mHandler != null) {
                    mHandler.post(new PaymentOrderStateNotifier(order.getOrderId(),order, resultCode));
                }
            }
        }

        @Override
        public void onRegisterBundle(Bundle bundle, int resultCode)
                throws RemoteException {
            BrisatoAccount account = new BrisatoAccount(bundle);

            if (resultCode == 0
                    && account.getUserId() > 0 && account.getUsername() != null
                    && account.getUsername().length() > 3)
            {
                resultCode = BrisatoAccount.STATE_REG_SUCC;
            }

            if (mHandler != null) {
                mHandler.post(new RegisterResultNotifier(account,resultCode));
            }
        }
    }

    /**
     * Also drops the package receiver, because it only exists to wait for the platform app's
     * installation.
     */
    private void resetPendingPayment() {
        this.pendingListener = null;
        this.pendingOrder = null;
        this.pendingNoUI = false;
        this.pendingIs3D = false;
        unregisterPackageReceiver();
    }

    /**
     * aidl service
     */
    final class BrisatoServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            IPayService = IBrisatoPaymentService.Stub.asInterface(service);
            boolean regRes = false;

            try {
                IPayService.addListener(listenerStub);
                regRes = true;
            } catch (RemoteException e) {
                e.printStackTrace();
                unregisterService();
            }

            // serviceReady mirrors the addListener outcome, and several bound-service calls check
            // it before calling out.
            serviceReady = regRes;

            if (paymentServiceListener != null) {
                paymentServiceListener.onPaymentServiceReady(regRes);
            }

            if (serviceReady) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (driverCache != null) {
                                int buildInVersion = IPayService.getClassVersion();
                                if (buildInVersion > 0) {
                                    driverCache.classVersion = buildInVersion;
                                }
                            }
                        }catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        if (pendingListener != null && pendingOrder != null) {
                            dispatchPayment(pendingOrder, pendingListener, pendingNoUI, isVRMode);
                        }
                    }

                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the proxy is cleared; type-0 calls then take their no-binder branches until the
            // service reconnects.
            IPayService = null;
        }
    }

    @Override
    public void setPaymentServiceListener(BrisatoPaymentService.OnPaymentSeviceListener listener) {
        this.paymentServiceListener = listener;
    }

    public final class ServiceStateNotifier implements Runnable {
        private int state;

        public ServiceStateNotifier(int state) {
            this.state = state;
        }

        @Override
        public void run() {
            // no listener receives this state
        }

    }

    /**
     * Copies the list when constructed, so later changes by the sender cannot affect what the
     * listener receives. A null list becomes empty.
     */
    public final class OrderListNotifier implements Runnable {
        private List<PaymentOrder> orders;

        public OrderListNotifier(List<PaymentOrder> orders) {
            this.orders = new ArrayList<PaymentOrder>();
            if (orders != null) {
                this.orders.addAll(orders);
            }
        }

        @Override
        public void run() {
            if (orderListListener != null) {
                orderListListener.onReceiveOrderList(this.orders);
            }
        }

    }

    /**
     * loginListener is one-shot and cleared after its first result, while paymentCallback persists
     * and receives every login result.
     */
    public final class LoginResultNotifier implements Runnable {
        private int resultCode;
        private BrisatoAccount account;

        public LoginResultNotifier(BrisatoAccount account, int resultCode) {
            this.resultCode = resultCode;
            this.account = account;
        }

        @Override
        public void run() {
            if (loginListener != null) {
                loginListener.onLoginRes(this.account, resultCode);
                loginListener = null;
            }

            if (paymentCallback != null) {
                paymentCallback.onLoginRes(this.account, resultCode);
            }
        }
    }

    public final class OrderIdStateNotifier implements Runnable {
        private int state;
        private String orderId;

        public OrderIdStateNotifier(String orderId,int state) {
            this.orderId = orderId;
            this.state = state;
        }

        @Override
        public void run() {
            // no listener receives this state
        }

    }

    /**
     * Normalises a TEST-prefixed id at construction, writing the stripped id into the order. run
     * looks the listener up by the normalised id and leaves it registered, so later states for the
     * same order reach it too. The global callback gets every update.
     */
    public final class PaymentStateNotifier implements Runnable {
        private int state;
        private PaymentOrder order;
        private String orderId;

        public PaymentStateNotifier(String orderId, PaymentOrder order, int state) {
            this.order = order;
            this.state = state;
            this.orderId = orderId;

            if (orderId != null) {
                if (orderId.startsWith("TEST")) {
                    if (this.order != null) {
                        this.order.setOrderId(orderId.substring(5));
                    }
                    this.orderId = this.order.getOrderId();
                }
            }
        }

        @Override
        public void run() {
            if (this.orderId != null) {

                if (resultListeners != null && resultListeners.size() > 0) {
                    OnPaymentResultListener listener = resultListeners.get(this.orderId);
                    if (listener != null) {
                        listener.onPaymentStateUpdate(this.orderId, this.state, this.order);
                    }
                }

                if (paymentCallback != null) {
                    paymentCallback.onPaymentStateUpdateNew(this.order, this.state);
                }
            }
        }
    }

    public final class PaymentOrderStateNotifier implements Runnable {
        private int state;
        private PaymentOrder order;
        private String orderId;

        public PaymentOrderStateNotifier(String orderId, PaymentOrder order, int state) {
            this.order = order;
            this.state = state;
            this.orderId = orderId;

            if (orderId != null) {
                if (orderId.startsWith("TEST")) {
                    if (this.order != null) {
                        this.order.setOrderId(orderId.substring(5));
                    }
                    this.orderId = this.order.getOrderId();
                }
            }
        }

        @Override
        public void run() {
            // no listener receives this state
        }
    }

    /**
     * registerListener is cleared after its first result, matching LoginResultNotifier;
     * paymentCallback receives every result.
     */
    public final class RegisterResultNotifier implements Runnable {
        private int state;
        private BrisatoAccount account;

        public RegisterResultNotifier(BrisatoAccount account, int state) {
            this.state = state;
            this.account = account;
        }

        @Override
        public void run() {
            if (registerListener != null) {
                registerListener.onRegisterRes(this.account, this.state);
                registerListener = null;
            }

            if (paymentCallback != null) {
                paymentCallback.onRegRes(this.account, this.state);
            }
        }
    }

    /**
     * Auth results without an account are dropped, not delivered.
     */
    public final class AccountAuthNotifier implements Runnable {
        private int state;
        private BrisatoAccount account;

        public AccountAuthNotifier(BrisatoAccount account, int state) {
            this.state = state;
            this.account = account;
        }

        @Override
        public void run() {
            if (this.account != null) {
                if (paymentCallback != null) {
                    paymentCallback.onAccountAuthRes(this.state, this.account);
                }
            }
        }
    }

    public final class PaymentActivityResultNotifier implements Runnable {
        private int status;
        private String resultMessage;
        private PaymentOrder resultOrder;
        private Map extraData;

        public PaymentActivityResultNotifier(int status, String message, Map params, PaymentOrder order) {
            this.status = status;
            this.resultMessage = message;
            this.resultOrder = order;
            this.extraData = params;
        }

        @Override
        public void run() {
            if (paymentCallback != null) {
                paymentCallback.onPaymentActivityRes(this.status, this.resultMessage, this.extraData, this.resultOrder);
            }
        }
    }

    public final class VerifyEmailNotifier implements Runnable {
        private int state;

        public VerifyEmailNotifier(int state) {
            this.state = state;
        }

        @Override
        public void run() {
            if (paymentCallback != null) {
                paymentCallback.onVerifyEmailRes(this.state);
            }
        }
    }

    /**
     * Watches for the platform app being installed while the game runs. The data string has the
     * form "package:<name>", so both package names are matched with the scheme prefix.
     * Re-registration then switches this instance to the bound service, reusing the stored key
     * when one was given.
     */
    class PackageInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BrisatoPaymentServiceImpl.this.mContext == null) {
                return;
            }
            String packageName = intent.getDataString();
            if (TextUtils.equals(packageName, "package:com.brisato")
                    || TextUtils.equals(packageName, "package:com.brisato.play")) {
                if (mContext == null) {
                    return;
                }

                if (isBrisatoInstalled(BrisatoPaymentServiceImpl.this.mContext, false)) {
                    if (BrisatoPaymentServiceImpl.this.paymentKey == null
                            || "".equals(BrisatoPaymentServiceImpl.this.paymentKey)) {
                        registerService(BrisatoPaymentServiceImpl.this.mContext);
                    } else {
                        registerService(BrisatoPaymentServiceImpl.this.paymentKey,
                                BrisatoPaymentServiceImpl.this.mContext);
                    }
                }
            }
        }
    }

    @Override
    public boolean registerService(Context context) {
        return registerService(context, null);
    }

    /**
     * The pay config asset picks loginType before dispatch; a missing or unreadable asset forces
     * type 0. Any type other than 0, 1, 2 or 4 returns false without calling the listener.
     */
    @Override
    public boolean registerService(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        boolean result = false;

        if (!loadConfigAsset(context)) {
            loginType = 0;
        }

        if (loginType == 0) {
            result = registerContext(context, listener);
        } else if (loginType == 1) {
            result = registerMi(context, listener);
        } else if (loginType == 2) {
            result = registerHome(context, listener);
        } else if (loginType == 4) {
            result = registerTv(context, listener);
        }

        return result;
    }

    @Override
    public boolean registerService(String key, Context context) {
        return registerService(key, context, null);
    }

    /**
     * Same dispatch as the key-less overload; only type 0 uses the key, and the other types ignore
     * it.
     */
    @Override
    public boolean registerService(String key, Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        boolean result = false;

        if (!loadConfigAsset(context)) {
            loginType = 0;
        }

        if (loginType == 0) {
            result = registerContextWithKey(key, context, listener);
        } else if (loginType == 1) {
            result = registerMi(context, listener);
        } else if (loginType == 2) {
            result = registerHome(context, listener);
        } else if (loginType == 4) {
            result = registerTv(context, listener);
        }

        return result;
    }

    /**
     * Has two independent parts. The no-driver part removes this Activity's client when no binder
     * is held and closes the shared service once its last client is gone. The bound part runs only
     * while connected: it removes the listener, unbinds, clears the order maps and the context,
     * and unregisters the controller.
     */
    @Override
    public void unregisterService() {
        if (useNoDriverService()) {
            if (this.mContext != null && (mContext instanceof Activity) && this.IPayService == null) {
                if (nodriverService != null) {
                    nodriverService.removeClient(((Activity) this.mContext).getLocalClassName());
                }
            }
            // the shared service closes with its last client
            if (nodriverService != null && this.IPayService == null && nodriverService.getClients().isEmpty()) {
                nodriverService.close();
                nodriverService = null;
            }
        }


        if (serviceConnection != null && this.IPayService != null) {
            unregisterPackageReceiver();

            try {
                this.IPayService.removeListener(listenerStub);
            } catch (RemoteException e) {
                if (GlobalLog.DEBUG) {
                    e.printStackTrace();
                }
            }

            listenerStub = new PaymentListenerStub();

            this.paymentServiceListener = null;
            this.mContext.unbindService(serviceConnection);
            serviceConnection = null;
            this.IPayService = null;

            this.pendingOrders.clear();
            this.handledOrderIds.clear();

            // With mContext cleared, most calls need registerService again before they can reach a
            // back end.
            this.mContext = null;

            if (mControllerService != null && mControllerService.isServiceEnable()) {
                mControllerService.unregister();
                mControllerService = null;
            }
        }
    }

    /**
     * The bound service is asked through the API its versions support. With versionCode above 90
     * and serviceVersion at least 200 the Bundle form is used; otherwise the parcelled account.
     * For example, versionCode 95 and serviceVersion 150 use getCurrentAccount(). Type 1 returns
     * the cached Mi account and other types null.
     */
    @Override
    public BrisatoAccount getCurrentAccount() {
        BrisatoAccount account = null;

        if (this.loginType == 0) {
            try {
                if (useNoDriverService()) {
                    if (nodriverService != null) {
                        account = nodriverService.getCurrentAccount();
                    }
                } else {
                    if (this.IPayService != null) {
                        if (IPayService.getVersionCode() > 90) {
                            if (IPayService.getServiceVersion() >= 200) {
                                Bundle bundle = IPayService.getCurrentAccountBundle();
                                if (bundle != null) {
                                    account = new BrisatoAccount(bundle);
                                }
                            } else {
                                account = IPayService.getCurrentAccount();
                            }
                        } else {
                            account = IPayService.getCurrentAccount();
                        }
                    }
                }

            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } else if (loginType == 1) {
            account = this.currentAccount;
        }

        return account;
    }

    /**
     * -1 means no price was obtained: the type is unsupported, no service is available, or the
     * remote call failed.
     */
    @Override
    public double getPrice(String orderId, int payMethod) {
        double price = -1d;
        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    price = nodriverService.getChannelPrice(orderId, payMethod);
                }
            } else {
                try {
                    if (this.IPayService != null && serviceReady) {
                        price = this.IPayService.getChannelPrice(orderId, payMethod);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }

        return price;
    }

    /**
     * The bound service receives the account as a Bundle, while the no-driver service takes the
     * object itself.
     */
    @Override
    public void bindAccount(BrisatoAccount account, String password) {
        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    nodriverService.saveAccount(account, password);
                }
            } else {
                try {
                    if (this.IPayService != null && serviceReady) {
                        this.IPayService.saveAccount(account.getBundle(), password);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    /**
     * Forwards a payment result produced outside the service, with the payment client, to
     * whichever type-0 back end is active.
     */
    @Override
    public void startPaymentWithParams(String orderId, int resultCode, int payMethod, Map payResultData) {
        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    nodriverService.onPaymentCallback(paymentClient, orderId, resultCode, payMethod, payResultData);
                }
            } else {
                try {
                    if (this.IPayService != null) {
                        this.IPayService.onPaymentCallback(paymentClient, orderId, resultCode, payMethod, payResultData);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    @Override
    public void startPayment(String orderId, int payMethod, int action) {
        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    nodriverService.handleOrderAction(orderId, payMethod, action);
                }
            } else {
                try {

                    if (this.IPayService != null && serviceReady) {
                        this.IPayService.handleOrderAction(orderId, payMethod, action);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    @Override
    public String getUserToken() {
        // Type 0 asks the active service for the token, type 1 returns the Mi session id stored at
        // login, and other types return null.
        String token = null;

        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    token = nodriverService.getUserToken();
                }
            } else {
                if (this.IPayService != null) {
                    try {
                        token = this.IPayService.getUserToken();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (loginType == 1) {
            token = userToken;
        }

        return token;
    }

    @Override
    public int getServiceVersion() {
        // The no-driver path reports the library's static version once its service exists; -1
        // means unavailable or not type 0.
        int serviceVersion = -1;

        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    serviceVersion = com.brisato.payment.nodriver.network.PayService.getServiceVersion();
                }
            } else {
                try {
                    if (this.IPayService != null && serviceReady) {
                        serviceVersion = this.IPayService.getServiceVersion();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return serviceVersion;
    }

    /**
     * Routes the order by loginType. Type 0 runs the installation check and dispatch; type 1
     * builds a MiBuyInfo; type 2 builds a HomeSDK PaymentInfo; type 4 uses Fee. Types 1 and 2
     * overwrite the order id with a fresh UUID, which keys the listener maps. Returns 0 when the
     * request was handed on and -1 otherwise.
     */
    @Override
    public int startPaymentProcess(final PaymentOrder order, final OnPaymentResultListener listener) {
        int result = -1;

        if (this.loginType == 0) {
            result = startPaymentWithCheck(order, listener, false, isVRMode);
        } else if (loginType == 1) {
            if (mContext instanceof Activity) {
                // The new id is assigned before the product checks, so the caller's order id
                // changes even when the call returns -1.
                order.setOrderId(UUID.randomUUID().toString());
                if (config != null && config.getType() == 1) {
                    MiBuyInfo miBuyInfo = new MiBuyInfo();
                    miBuyInfo.setCpOrderId(order.getOrderId());


                    if (getMiPayType() == 0) {
                        if (TextUtils.isEmpty(getMiProductCode(order.getProductId()))) {
                            return result;
                        }
                        miBuyInfo.setProductCode(getMiProductCode(order.getProductId()));
                        miBuyInfo.setCount(1);
                    } else if (getMiPayType() == 1) {
                        // Amount mode also needs the order's extra bundle, and without it the
                        // order is refused.
                        if (getMiAmount(order.getProductId()) <= 0) {
                            return result;
                        }

                        if (order.getBundle() == null) {
                            return result;
                        }

                        miBuyInfo.setCpUserInfo("Brisato");
                        miBuyInfo.setAmount(getMiAmount(order.getProductId()));
                    }

                    if (order.getBundle() != null) {
                        miBuyInfo.setExtraInfo(order.getBundle());
                    }

                    MiCommplatform.getInstance().miUniPay((Activity) mContext, miBuyInfo, new com.xiaomi.gamecenter.sdk.OnPayProcessListener() {
                        @Override
                        public void finishPayProcess(int code) {
                            if (listener != null) {
                                // Results are posted through mHandler when it exists. On the
                                // handler's own thread the post runs after this method returns, so
                                // the maps below are filled before the notifier looks up the
                                // listener. Codes other than those listed send nothing.
                                switch (code) {
                                    case 0:
                                        if (mHandler != null) {
                                            mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_SUCC));
                                        } else {
                                            listener.onPaymentStateUpdate(order.getOrderId(), PaymentOrder.PAYMENT_RES_SUCC, order);
                                        }
                                        break;
                                    case -18004:
                                        if (mHandler != null) {
                                            mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_CANCEL));
                                        } else {
                                            listener.onPaymentStateUpdate(order.getOrderId(), PaymentOrder.PAYMENT_RES_CANCEL, order);
                                        }
                                        break;
                                    case -18006:
                                    case -18003:
                                        if (mHandler != null) {
                                            mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_FAILED));
                                        } else {
                                            listener.onPaymentStateUpdate(order.getOrderId(), PaymentOrder.PAYMENT_RES_FAILED, order);
                                        }
                                        break;
                                }
                            }
                        }
                    });

                    resultListeners.put(order.getOrderId(), listener);
                    pendingOrders.put(order.getOrderId(), order);
                    result = 0;
                }
            }
        } else if (loginType == 2) {
            if (mContext instanceof Activity) {
                PaymentInfo info = new PaymentInfo();
                if (TextUtils.isEmpty(getBillingIndex(order.getProductId()))
                        || TextUtils.isEmpty(getPropertyId(order.getProductId()))) {
                    return result;
                }
                if (config != null && config.getType() == 2) {
                    order.setOrderId(UUID.randomUUID().toString());
                    info.setBillingIndex(getBillingIndex(order.getProductId()));
                    info.setPropertyId(getPropertyId(order.getProductId()));

                    // cpparam carries the order id back in HomeSDK's onPayResult, where it selects
                    // the order from pendingOrders.
                    info.setCpparam(order.getOrderId());
                    info.setUseSms(config.getUseSms());
                    info.setIsRepeated(config.isRepeated());
                    homeSdk.pay(info, mContext);
                    resultListeners.put(order.getOrderId(), listener);
                    pendingOrders.put(order.getOrderId(), order);
                    result = 0;
                }
            }
        } else if (loginType == 4) {
            result = startFeePayment(order, listener);
        }
        return result;
    }

    /**
     * Same as the type-0 path of startPaymentProcess but always requests VR rendering; other types
     * return -1.
     */
    @Override
    public int startPaymentProcess3D(PaymentOrder order, OnPaymentResultListener listener) {
        int result = -1;

        if (this.loginType == 0) {
            result = startPaymentWithCheck(order, listener, false, true);
        }
        return result;
    }

    /**
     * The no-driver route dispatches at once. Otherwise a second installation check, which may
     * prompt the user to install, parks the order and waits for the package install when the
     * platform is reported missing; the replay then comes from onServiceConnected. When installed,
     * any older parked order is discarded before dispatching.
     */
    private int startPaymentWithCheck(PaymentOrder order, OnPaymentResultListener listener,
            boolean noUI, boolean force3D) {
        if (useNoDriverService()) {

        } else if (!isBrisatoInstalled(mContext, true)) {
            this.pendingOrder = order;
            this.pendingListener = listener;
            this.pendingNoUI = false;
            this.pendingIs3D = force3D;
            registerPackageReceiver();
            return PaymentOrder.PAYMENT_RES_INVALID_SERVICE;
        } else {
            resetPendingPayment();
        }

        return dispatchPayment(order, listener, false, force3D);
    }

    /**
     * The listener is stored before the request so the asynchronous result, posted as
     * LoginResultNotifier, can find it.
     */
    public void requestLogin(final String userName, String password, OnLoginProcessListener listener) {
        if (this.loginType == 0) {
            try {
                this.loginListener = listener;
                if (useNoDriverService()) {
                    nodriverService.loginWithBack(paymentClient, userName, password);
                } else {
                    if (this.IPayService != null) {
                        this.IPayService.loginWithBack(paymentClient, userName, password);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    /**
     * Stores the one-shot register listener before asking the active service to register; the
     * outcome comes back through onRegisterRes or onRegisterState.
     */
    public void requestRegister(String userName, String password,
            OnRegisterProcessListener listener) {
        if (this.loginType == 0) {
            this.registerListener = listener;
            try {
                if (useNoDriverService()) {
                    if (nodriverService != null) {
                        nodriverService.register(paymentClient, userName, password);
                    }
                } else {
                    if (this.IPayService != null) {
                        this.IPayService.register(paymentClient, userName, password);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    @Override
    public void startLogin(OnLoginProcessListener listener) {
        this.startLogin(listener, true, 0);
    }

    @Override
    public void startLogin(OnLoginProcessListener listener, boolean autoLogin) {
        this.startLogin(listener, autoLogin, 0);
    }

    /**
     * 启动登录
     * @param listener
     */
    @Override
    public void startLogin(OnLoginProcessListener listener, boolean autoLogin, int requestCode) {
        if (this.loginType == 0) {
            // Creates the no-driver service if needed, so login works even when registration
            // attached nothing.
            ensureNoDriverService(mContext);
            if (this.IPayService != null || nodriverService != null) {
                BrisatoAccount currentAccount = getCurrentAccount();

                if (autoLogin && currentAccount != null && currentAccount.isLogin()) {
                    if (listener != null) {
                        listener.onLoginRes(currentAccount, BrisatoAccount.STATE_LOGIN_SUCC);
                    }
                }
                else {
                    this.loginListener = listener;
                    Intent intent;
                    intent = new Intent(mContext, UserLoginActivity.class);
                    intent.putExtra("client", this.paymentClient);

                    if (this.mContext instanceof Activity) {
                        ((Activity)this.mContext).startActivityForResult(intent, requestCode <= 0 ? 0 : requestCode);
                    }
                }
            }
        } else if (loginType == 1) {
            loginWithMi(listener, null);
        }
    }

    /**
     * 切换账号
     */
    @Override
    public void swtichAccount(OnLoginProcessListener listener) {
        // Passing autoLogin false always shows the login screen, even when an account is already
        // logged in.
        this.startLogin(listener, false, 0);
    }

    /**
     * 启动注册
     * @param listener
     */
    @Override
    public void startRegister(OnRegisterProcessListener listener) {
        this.startRegister(listener, 0);
    }

    /**
     * Opens UserRegisterActivity with request code 1 unless a positive code is given. On the bound
     * path it does nothing when the service reports versionCode above 90 and serviceVersion at
     * least 200. Type 1 falls back to Mi login with only the register callback.
     */
    @Override
    public void startRegister(OnRegisterProcessListener listener, int requestCode) {
        if (this.loginType == 0) {
            ensureNoDriverService(mContext);

            if (getPayMode() > 90 && getServiceVersion() >= 200 && !useNoDriverService()) {
                return;
            }

            if (this.IPayService != null || nodriverService != null) {
                this.registerListener = listener;
                Intent intent = null;

                intent = new Intent(mContext, UserRegisterActivity.class);
                intent.putExtra("client", this.paymentClient);

                if (this.mContext instanceof Activity) {
                    ((Activity) this.mContext).startActivityForResult(intent, requestCode <= 0 ? 1 : requestCode);
                }
            }
        } else if (loginType == 1) {
            loginWithMi(null, listener);
        }
    }

    @Override
    public int getPayMode() {
        // Returns the active service's version code, or -1 when none is available or the type is
        // not 0; startRegister and getCurrentAccount compare it with 90.
        int mode = -1;

        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    mode = nodriverService.getVersionCode();
                }
            } else {
                try {
                    if (this.IPayService != null && serviceReady) {
                        mode = this.IPayService.getVersionCode();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return mode;
    }

    /**
     * 查询订单
     * @param listener
     */
    @Override
    public void requestOrderList(OnOrderListListener listener) {
        // The listener stays set for later syncs; results arrive as OrderListNotifier on the
        // handler thread.
        if (this.loginType == 0) {
            try {
                this.orderListListener = listener;
                if (useNoDriverService()) {
                    if (nodriverService != null) {
                        nodriverService.syncOrders(this.paymentClient);
                    }
                } else {
                    if (this.IPayService != null) {
                        this.IPayService.syncOrders(paymentClient);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    @Override
    public void checkPaymentState(String orderId, OnPaymentResultListener listener) {
        if (this.loginType == 0) {
            try {
                // The stripped id leaves the dedupe list so the queried state is delivered again,
                // while the listener is stored under the id as passed.
                String handledId = orderId.startsWith("TEST") ? orderId.substring(5) : orderId;

                handledOrderIds.remove(handledId);

                resultListeners.put(orderId, listener);
                if (useNoDriverService()) {
                    if (nodriverService != null) {
                        nodriverService.queryOrderStatus(paymentClient, orderId);
                    }
                } else {
                    if (this.IPayService != null) {
                        this.IPayService.queryOrderStatus(paymentClient, orderId);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }
    }

    @Override
    public void setPaymentCallback(PaymentCallback listener) {
        this.paymentCallback = listener;
    }

    @Override
    public boolean isCurrentAccountLogin() {
        boolean flag = false;
        // Asks the active type-0 service whether its current account is logged in; false on other
        // types, when no service is available, or when the call fails.
        if (this.loginType == 0) {
            try {
                if (useNoDriverService()) {
                    if (nodriverService != null) {
                        flag = nodriverService.isCurrentAccountLogin();
                    }
                } else {
                    if (IPayService != null) {
                        flag = IPayService.isCurrentAccountLogin();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }

        return flag;
    }

    @Override
    public boolean isDialogShowing() {
        boolean flag = false;
        if (this.loginType == 0) {
            if (useNoDriverService()) {
                if (nodriverService != null) {
                    // the result is not used, flag stays false for the no-driver service
                    com.brisato.payment.nodriver.network.PayService.isDialogShowing();
                }
            } else {
                try {
                    if (this.IPayService != null && serviceReady) {
                        flag = this.IPayService.isDialogShowing();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }

        return flag;
    }

    /**
     * Shared installation check used for routing. When popPrompt is true and the platform app is
     * missing, DriverInstaller prompts the user to install it. A null context counts as not
     * installed.
     */
    static boolean isBrisatoInstalled(Context context, boolean popPrompt) {
        if (context == null) {
            Log.e("BrisatoPaymentServiceImpl", "why give a null context?");
            return false;
        } else {
            DriverInstaller driver = new DriverInstaller(context);

            if (!driver.hasPlatformInstalled()) {
                if (popPrompt) {
                    driver.promptInstall();
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Public form of the installation check for type 0; other types log and return true.
     */
    @Override
    public boolean checkBrisatoInstall(Context context, boolean popPrompt) {
        if (this.loginType == 0) {
            if (context == null) {
                return false;
            }

            DriverInstaller driver = new DriverInstaller(context);

            if (!driver.hasPlatformInstalled()) {
                if (popPrompt) {
                    driver.promptInstall();
                }
                return false;
            }
        } else {
            Log.e("BrisatoPaymentServiceImpl", "NOT SUPPORT METHOD");
        }

        return true;
    }

    /**
     * AppClient callbacks from the no-driver service mirror the stub's methods and post the same
     * notifiers to mHandler.
     */
    @Override
    public void onStateNotify(int state) {
        if (mHandler != null) {
            mHandler.post(new ServiceStateNotifier(state));
        }
    }

    @Override
    public void onNotifyState(int state) {
        if (mHandler != null) {
            mHandler.post(new ControllerStateNotifier(state));
        }
    }

    @Override
    public void onAccountUpdate(BrisatoAccount account) {
        if (mHandler != null) {
            mHandler.post(new AccountUpdateNotifier(account));
        }
        // Recreates the shared no-driver service if it was closed, provided mContext is still set
        // and the platform app is absent.
        ensureNoDriverService(mContext);
    }

    public final class ControllerStateNotifier implements Runnable {
        private int state;

        public ControllerStateNotifier(int state) {
            this.state = state;
        }

        @Override
        public void run() {
            // no listener receives this state
        }
    }

    public final class AccountUpdateNotifier implements Runnable {
        private BrisatoAccount account;

        public AccountUpdateNotifier(BrisatoAccount account) {
            this.account = account;
        }

        @Override
        public void run() {
            if (this.account != null) {
                if (paymentCallback != null) {
                    paymentCallback.onAccountUpdate(this.account);
                }
            }
        }
    }

    /**
     * The no-argument Handler ties all notifier delivery to the thread that constructs this
     * object, so construction belongs on a thread with a Looper, such as the main thread.
     */
    public BrisatoPaymentServiceImpl() {
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 32) {
                    resetPendingPayment();
                } else if (msg.what == 33) {
                    dispatchPayment(pendingOrder, pendingListener, pendingNoUI, pendingIs3D);
                }
            }
        };
        this.resultListeners = new Hashtable<String, OnPaymentResultListener>();
        this.pendingOrders = new Hashtable<String, PaymentOrder>();
        this.handledOrderIds = new ArrayList<String>();

        loginType = 0;
        bindingFlag = false;
    }

    /**
     * No-driver counterpart of the stub's onLoginRes, with the same account validation before the
     * result is posted.
     */
    @Override
    public void onLoginState(int state, BrisatoAccount account) {
        int resultCode = state;
        if (resultCode == 0 && account != null
                && account.getUserId() > 0 && account.getUsername() != null
                && account.getUsername().length() > 3 && account.isLogin())
        {
            resultCode = 0;
        }
        else if (resultCode == 0) {
            Log.e("BrisatoPaymentServiceImpl", "STATE IS ZERO BUT ACCOUNT IS NOT VALID: " + account);
            resultCode = BrisatoAccount.STATE_LOGIN_FAILED;
        }
        if (mHandler != null) {
            mHandler.post(new LoginResultNotifier(account, resultCode));
        }

        ensureNoDriverService(mContext);
    }

    /**
     * For type 4 the app passes in the Activity result that follows Fee.pay. An isPay extra of
     * true reports success; false or a missing extra reports failure. Other types and a null
     * intent are ignored.
     */
    @Override
    public void handleOtherPayResult(Intent intent, PaymentOrder order) {
        if (loginType == 4 && intent != null) {
            if (intent.getBooleanExtra("isPay", false)) {
                if (order != null) {
                    if (mHandler != null) {
                        mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_SUCC));
                    }
                }
            }
            else {
                if (order != null) {
                    if (mHandler != null) {
                        mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, PaymentOrder.PAYMENT_RES_FAILED));
                    }
                }
            }
        }
    }

    /**
     * No-driver counterpart of onRegisterRes: only a valid account turns 0 into STATE_REG_SUCC.
     */
    @Override
    public void onRegisterState(int state, BrisatoAccount account) {
        int resultCode = state;

        if (resultCode == 0 && account != null
                && account.getUserId() > 0 && account.getUsername() != null
                && account.getUsername().length() > 3)
        {
            resultCode = BrisatoAccount.STATE_REG_SUCC;
        }

        if (mHandler != null) {
            mHandler.post(new RegisterResultNotifier(account, resultCode));
        }

        ensureNoDriverService(mContext);
    }

    @Override
    public void onPaymentActivityResult(int status, String message, PaymentOrder resultOrder,
            Map params) {
        if (mHandler != null) {
            mHandler.post(new PaymentActivityResultNotifier(status, message, params, resultOrder));
        }
    }

    /**
     * No-driver counterpart of onPaymentStateUpdateNew, sharing the same handledOrderIds dedupe so
     * a state reported by both services is delivered once.
     */
    @Override
    public void onPaymentState(int state, PaymentOrder order) {
        if (order != null) {
            String orderId = order.getOrderId();
            if (orderId.startsWith("TEST")) {
                orderId = orderId.substring(5);
            }

            synchronized (handledOrderIds) {
                if (handledOrderIds.contains(orderId)) {
                    return;
                }
                else {
                    handledOrderIds.add(orderId);
                }
            }

            if (mHandler != null && order != null) {
                mHandler.post(new PaymentStateNotifier(order.getOrderId(), order, state));
            }
        }
    }

    @Override
    public void onReceiveOrderList(java.util.List<PaymentOrder> orders) {
        if (mHandler != null) {
            mHandler.post(new OrderListNotifier(orders));
        }
    }

    /**
     * Only the HomeSDK type loads the native library megjb; other types do nothing.
     */
    @Override
    public void loadLibrary() {
        if (this.loginType == 2) {
            try {
                System.loadLibrary("megjb");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the pay config stream and this instance to PaymentConfigLoader.parseConfig. Any
     * IOException, including a missing asset, returns false, and registerService answers that by
     * forcing loginType 0.
     */
    private boolean loadConfigAsset(Context context) {
        AssetManager mgr = context.getAssets();
        boolean loaded = false;

        try {
            PaymentConfigLoader.parseConfig(mgr.open(PaymentConfigLoader.payConfigFileName), this);
            loaded = true;
        } catch (IOException e) {
        }

        return loaded;
    }

    /**
     * Key-less no-driver registration. It detaches any previous service, attaches this Activity as
     * a client and starts auto-login, then loads the key from the asset or the resource. Unlike
     * the bound path, readiness is reported synchronously, and a key failure reports not ready.
     */
    private boolean initActivityService(Context context, BrisatoPaymentService.OnPaymentSeviceListener listener) {
        if (context != null) {
            this.mContext = context;

            if (listener != null) {
                this.paymentServiceListener = listener;
            }

            if (!(context instanceof Activity)) {
                if (paymentServiceListener != null) {
                    paymentServiceListener.onPaymentServiceReady(false);
                }
                serviceReady = false;
                return false;
            }
            else {
                if (serviceConnection != null || nodriverService != null) {
                    unregisterService();
                }

                ensureNoDriverService(this.mContext);
                nodriverService.addClient(this, ((Activity)context).getLocalClassName());
                nodriverService.registerPackage(context);
                nodriverService.autoLogin();

                try {
                    //initialize the payment key and payment client
                    initKeyFromAssets();
                }
                catch (PaymentException e) {
                    if (GlobalLog.DEBUG) {
                        e.printStackTrace();
                    }

                    try {
                        initKeyFromResources();
                    }
                    catch (PaymentException e2) {
                        if (GlobalLog.DEBUG) {
                            e2.printStackTrace();
                        }

                        Log.e("BrisatoPaymentServiceImpl", "INVALID PAYMENT SERVICE!");
                        if (paymentServiceListener != null) {
                            paymentServiceListener.onPaymentServiceReady(false);
                        }
                        serviceReady = false;
                        return false;
                    }
                }

                if (nodriverService != null) {
                    if (paymentServiceListener != null) {
                        paymentServiceListener.onPaymentServiceReady(true);
                    }
                    serviceReady = true;
                    return true;
                }
                else {
                    if (paymentServiceListener != null) {
                        paymentServiceListener.onPaymentServiceReady(false);
                    }
                    serviceReady = false;
                    return false;
                }
            }
        }
        else {
            if (paymentServiceListener != null) {
                paymentServiceListener.onPaymentServiceReady(false);
                Log.e("BrisatoPaymentServiceImpl", "Brisato Pay SDK only support Activity!");
            }
            serviceReady = false;
            return false;
        }

    }

    /**
     * Creates and registers the controller service only when the controller config loaded, the
     * auto guide is not disabled and auto_init_conn allows it. The options are set before
     * register(), and a registration failure is only printed.
     */
    private void regController(Context context) {
        if (context != null && loadControllerConfig(context) && !autoGuideDisabled && autoInitConnection) {
            mControllerService = (IControllerInternalService) InternalController.getControllerService(context, true);
            mControllerService.setAutoGameGuide(false);
            mControllerService.setAutoDriverCheck(false);
            mControllerService.setEnableFullScreenMode(false);
            mControllerService.setEnableTouchGame(true);
            try {
                mControllerService.register();
            } catch (ControllerServiceException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Public form of useNoDriverService with an explicit context, used before mContext is set
     * during registration.
     */
    public boolean useNoDriverService(Context context) {
        boolean flag = isBrisatoInstalled(context, false);

        if (!flag) {
            if (nodriverService == null && context != null) {
                nodriverService = com.brisato.payment.nodriver.network.PayService.getInstance(context);
            }
        }

        return !flag;
    }

    @Override
    public String getPackageName() {
        // Returns null without a context, while the stub's getPackageName returns an empty string
        // in that case.
        return mContext == null ? null : mContext.getPackageName();
    }

    /**
     * Type 0 logs out only when an account is logged in, then reads the account again to decide
     * between success and failure, because the logout call returns no result. The listener is
     * called without a null check on this path, so it must not be null. Type 1 delegates to
     * MiCommplatform.
     */
    @Override
    public void logout(final OnLoginProcessListener listener) {
        if (this.loginType == 0) {
            BrisatoAccount account = getCurrentAccount();

            if (account != null && account.isLogin()) {
                if (useNoDriverService()) {
                    if (nodriverService == null) {
                        return;
                    }
                    nodriverService.logout();
                } else if (this.IPayService != null && serviceReady) {
                    try {
                        this.IPayService.logout();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                BrisatoAccount afterLogout = getCurrentAccount();
                if (afterLogout != null && afterLogout.isLogin()) {
                    listener.onLogoutRes(afterLogout, BrisatoAccount.STATE_LOGOUT_FAILED);
                } else {
                    listener.onLogoutRes(afterLogout, BrisatoAccount.STATE_LOGOUT_SUCC);
                }
            } else {
                listener.onLogoutRes(account, BrisatoAccount.STATE_LOGOUT_ALREADY);
            }
        } else if (this.loginType == 1) {
            MiCommplatform.getInstance().miLogout(new com.xiaomi.gamecenter.sdk.OnLoginProcessListener() {
                public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                    if (listener != null) {
                        // Codes -18006, -103 and -12 report failure. -104 marks the cached account
                        // logged out and reports success. Other codes produce no callback.
                        switch (code) {
                            case -18006:
                            case -103:
                            case -12:
                                listener.onLogoutRes(currentAccount, BrisatoAccount.STATE_LOGOUT_FAILED);
                                break;
                            case -104:
                                currentAccount.setLogin(false);
                                listener.onLogoutRes(currentAccount, BrisatoAccount.STATE_LOGOUT_SUCC);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

}
