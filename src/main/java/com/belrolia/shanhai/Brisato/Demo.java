/*
 * Connects a Unity game to a game-controller service and a payment service. onCreate gets both
 * services and sets this activity as key, stick, service and payment listener, but registers with
 * the controller service only when the install check passes. onPause disables the service,
 * onResume registers again if needed and enables it, and onDestroy unregisters it. Controller
 * events and payment results become short text payloads sent with UnitySendMessage to receiver
 * object names that Unity supplies through StartKeyAndStickListener and pay. Getters expose
 * controller state for polling, and asset archives are unzipped on a background thread.
 */
package com.belrolia.shanhai.Brisato;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.lib.controller.OnStickListener;
import com.brisato.lib.controller.StickEvent;
import com.brisato.payment.BrisatoPayment;
import com.brisato.payment.BrisatoPaymentService;
import com.brisato.payment.OnPaymentResultListener;
import com.brisato.payment.PaymentOrder;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

/**
 * Demo的主Activity
 * 
 */
public class Demo extends UnityPlayerActivity implements
		ControllerService.OnControllerSeviceListener, OnKeyListener, OnStickListener,
		OnPaymentResultListener, BrisatoPaymentService.OnPaymentSeviceListener {
    /**
     * Null-checked in the lifecycle and dispatch methods, but CheckStick, showGameGuide and the
     * state getters use it directly, so those need onCreate to have run first.
     */
    ControllerService mControllerService;
    private BrisatoPaymentService mPaymentService;

    /**
     * Passed, with this activity as both listeners, to registerService in onCreate.
     */
    private static final String BRISATO_PAY_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdjUlAswqJzSZuIIXs1W5SWi9RDZMtJJiyOaybTuaONGX2duwx5xU1ImIuRkZmErKwMrSjSST4RYqHYP7LlMWJGzOmMqRaEgrLY1nFsJxa7N/6LAhiX/zsnITJMl1cK46N9+3aBg+MOiX3ifvqH54HTkBW6rFlp2uEI4yb602ARwIDAQAB";
    /**
     * Unity object name for controller messages, null until StartKeyAndStickListener sets it;
     * onResume, StartKeyAndStickListener and onControllerServiceReady skip sending while it is
     * null, but the key and stick callbacks pass it as it is.
     */
    private String brisatoEventReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 获取手柄服务
        mControllerService = Controller.getControllerService(this);
        // 设置手柄监听
        mControllerService.setKeyListener(this);
        // The key and stick listeners are set before the install check, so they are in place even
        // when registration is skipped.
        mControllerService.setStickListener(this);
        // 初始化支付服务
        mPaymentService = BrisatoPayment.getPaymentService();
        // 注册
        mPaymentService.registerService(BRISATO_PAY_KEY, this, this);
        // 检查设备是否已经安装了正确的手柄版本
        if (mControllerService.checkBrisatoInstall(this, true)) {
            // 设置监听
            try {
                // The service listener is set before register() so it is attached when
                // registration begins.
                mControllerService.setControllerServiceListener(this);
                // 开始注册
                mControllerService.register();
            } catch (ControllerServiceException e) {
                // A failed registration is only printed and Unity gets no message here; onResume
                // tries again while the service is not enabled.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出时取消注册
        if (mControllerService != null) {
            mControllerService.unregister();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null) {
            // Input handling is turned off while paused; onResume turns it back on at its end.
            mControllerService.setEnable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again only when the service is not enabled. Unlike onCreate, this passes false
        // to checkBrisatoInstall.
        if (mControllerService != null && !mControllerService.isServiceEnable()) {
            if (mControllerService.checkBrisatoInstall(
                    this, false)) {
                // 设置监听
                try {
                    mControllerService.setControllerServiceListener(this);
                    // 开始注册
                    mControllerService.register(this);
                } catch (ControllerServiceException e) {
                    e.printStackTrace();
                }
            } else {
                if(brisatoEventReceiver != null) UnityPlayer.UnitySendMessage(brisatoEventReceiver, "onDeviceNotConnected", "");
            }
        }
        if (mControllerService != null) {
            // Enabled whenever the service exists, even if the install check failed or
            // registration threw above.
            mControllerService.setEnable(true);
        }
    }

    public void StartUpdate(String receiver, float cur_version, float min_version, float version, String update_url, String package_name)
    {
        // The update arguments are handed unchanged to a ClientMultiUpdate built on Unity's
        // current activity.
        ClientMultiUpdate update = new ClientMultiUpdate(UnityPlayer.currentActivity);
        update.StartUpdate(receiver, cur_version, min_version, version, update_url, package_name);
    }

    /**
     * Stores the receiver for later controller messages, then runs the install check with false;
     * on failure Unity gets onDeviceNotConnected with an empty payload, while a passing check does
     * nothing more.
     */
    public void StartKeyAndStickListener(String receiver) {
        brisatoEventReceiver =
                receiver;
        if (mControllerService != null) {
            if(mControllerService.checkBrisatoInstall(this, false)) {

            } else {
                if(brisatoEventReceiver != null) {
                    UnityPlayer.UnitySendMessage(brisatoEventReceiver, "onDeviceNotConnected", "");
                }
            }
        }
    }

    @Override
    public void onControllerServiceReady(boolean isSucc) {
        Log.d("shanhai", "controller_server_ready:" + isSucc);

        // Only a failed readiness result reaches Unity, as onDeviceNotConnected; success is just
        // logged.
        if (!isSucc) {
            if(brisatoEventReceiver != null) UnityPlayer.UnitySendMessage(brisatoEventReceiver, "onDeviceNotConnected", "");
        }
    }

    public boolean CheckStick() {
        // Returns the service's answer directly, with no null check on the service.
        return mControllerService.hasDeviceConnected();
    }

    public void showGameGuide(boolean enable) {
        mControllerService.showGameGuide(enable);
    }

    public int[] getKeyStateMap(int deviceId) {
        return  mControllerService.getKeyStateMap(deviceId);
    }

    public int getKeyState(int deviceId, int keyCode) {
        return mControllerService.getKeyState(deviceId, keyCode);
    }

    public float getStickState(int deviceId, int axisId) {
        return mControllerService.getStickState(deviceId, axisId);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller service sees each key event first; if it consumes the event, the short
        // circuit skips the default dispatch, and with no service the default dispatch runs alone.
        return (mControllerService != null && mControllerService.handleExternalInput(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Same order as dispatchKeyEvent, for joystick and other generic motion events.
        return (mControllerService != null && mControllerService.handleExternalInput(ev)) || super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public void onControllerKeyDown(int deviceId, int keyCode, ControllerKeyEvent event) {
        StringBuilder sb = new StringBuilder();
        // Payload is "deviceId=keyCode", so device 1 pressing key 96 sends "1=96"; the
        // ControllerKeyEvent is not forwarded.
        sb.append(deviceId).append("=").append(keyCode);
        UnityPlayer.UnitySendMessage(brisatoEventReceiver, "onKeyDown", sb.toString());
    }

    @Override
    public void onControllerKeyUp(int deviceId, int keyCode, ControllerKeyEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append(deviceId).append("=").append(keyCode);

        // Same "deviceId=keyCode" payload as key down, sent to onKeyUp instead.
        UnityPlayer.UnitySendMessage(brisatoEventReceiver, "onKeyUp", sb.toString());
    }

    @Override
    public void onControllerStickEvent(int deviceId, StickEvent event) {
        StringBuilder sb = new StringBuilder();
        // Payload is the device id, "=", then axis values 0 to 5 joined by commas; device 2 with
        // axis 0 at 0.5 and the rest at 0.0 sends "2=0.5,0.0,0.0,0.0,0.0,0.0".
        sb.append(deviceId).append("=");
        sb.append(event.getAxisValue(0)).append(",");
        sb.append(event.getAxisValue(1)).append(",");
        sb.append(event.getAxisValue(2)).append(",");
        sb.append(event.getAxisValue(3)).append(",");
        sb.append(event.getAxisValue(4)).append(",");
        sb.append(event.getAxisValue(5));

        UnityPlayer.UnitySendMessage(brisatoEventReceiver, "onStickEvent", sb.toString());
    }

    public void unZipAtAssets(final String fileName, final String destination) {
        Log.d("Unity_Zip:", "unzip:" + fileName);
        // Extraction runs on a new thread so the call returns at once; the true argument makes
        // existing files be overwritten.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Zipper.unZipAtAssets(getApplicationContext(), fileName, destination, true, new Zipper.UnZipListener() {
                        @Override
                        public void progress(float progress, int writeBytes, int totalBytes) {
                            // Runs on the worker thread and always targets the fixed Unity object
                            // "AndroidZipper" with "fraction,written,total".
                            UnityPlayer.UnitySendMessage("AndroidZipper", "UnzipProgress",  progress + "," + writeBytes + "," + totalBytes);
                        }
                    });
                } catch (IOException e) {
                    // An extraction error is only printed; Unity receives no message about it.
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Unity object for payment results, replaced on every pay call.
     */
    private String payReceiver;

    /** 支付状态更新时回调，只转发与当前订单一致的结果. */
    @Override
    public void onPaymentStateUpdate(String orderId,
                                     final int verifyResult, final PaymentOrder order) {
        Log.d("shanhai","pay update:" + orderId + " product_name:" + order.getProductName());

        if(originOrder.isConsistant(order)) {
            StringBuilder sb = new StringBuilder();
            // Payload is "name,id,orderId,price,verifyResult"; an order for "Gem" with id "g1",
            // order id "123", price 6 and result 0 sends "Gem,g1,123,6.0,0", the float price
            // always showing a decimal.
            sb.append(order.getProductName()).append(",").append(order.getProductId()).append(",").append(orderId).append(",").append(order.getPaymentPrice()).append(",").append(verifyResult);
            UnityPlayer.UnitySendMessage(payReceiver, "OnPayResult", sb.toString());
        }
    }


    /**
     * The order built by the latest pay call, compared against each payment update; a newer pay
     * call replaces it.
     */
    private PaymentOrder originOrder;
    public void pay(String receiver, String product_name, String product_id, float price) {
        Log.d("shanhai","start pay:" + receiver + " product_name:" + product_name);
        payReceiver = receiver;
        final PaymentOrder order = new PaymentOrder();
        order.setPaymentPrice(price);
        order.setProductName(product_name);
        order.setProductId(product_id);
        // Every order carries the same two fixed developer-private entries.
        order.putDevPrivate("dev", "devPrivate");
        order.putDevPrivate("dev1", "devPrivate1");
        // Stored before the payment starts so an update arriving during startPaymentProcess can
        // already be compared.
        originOrder = order;

        // 开始支付流程
        int res = mPaymentService.startPaymentProcess(order, Demo.this);
        // A nonzero result means the payment did not start; it is logged with its description and
        // Unity is not told.
        if (res != 0) {
            Log.d("shanhai","Start payment failed, error code: " + res
                    + " error desc: "
                    + PaymentOrder.descriptionRes(res));
        } else {
            order.getOrderId();
        }
    }

    /**
     * Readiness of the payment service is not acted on, and pay does not wait for it.
     */
    @Override
    public void onPaymentServiceReady(boolean isReady) {

    }
}
