/*
 * Runs a TV-style checkout screen for one order, passed in the intent extra "order", with an
 * optional int array extra "methods" that limits which payment methods the grid offers. onCreate
 * registers with the shared payment service, and its ready callback builds the method grid and the
 * price texts. A pay click, a D-pad confirm or a grid choice sets selMethod, and the click calls
 * startPayment. The service then calls onPaymentActivityRes, which starts the PayPal, Alipay,
 * QR-code or domy flow, and each flow reports its outcome back through startPaymentWithParams. The
 * onPaymentStateUpdate callbacks then re-enable the controls and either finish or reopen the
 * method choice.
 */
package com.brisato.payment.nodriver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alipay.android.app.encrypt.Rsa;
import com.alipay.android.app.pay.PayTask;
import com.google.zxing.WriterException;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.payment.BitmapUtils;
import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.BrisatoPayment;
import com.brisato.payment.BrisatoPaymentService;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.PaymentOrder;
import com.brisato.payment.PaymentServiceApi;
import com.brisato.payment.gen.adapter.TvChargeItemAdapter;
import com.brisato.payment.gen.order.AlipayOrderBuilder;
import com.brisato.payment.gen.order.PayPalConfig;
import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.model.PaymentMethod;
import com.brisato.payment.nodriver.network.NetworkTaskManager;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles its own clicks, focus changes, grid item clicks and payment-service
 * callbacks, so every listener is registered with this and tells the views apart by identity.
 */
public class TVPaymentActivity extends BrisatoControllerActivity
        implements View.OnClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemClickListener, PaymentServiceApi.PaymentCallback {
    private Button cancelBtn;
    private Button doneBtn;

    private ImageView qrcodeImage;

    private Button payBtn;

    private RelativeLayout layout;
    private TextView payContent;
    private GridView payList;
    private TextView paySel;
    private TextView payTip;
    private TvChargeItemAdapter methodAdapter;
    /**
     * Method id currently chosen for payment. It also picks the branch in onActivityResult. The
     * value 1024 means no usable method: an order whose preset method is 1024, a negative rate
     * from updateRate, or a reset after a failure all store it, and onClick then refuses to pay.
     */
    private int selMethod;

    /**
     * Order taken from the intent in onCreate. The QR-code branch of onPaymentActivityRes swaps it
     * for the order object that the service returns.
     */
    private PaymentOrder mOrder;
    private PaymentServiceApi mPaymentService;

    private RelativeLayout qrcodeLayout;
    private LinearLayout payBtnPart;
    private ScrollView paymentScroll;
    /**
     * Set in onDestroy so that payment-state callbacks arriving after teardown skip every view
     * update and the second finish.
     */
    private boolean isClose = false;
    /**
     * Method-id filter from the intent. A null or empty array leaves all methods in the grid, and
     * a length above 1 lets a failed payment return to the method choice instead of closing.
     */
    private int[] methods;
    private List<PaymentMethod> methodList = new ArrayList<PaymentMethod>();
    private Handler mHandler = new Handler();

    /**
     * Charge price kept from launching the PayPal activity until its result, so the result extras
     * can carry it. onActivityResult and onDestroy set it back to null.
     */
    private String currentPrice;

    /**
     * Builds an MD5 signature over a string map in sorted key order. Any exception leaves the
     * result as the empty string.
     */
    private static String sign(Map<String, String> paraMap, String token) {
        String sign = "";
        try {
            // Keys are sorted so the joined string does not depend on HashMap iteration order.
            Set set = paraMap.keySet();
            List<String> list = new ArrayList(set);
            Collections.sort(list);
            StringBuffer turnString = new StringBuffer();
            for (String str : list) {
                String tempValue = paraMap.get(str);
                turnString.append("&" + str + "=" + tempValue);
            }
            // The token is appended straight after the last value with no separator. For {b=2,
            // a=1} and token T the loop gives "&a=1&b=2", which becomes "&a=1&b=2T" here.
            turnString.append(token);
            // Drops the leading "&" from the first pair, leaving "a=1&b=2T" in the example, which
            // is then hashed.
            String value = turnString.substring(1, turnString.length());
            sign = BitmapUtils.md5(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * Wraps an order id as a one-field JSON object, {"orderId": id}, which startDoMyPayment sends
     * both in the signed map and as an intent extra.
     */
    private static String toOrderJson(String orderId) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Returns true when the adapter is not in controller mode. In that case it resets the adapter
     * selection and scrolls the grid back to the first item, and the D-pad handler then skips its
     * move, so that press only resets the selection. It returns false when there is no adapter yet
     * or it is already in controller mode.
     */
    private boolean checkControllerMode() {
        boolean result = false;

        if (methodAdapter != null) {
            if (!methodAdapter.isControllerMode()) {
                methodAdapter.resetSelection();
                payList.setSelection(0);

                result = true;
            }
        }

        return result;
    }

    /**
     * Linear search of methodList by method id. It returns the first match, or null if the id is
     * not in the list, for example a preset order method that the "methods" filter removed.
     */
    private PaymentMethod getPaymentMethod(int type) {
        PaymentMethod supported;

        for (int i = 0; i < methodList.size(); i++) {
            supported = methodList.get(i);

            if (supported.getMethod() == type) {
                return supported;
            }
        }

        return null;
    }

    /**
     * Rebuilds methodList with the six known methods, each pairing a method id with a localized
     * title, and then applies the "methods" filter.
     */
    private void initData() {
        methodList = new ArrayList<PaymentMethod>();
        // The order of these adds is the grid order when no filter is given.
        PaymentMethod sms = new PaymentMethod(1, "",
                getString(PaymentConfig.getStringId("charge_sms_title", this)));
        methodList.add(sms);

        PaymentMethod alipay = new PaymentMethod(2, "",
                getString(PaymentConfig.getStringId("charge_alipay_title", this)));
        methodList.add(alipay);

        PaymentMethod paypal = new PaymentMethod(9, "",
                getString(PaymentConfig.getStringId("charge_g5_paypal_title", this)));
        methodList.add(paypal);

        PaymentMethod chinaum = new PaymentMethod(3, "",
                getString(PaymentConfig.getStringId("charge_union_title", this)));
        methodList.add(chinaum);

        PaymentMethod alipayqrcode = new PaymentMethod(14, "",
                getString(PaymentConfig.getStringId("charge_alipay_qrcode", this)));
        methodList.add(alipayqrcode);

        PaymentMethod domy = new PaymentMethod(13, "", getString(PaymentConfig.getStringId("domy_charge", this)));
        methodList.add(domy);

        List<PaymentMethod> selected;
        // With no filter all six methods stay, in the order added above.
        if ((methods == null) || (methods.length <= 0)) {
            // support all payment method
            return;
        } else {
            // filter method
            selected = new ArrayList<PaymentMethod>();

            // The filtered list follows the order of the ids in the intent array, not the order
            // built above. Unknown ids are dropped, and a repeated id adds the same PaymentMethod
            // object twice.
            for (int payMethod : methods) {
                PaymentMethod method = getPaymentMethod(payMethod);

                if (method != null) {
                    LogUtil.error("PaymentActivity", "support payment method: " + method.getMethod());
                    selected.add(method);
                }
            }

            // Because selected is filled from methodList before this clear, the matches survive
            // into the rebuilt list.
            methodList.clear();
            methodList.addAll(selected);
        }
    }

    /**
     * Moves the controller-mode highlight to nextPos and, when that position holds an item, makes
     * its method current and refreshes the price. It does nothing without an adapter or without a
     * non-empty "methods" filter, so with the full unfiltered list the D-pad moves the grid
     * selection but not selMethod.
     */
    private void setCurrSelected(int nextPos) {
        if ((methodAdapter == null) || (methods == null) || (methods.length == 0)) {
            return;
        }

        // Outside controller mode the D-pad handler has already returned through
        // checkControllerMode, so this check only guards direct calls.
        if (methodAdapter.isControllerMode()) {
            methodAdapter.setSelectedPosition(nextPos);
            methodAdapter.notifyDataSetInvalidated();

            // Positions at or past the item count still move the adapter highlight, but they leave
            // selMethod and the price text unchanged.
            if (nextPos < methodAdapter.getCount()) {
                PaymentMethod curr = (PaymentMethod) methodAdapter.getItem(nextPos);
                selMethod = curr.getMethod();

                updateRate();
            }
        }
    }

    /**
     * Asks the service for the exchange rate between the order price and the selected method, then
     * rewrites the pay button and the content line with the amount to pay in that method's
     * currency.
     */
    private void updateRate() {
        double rate = mPaymentService.getPrice(mOrder.getOrderId(),
                selMethod);

        // A negative rate marks the method as unusable for this order. Storing 1024 makes the next
        // pay click show the "select" toast instead of starting a payment.
        if (rate < 0) {
            payBtn.setText(getString(PaymentConfig.getStringId("pay_canot", this)));
            selMethod = 1024;
        } else {
            if (selMethod != 0) {
                // Method 9 is the PayPal flow in onPaymentActivityRes, so its amount keeps two
                // decimals. A price of 100 at rate 6.5 gives 15.384…, shown as 15.38.
                if (selMethod == 9) {
                    float amount = (float) (mOrder.getPaymentPrice() / rate);
                    DecimalFormat form = new DecimalFormat("#.##");
                    String stringDollar = form.format(amount);

                    payBtn.setText(getString(PaymentConfig.getStringId("pay_pre", this))
                            + getString(PaymentConfig.getStringId("pay_doller", this), stringDollar));
                    payContent.setText(getString(PaymentConfig.getStringId("pay_content", this), mOrder.getProductName()) + " " +
                            getString(PaymentConfig.getStringId("pay_doller", this), stringDollar));
                } else {
                    // The other methods round up to a whole unit. A price of 100 at rate 10 gives
                    // 10, and a price of 95 gives ceil(9.5) = 10.
                    int nRate = (int) Math.ceil(mOrder.getPaymentPrice() / rate);
                    // Prices below one unit still cost 1: a price of 5 at rate 10 gives ceil(0.5)
                    // = 1. A result of 0 or less can only come from a zero or negative price.
                    if (nRate <= 0) {
                        nRate = 1;
                    }
                    payBtn.setText(getString(PaymentConfig.getStringId("pay_pre", this))
                            + getString(PaymentConfig.getStringId("pay_rmb", this),
                            nRate + ""));
                    payContent.setText(getString(PaymentConfig.getStringId("pay_content", this), mOrder.getProductName()) + " "
                            + (getString(PaymentConfig.getStringId("pay_rmb", this), nRate)));
                }
            }
        }
    }

    /**
     * Turns off host-controller mode on the shared controller service whenever this activity
     * checks full-screen state.
     */
    @Override
    public void checkFullScreen() {
        if (mControllerService != null) {
            mControllerService.setHostController(false);
        }
    }

    @Override
    public void onAccountAuthRes(int code, BrisatoAccount account) {

    }

    @Override
    public void onAccountUpdate(BrisatoAccount account) {
    }

    /**
     * Turns results from the external payment screens into order states via
     * startPaymentWithParams, with the method id. The branch is picked by selMethod rather than
     * requestCode, so it relies on selMethod still naming the method that was launched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Method 3 reads a "pay_result" extra. "success", "fail" and "cancel" map to states 100,
        // 101 and 104, case-insensitively, and any other text reports nothing. A null data intent
        // also reports nothing.
        if (selMethod == 3) {
            if (null != data) {
                String text = data.getExtras().getString("pay_result");

                if (text.equalsIgnoreCase("success")) {
                    mPaymentService.startPaymentWithParams(mOrder.getOrderId(), 100,
                            selMethod, null);
                } else if (text.equalsIgnoreCase("fail")) {
                    mPaymentService.startPaymentWithParams(mOrder.getOrderId(), 101,
                            selMethod, null);
                } else if (text.equalsIgnoreCase("cancel")) {
                    mPaymentService.startPaymentWithParams(mOrder.getOrderId(), 104,
                            selMethod, null);
                }

            }
        } else if (selMethod == 9) {
            // Request code 1 is the one used when the PayPal activity is started in
            // onPaymentActivityRes.
            if (requestCode == 1) {
                Map<String, String> devMap = new HashMap<String, String>();
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // On RESULT_OK the response id, the stored price and the full confirmation
                        // JSON go to the service with state 100. A null confirmation reports
                        // nothing.
                        try {
                            // use the Parcelable extra to get the PaymentConfirmation object from the intent data
                            PaymentConfirmation confirmation = data.getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);

                            if (confirmation != null) {
                                LogUtil.error("paymentExample", confirmation.toJSONObject().toString(4));
                                String payId = confirmation.toJSONObject()
                                        .getJSONObject("response").getString("id");
                                LogUtil.error("PaymentActivity", "payId " + payId);
                                devMap.put("payId", payId);
                                devMap.put("price", currentPrice);
                                devMap.put("paypal", confirmation.toJSONObject().toString());
                                mPaymentService.startPaymentWithParams(
                                        mOrder.getOrderId(), 100, selMethod,
                                        devMap);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // a confirmation without its payment id fails the order
                            devMap.put("price", currentPrice);
                            mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
                                    101, selMethod, devMap);
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtil.info("paymentExample", "The user canceled.");
                    // A cancelled PayPal screen is reported as 104, the same state that a "cancel"
                    // result maps to for method 3.
                    devMap.put("price", currentPrice);
                    mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
                            104, selMethod, devMap);
                } else if (resultCode == 2) {
                    // Result code 2 is reported as a failure (101), with the stored price
                    // attached.
                    devMap.put("price", currentPrice);
                    mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
                            101, selMethod, devMap);
                    LogUtil.info(
                            "paymentExample",
                            "An invalid payment was submitted. Please see the docs.");

                }

                // Cleared after every request-code-1 result, so a later result never reuses the
                // old price.
                currentPrice = null;
            }
        } else if (selMethod == 13) {
            // For method 13 every result, whatever its code or data, is reported to the service as
            // 101.
            mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
                    101, selMethod, null);
        }
    }

    public void onChargePaymentStateUpdate(String orderId, int payState) {
    }

    @Override
    public void onClick(View v) {

        // Starting a payment disables the button and the grid and shows the in-progress text. They
        // are only re-enabled when the service calls back with a state update for this order.
        if (v == payBtn && payBtn.isEnabled()) {
            if (payBtn.isEnabled()) {
                // Without a network, only a toast is shown and no payment starts.
                if (!NetworkTaskManager
                        .isNetworkAvailable(TVPaymentActivity.this)) {
                    ControllerKeyUtil.showToast(
                            TVPaymentActivity.this,
                            getString(PaymentConfig.getStringId(
                                    "pay_network_failed", this)));
                    return;
                }

                // 1024 means no usable method yet, so the user is told to pick one instead.
                if (selMethod != 1024) {
                    String info = payBtn.getText().toString();

                    payBtn.setText(getString(PaymentConfig.getStringId(
                            "pay_ing", this)));
                    payBtn.setEnabled(false);
                    payBtn.setBackgroundResource(PaymentConfig
                            .getDrawableId("tv_change_down", this));
                    payList.setEnabled(false);
                    // The last argument is 0 for a user-started payment, where onDestroy passes
                    // -1. The service answers through onPaymentActivityRes.
                    mPaymentService.startPayment(mOrder.getOrderId(),
                            selMethod, 0);
                } else {
                    ControllerKeyUtil.showToast(
                            TVPaymentActivity.this,
                            getString(PaymentConfig.getStringId(
                                    "pay_select2", this)));
                    return;
                }
            }
        } else if (v == doneBtn || v == cancelBtn) {
            // Done and cancel both report state 101 with the order's own method, not selMethod,
            // and only while the service is enabled. The activity stays open until a state update
            // arrives.
            LogUtil.error("PaymentActivity", "mOrder " + mOrder.toString());
            if (mPaymentService != null && mPaymentService.isServiceEnable()) {
                mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
                        101, mOrder.getPayMethod(), null);
            }
        }
    }

    /**
     * Maps game-controller keys onto the method grid. B and X confirm like a pay click, SELECT
     * acts as back, and the D-pad moves the selection. Every move first goes through
     * checkControllerMode.
     */
    @Override
    public void onControllerKeyDown(int deviceId, int keyCode,
                                    ControllerKeyEvent event) {
        super.onControllerKeyDown(deviceId, keyCode, event);
        if (!ControllerKeyUtil.isKeyIgnored(keyCode)) {
            // The adapter is not null-checked, so this assumes the service-ready callback has
            // already set it.
            int currPos = methodAdapter.getSelectedPosition();

            int count = methodAdapter.getCount();
            int columns = payList.getNumColumns();

            // either of these controller buttons confirms the payment
            if (keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_X) {
                onClick(payBtn);
            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!checkControllerMode()) {
                    // At the first item, left keeps the selection instead of wrapping.
                    if (currPos == 0) {
                        setCurrSelected(currPos);

                        payList.setSelection(currPos);
                    } else {
                        setCurrSelected(currPos - 1);

                        payList.setSelection(currPos - 1);
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (!checkControllerMode()) {
                    // At the last item, right keeps the selection.
                    if (currPos == count - 1) {
                        setCurrSelected(currPos);

                        payList.setSelection(currPos);
                    } else {
                        setCurrSelected(currPos + 1);

                        payList.setSelection(currPos + 1);
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (!checkControllerMode()) {
                    // Up inside the first row keeps the selection. Otherwise it moves one row up,
                    // so with 3 columns position 4 goes to 1.
                    if (currPos >= 0 && currPos < columns) {
                        setCurrSelected(currPos);

                        payList.setSelection(currPos);
                    } else {
                        setCurrSelected(currPos - columns);

                        payList.setSelection(currPos - columns);
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!checkControllerMode()) {
                    // Down moves one row unless the position is in the last count - columns slots.
                    // With 6 items and 3 columns, 1 goes to 4, while 3, 4 and 5 stay put.
                    if (!(currPos <= count - 1 && currPos >= count - columns)) {

                        setCurrSelected(currPos + columns);

                        payList.setSelection(currPos + columns);
                    } else {
                        setCurrSelected(currPos);

                        payList.setSelection(currPos);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(PaymentConfig.getLayoutId("tv_pay", this));

        TextView mTitleView = (TextView) findViewById(PaymentConfig.getViewId("pay_title", this));
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PaymentConfig.getScaledInteger(
                        PaymentConfig.getIntegerId("text_size_22", this),
                        getResources()));

        TextView mTipView = (TextView) findViewById(PaymentConfig.getViewId("tiping", this));
        mTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                PaymentConfig.getScaledInteger(
                        PaymentConfig.getIntegerId("charge_tip_textsize", this),
                        getResources()));

        ImageView mQRImage = (ImageView) findViewById(PaymentConfig.getViewId("content", this));
        RelativeLayout.LayoutParams qrParams = ((RelativeLayout.LayoutParams) mQRImage.getLayoutParams());
        qrParams.rightMargin = PaymentConfig.getScaledInteger(
                PaymentConfig.getIntegerId("charge_qrcode_right", this),
                getResources());

        // Turns off full-screen mode on the controller service for this screen. checkFullScreen
        // turns off host-controller mode separately.
        mControllerInternalService.setEnableFullScreenMode(false);

        layout = (RelativeLayout) findViewById(PaymentConfig.getViewId("main_payment", this));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout
                .getLayoutParams();
        params.height = PaymentConfig.getScaledInteger(
                PaymentConfig.getIntegerId("charge_game_height", this),
                getResources());
        params.width = PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("charge_game_width", this), getResources());
        // Both extras are read before the null check, so an invalid order still finishes before
        // any service setup. That leaves mPaymentService null, which onDestroy checks.
        mOrder = getIntent().getParcelableExtra("order");
        methods = getIntent().getIntArrayExtra("methods");
        if (mOrder == null) {
            ControllerKeyUtil.showToast(TVPaymentActivity.this,
                    getString(PaymentConfig.getStringId("pay_invalid_order",
                            this)));
            finish();
            return;
        }

        qrcodeLayout = (RelativeLayout) findViewById(PaymentConfig.getViewId("qrcodeRe", this));
        paymentScroll = (ScrollView) findViewById(PaymentConfig.getViewId("payment_main", this));
        payBtnPart = (LinearLayout) findViewById(PaymentConfig.getViewId("pay_btn_part", this));
        doneBtn = (Button) findViewById(PaymentConfig.getViewId("done", this));
        doneBtn.setHeight(PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("charge_button_height", this), getResources()));
        doneBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("charge_button_textsize", this), getResources()));
        cancelBtn = (Button) findViewById(PaymentConfig.getViewId("none", this));
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("charge_button_textsize", this), getResources()));
        cancelBtn.setHeight(PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("charge_button_height", this), getResources()));

        qrcodeImage = (ImageView) findViewById(PaymentConfig.getViewId("content", this));

        // Done and cancel belong to the QR-code panel. Their focus changes swap button backgrounds
        // in onFocusChange.
        doneBtn.setOnFocusChangeListener(this);
        cancelBtn.setOnFocusChangeListener(this);

        payContent = (TextView) findViewById(PaymentConfig.getViewId("pay_content", this));
        payContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("text_size_18", this), getResources()));
        payTip = (TextView) findViewById(PaymentConfig.getViewId("pay_tip", this));
        payTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("text_size_16", this), getResources()));
        TextView mTvTips = (TextView) findViewById(PaymentConfig.getViewId("tv_tips", this));
        mTvTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("text_size_16", this), getResources()));

        TextView mTvPayTips = (TextView) findViewById(PaymentConfig.getViewId("tv_pay_tips", this));
        mTvPayTips.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("text_size_16", this), getResources()));

        paySel = (TextView) findViewById(PaymentConfig.getViewId("pay_select", this));
        paySel.setTextSize(TypedValue.COMPLEX_UNIT_PX, PaymentConfig.getScaledInteger(PaymentConfig
                .getIntegerId("text_size_16", this), getResources()));

        payBtn = (Button) findViewById(PaymentConfig.getViewId("btn_pay", this));

        payBtn.setOnClickListener(this);

        payBtn.setFocusable(true);
        payBtn.setFocusableInTouchMode(true);
        doneBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        payBtn.setOnFocusChangeListener(this);

        payList = (GridView) findViewById(PaymentConfig.getViewId("gridview", this));
        payList.setOnItemClickListener(this);

        // Registration is asynchronous: the grid, adapter and prices are only built inside
        // onPaymentServiceReady, so until then the adapter is null.
        mPaymentService = (PaymentServiceApi) BrisatoPayment.getPaymentService();
        final TVPaymentActivity activity = this;
        mPaymentService.registerService(
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdjUlAswqJzSZuIIXs1W5SWi9RDZMtJJiyOaybTuaONGX2duwx5xU1ImIuRkZmErKwMrSjSST4RYqHYP7LlMWJGzOmMqRaEgrLY1nFsJxa7N/6LAhiX/zsnITJMl1cK46N9+3aBg+MOiX3ifvqH54HTkBW6rFlp2uEI4yb602ARwIDAQAB",
                this, new BrisatoPaymentService.OnPaymentSeviceListener() {
                    @Override
                    public final void onPaymentServiceReady(boolean res) {
                        // A failed registration only shows a toast, and the screen stays open
                        // without a method list.
                        if (res == true) {
                            if (mPaymentService != null) {
                                double price = mOrder.getPaymentPrice();
                                String title = mOrder.getProductName();
                                LogUtil.error(
                                        "PaymentActivity",
                                        "payment method: "
                                                + mOrder.getPayMethod()
                                                + " methods: "
                                                + (methods != null ? methods.length : 0));

                                // initData must run before the adapter is made, because the
                                // adapter is given the rebuilt methodList.
                                initData();
                                methodAdapter = new TvChargeItemAdapter(activity, methodList);
                                payList.setAdapter(methodAdapter);

                                payContent
                                        .setText(getString(
                                                PaymentConfig.getStringId(
                                                        "pay_content",
                                                        activity), title)
                                                + " "
                                                + getString(
                                                PaymentConfig.getStringId(
                                                        "pay_coins",
                                                        activity), price));

                                // Three cases follow from the order's preset method: 1024 shows
                                // the grid for a choice, 0 offers direct payment with no grid, and
                                // any other id is a fixed method whose price is shown.
                                selMethod = mOrder.getPayMethod();
                                if (mOrder.getPayMethod() == 1024) {
                                    // no method selected
                                    paySel.setText(PaymentConfig.getStringId(
                                            "pay_select", activity));
                                    payBtn.setText(getString(PaymentConfig
                                            .getStringId("pay_select2",
                                                    activity)));
                                    payList.setVisibility(View.VISIBLE);
                                    payTip.setText(PaymentConfig.getStringId(
                                            "pay_op_tip", activity));

                                    // With more than one allowed method the first id in the filter
                                    // becomes current and its price is shown. With one or none,
                                    // selMethod stays 1024 until the user picks.
                                    if (methods != null && methods.length > 1) {
                                        checkControllerMode();
                                        selMethod = methods[0];
                                        updateRate();
                                    }
                                } else if (mOrder.getPayMethod() != 0) {
                                    // the order's own method may be missing from the methods given
                                    PaymentMethod preset = getPaymentMethod(selMethod);
                                    paySel.setText(getString(PaymentConfig
                                            .getStringId("pay_enable",
                                                    activity))
                                            + (preset != null ? preset.getText() : ""));
                                    payTip.setText(PaymentConfig.getStringId(
                                            "pay_op_tip2", activity));

                                    // A fixed method shows its price through updateRate, and the
                                    // grid is hidden so it cannot be changed.
                                    updateRate();
                                    payList.setVisibility(View.GONE);
                                } else {
                                    payTip.setText(PaymentConfig.getStringId(
                                            "pay_op_tip2", activity));
                                    payBtn.setText(getString(PaymentConfig
                                            .getStringId("pay_direct",
                                                    activity)));
                                    paySel.setVisibility(View.GONE);
                                    payList.setVisibility(View.GONE);
                                }

                            }

                            // The PayPal service is started whenever registration succeeds,
                            // whatever the method, and onDestroy stops it.
                            Intent intent = new Intent(activity, PayPalService.class);
                            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION,
                                    PayPalConfig.configuration);
                            startService(intent);
                        } else {
                            ControllerKeyUtil.showToast(activity, activity.getString(PaymentConfig.getStringId("pay_invalid_service",
                                    activity)),
                                    true);
                        }

                    }
                });
        // Set right after registration, so the service's calls to onPaymentActivityRes and the
        // state-update methods reach this activity.
        mPaymentService.setPaymentCallback(this);

        // D-pad mode is started here and stopped in onDestroy.
        mDpadService.startDpadMode(0);

    }

    /**
     * Sets isClose first so late callbacks leave the views alone. It then notifies the service
     * with -1 as the last argument, unregisters, clears the window flags and stops the PayPal and
     * D-pad services.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isClose = true;
        // the service is only set up when a valid order was passed in
        if (mPaymentService != null) {
            // Passes the order's own method, not selMethod.
            mPaymentService.startPayment(mOrder.getOrderId(),
                    mOrder.getPayMethod(), -1);
            mPaymentService.unregisterService();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ControllerKeyUtil.release();

        stopService(new Intent(this, PayPalService.class));
        currentPrice = null;
        mDpadService.stopDpadMode();
    }

    /**
     * Gives the focused pay, done and cancel buttons a highlighted background and restores their
     * normal one on focus loss. Cancel uses its own pair of drawables.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == payBtn) {
            if (hasFocus) {
                v.setBackgroundResource(PaymentConfig.getDrawableId(
                        "tv_button_select", this));
            } else {
                v.setBackgroundResource(PaymentConfig.getDrawableId(
                        "tv_press", this));
            }
        } else if (v == doneBtn) {
            if (hasFocus) {
                v.setBackgroundResource(PaymentConfig.getDrawableId(
                        "tv_button_select", this));
            } else {
                v.setBackgroundResource(PaymentConfig.getDrawableId(
                        "tv_press", this));
            }
        } else if (v == cancelBtn) {
            if (hasFocus) {
                v.setBackgroundResource(PaymentConfig.getDrawableId(
                        "tv_none_select", this));
            } else {
                v.setBackgroundResource(PaymentConfig.getDrawableId(
                        "tv_cancle", this));
            }
        }
    }

    /**
     * Touch or click choice in the grid. It takes the method from the item view's tag, which the
     * cast assumes the adapter sets to a PaymentMethod, and refreshes the price.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        methodAdapter.setSelectedPosition(position);
        methodAdapter.notifyDataSetChanged();
        PaymentMethod method = (PaymentMethod) view.getTag();
        selMethod = method.getMethod();

        updateRate();
    }

    /**
     * Back reports state 101 for the order when the service is enabled, then lets the superclass
     * handle the key as usual. Controller SELECT comes here with a null event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && mPaymentService != null
                && mPaymentService.isServiceEnable()
                && mOrder != null) {
            if (mPaymentService != null && mPaymentService.isServiceEnable()) {
                mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
                        101, mOrder.getPayMethod(), null);
            }
        }

        // The key is always passed on, so whether back closes the screen is decided by the
        // superclass.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLoginRes(BrisatoAccount account, int code) {

    }

    /**
     * The service is disabled while the screen is not in the foreground, and onResume enables it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mPaymentService != null) {
            mPaymentService.setEnable(false);
        }
    }

    /**
     * Called by the service once a payment is under way. It starts the flow for payType using the
     * service's charge price and extra data, and each flow later reports its state back through
     * startPaymentWithParams.
     */
    @Override
    public void onPaymentActivityRes(int payType, String chargePrice, Map devMap, final PaymentOrder payOrder) {
        // PayPal: the charge price string becomes a BigDecimal, which throws NumberFormatException
        // if it is not numeric, and is charged in USD with the "sale" intent. The result returns
        // to onActivityResult under request code 1.
        if (payType == 9) {
            String title = payOrder.getProductName();
            String orderId = payOrder.getOrderId();

            if (!BrisatoSettings.isGoogle && BrisatoSettings.isOversea) {
            }

            PayPalPayment payment = new PayPalPayment(new BigDecimal(chargePrice), "USD",
                    title, "sale");

            Intent intent = new Intent(this,
                    com.paypal.android.sdk.payments.PaymentActivity.class);

            intent.putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT, payment);

            startActivityForResult(intent, 1);

            // Stored after launch so that onActivityResult can attach the price to whatever state
            // it reports.
            currentPrice = chargePrice;

        } else if (payType == 2) {
            // Alipay needs the extra data for its "call_back_url". Without it nothing is started
            // and no state is reported.
            if (null != devMap) {
                AlipayOrderBuilder order = new AlipayOrderBuilder();

                String orderInfo = order.buildOrderInfo(
                        getString(PaymentConfig.getStringId("alipay_subject", this)),
                        getString(PaymentConfig.getStringId("alipay_body", this)),
                        chargePrice, payOrder.getOrderId(), (String) devMap.get("call_back_url"));

                // The order info string is signed with Rsa.sign using the fixed key string shown.
                String sign = Rsa.sign(orderInfo, "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgYKBeOMSOfj8TvJXvmSqL4RGuUmug3FGSu5u/vFcMZEpUwBdjva6ObLu93aPX+UaxHakJkIFZbEOer/laYhJV/d1j6l+6F4V0K5m1hIUnP6fEOt0gyuSPdzIoO9VXxIVSDMtniOanZJE2PP8CzbtAWYsfIZS0cE/ojPZ6/pe1TaIYpZsK41MlQGCFDZkDXYjok1atxX6bt1uOIcWCKxw/1T2qNbqVzRsFez7Ft7Jr9+csY9A7mEu3c1FtBaFRj9e5PH+3EZww5SAi2/Ya7sqcg6wlmUSJeFXdAlWKVsiL7KcbRX68M3iZrD9ufYpQj0+syFMVyjDu4zHEXMLoUFpsfqva2jikyQQNbSVEOR+KKITQZxZ+k9yGGuK/K7R3KcgVIY2lkJ2NOBp66WCIYlPjx7rsDqgQ11jEmggYsf3lt+zClpGw6d+V2pXNclRIx5pduPLFZaCvIJpCS3YPrr1QK2lfotz8y5XxAJGVDwReqWnwNz6K0whqTX8pHpPhpGQb8TtYFAW5q+n1Kdv9z5SLZ7dctMIgGK7In5xYPQozPs64skb8600ix1DW2Cll8r8uFWPwcztWNJvkyPhc7XvfADWG6dNCIouIWMFuDVuZP6xfUugJRO3RDFRJEVWpX/RZ4asxjwaU4TOE+SAtdKhn6z2Btl7fF/G1wGPuOfctcTG8LM6CI8dT/nhgHqP9v6JPvRxgSz9M6Vwc1UMKPc7PSVvRJg+FJD9W8//GRCXpZKagXjuRp9t7wemtbC5j+RX866iq6sIsh4VWU8Xb7k3S0vRRdBAHtq6T0fet3=");

                // The signature is URL-encoded because it is put into the order string as a quoted
                // parameter.
                try {
                    sign = URLEncoder.encode(sign, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always available
                }

                // Final payload: the order info followed by &sign="…"&sign_type="RSA", which is
                // what PayTask.pay receives.
                final String orderAlipayInfo = orderInfo + "&sign=" + '"'
                        + sign + '"' + "&" + "sign_type=" + '"' + "RSA" + '"';

                final TVPaymentActivity activity = this;
                // The listener reports state 100 on success. Any failure is reported as 101,
                // except that a resultStatus of "6001" is reported as 104, the state used for
                // cancelled results elsewhere.
                PayTask payTask = new PayTask(this, new PayTask.OnPayListener() {
                    @Override
                    public void onPaySuccess(Context context, String resultStatus, String resultInfo, String orderInfo) {
                        activity.mPaymentService.startPaymentWithParams(payOrder.getOrderId(), 100, 2, null);
                    }

                    @Override
                    public void onPayFailed(Context context, String resultStatus, String resultInfo, String orderInfo) {
                        int payState = 101;
                        if ("6001".equals(resultStatus)) {
                            payState = 104;
                        }
                        activity.mPaymentService.startPaymentWithParams(payOrder.getOrderId(), payState, 2, null);
                    }
                });

                // The order string is logged after pay is called.
                payTask.pay(orderAlipayInfo);
                LogUtil.error("PaymentActivity", orderAlipayInfo);
            }
        } else if (payType == 3) {
            // nothing to start here for this method
        } else if (payType == 14) {
            // QR-code flow: the method grid and pay button are hidden, the QR panel is shown, and
            // focus goes to its done button so the D-pad can close it.
            if (null != devMap) {
                paymentScroll.setVisibility(View.GONE);
                payBtnPart.setVisibility(View.GONE);
                qrcodeLayout.setVisibility(View.VISIBLE);
                doneBtn.requestFocus();

                // From here on the activity tracks the order object returned by the service, which
                // is also the one matched against later state updates.
                mOrder = payOrder;
                String qrcode = (String) devMap.get("qrcode");
                devMap.get("qrcodeUrl");
                // The tip shows the same rounded-up amount as updateRate: ceil(price / rate), at
                // least 1.
                double rate = mPaymentService.getPrice(mOrder.getOrderId(),
                        selMethod);

                int nRate = (int) Math.ceil(mOrder.getPaymentPrice() / rate);
                if (nRate <= 0) {
                    nRate = 1;
                }

                TextView mTipView = (TextView) findViewById(PaymentConfig.getViewId("tiping", this));
                mTipView.setText(getString(PaymentConfig.getStringId(
                        "qrcode_tip", this), mOrder.getProductName())
                        + getString(PaymentConfig.getStringId("pay_rmb", this),
                        nRate + "")
                        + getString(PaymentConfig.getStringId("qrcode_title",
                        this)));
                try {
                    // An empty or missing "qrcode" value leaves the image as it was, and an
                    // encoding failure is only printed.
                    if (!TextUtils.isEmpty(qrcode)) {
                        qrcodeImage.setVisibility(View.VISIBLE);
                        Bitmap bitmap = PaymentConfig.createQrCode(
                                qrcode,
                                PaymentConfig.getScaledInteger(PaymentConfig.getIntegerId("qrcode_wh", this), getResources()));
                        // Setting the bitmap density to the screen's keeps it at the scaled
                        // "qrcode_wh" size instead of being rescaled on draw.
                        bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
                        qrcodeImage.setImageBitmap(bitmap);
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.error("PaymentActivity",
                        "Why The devMap Is Null?");
            }
        } else if (payType == 13) {
            startDoMyPayment(chargePrice, payOrder.getProductName(),
                    getString(PaymentConfig.getStringId("domy", this)),
                    payOrder.getOrderId());
        }
    }

    /**
     * Applies a state update for this order. On success it toasts and closes. On failure it either
     * returns to the method choice, when more than one method is allowed, or toasts and closes.
     */
    public void onPaymentStateUpdate(String orderId, int payState) {
        if (mOrder != null) {
            String orderId2 = mOrder.getOrderId();
            // Ids starting with "TEST" are compared without their first five characters, so
            // "TEST-42" matches an update for "42".
            if (orderId2.startsWith("TEST")) {
                orderId2 = orderId2.substring(5);
            }

            if (orderId2.equals(orderId)) {

                // After onDestroy the views are left untouched.
                if (!isClose) {
                    payBtn.setEnabled(true);
                    payBtn.setBackgroundResource(PaymentConfig.getDrawableId(
                            "tv_press", this));
                    payList.setEnabled(true);
                    // 100 is the success state, as used for successful results in onActivityResult
                    // and the Alipay listener.
                    if (payState == 100) {
                        ControllerKeyUtil.showToast(
                                TVPaymentActivity.this,
                                getString(PaymentConfig.getStringId(
                                        "pay_succ", this)));

                        finish();
                    } else {
                        // With several allowed methods a failure puts the screen back into
                        // selection mode: the order's method becomes 1024, a fresh adapter is set,
                        // no item is highlighted, and selMethod is 1024, so the user must pick
                        // again before paying.
                        if (methods != null && methods.length > 1) {
                            ControllerKeyUtil.showToast(
                                    TVPaymentActivity.this,
                                    getString(PaymentConfig.getStringId(
                                            "pay_failed2", this)));
                            mOrder.setPayMethod(1024);

                            methodAdapter = new TvChargeItemAdapter(
                                    TVPaymentActivity.this, methodList);

                            payList.setAdapter(methodAdapter);
                            payBtn.setText(getString(PaymentConfig
                                    .getStringId("pay_select2", this)));
                            payTip.setText(PaymentConfig.getStringId(
                                    "pay_op_tip", this));
                            paySel.setVisibility(View.VISIBLE);
                            paySel.setText(PaymentConfig.getStringId(
                                    "pay_select", this));

                            methodAdapter.setSelectedPosition(-1);
                            methodAdapter.notifyDataSetInvalidated();
                            selMethod = 1024;
                        } else {
                            ControllerKeyUtil.showToast(
                                    TVPaymentActivity.this,
                                    getString(PaymentConfig.getStringId(
                                            "pay_failed", this)));

                            finish();
                        }
                    }
                }
            }
        }

    }

    /**
     * Same matching as onPaymentStateUpdate, but every matched update closes the screen: a success
     * toast for 100, otherwise one of two failure toasts depending on whether several methods were
     * allowed.
     */
    @Override
    public void onPaymentStateUpdateNew(PaymentOrder order, int payState) {
        Log.e("PaymentActivity",
                "ui callback order : [" + order.getOrderId()
                        + "," + mOrder.getOrderId() + order.getPaymentPrice() + ",state : " + payState + "]");
        if (mOrder != null) {
            String orderId2 = mOrder.getOrderId();
            if (orderId2.startsWith("TEST")) {
                orderId2 = orderId2.substring(5);
            }

            if (orderId2.equals(order.getOrderId())) {

                if (!isClose) {
                    payBtn.setEnabled(true);
                    payBtn.setBackgroundResource(PaymentConfig.getDrawableId(
                            "tv_press", this));
                    payList.setEnabled(true);
                    if (payState == 100) {
                        ControllerKeyUtil.showToast(
                                TVPaymentActivity.this,
                                getString(PaymentConfig.getStringId(
                                        "pay_succ", this)));
                    } else {
                        if (methods != null && methods.length > 1) {
                            ControllerKeyUtil.showToast(
                                    TVPaymentActivity.this,
                                    getString(PaymentConfig.getStringId(
                                            "pay_failed2", this)));
                        } else {
                            ControllerKeyUtil.showToast(
                                    TVPaymentActivity.this,
                                    getString(PaymentConfig.getStringId(
                                            "pay_failed", this)));
                        }
                    }
                    // Unlike the older callback, a failure here never reopens the method choice.
                    finish();

                }
            }
        }
    }

    @Override
    public void onRegRes(BrisatoAccount account, int code) {

    }

    /**
     * Turns off the system cursor on the controller service, enables the payment service again
     * after onPause, and moves focus to the pay button after one second.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mControllerInternalService != null && mControllerInternalService.isServiceEnable()) {
            mControllerInternalService.setSysCursorMode(false);
        }

        if (mPaymentService != null) {
            mPaymentService.setEnable(true);
        }

        // Delayed focus request so the pay button gets D-pad focus once the screen is shown.
        payBtn.postDelayed(new Runnable() {

            @Override
            public void run() {
                payBtn.requestFocus();
            }
        }, 1000);

    }

    @Override
    public void onVerifyEmailRes(int code) {

    }

    /**
     * Starts the domy payment through an implicit intent and a signed token. The result comes back
     * under request code 6 and is handled in the method-13 branch of onActivityResult.
     */
    public void startDoMyPayment(String cashAmt, String chargeName,
                                 String payName, String cpOrderNo) {
        Map<String, String> result = new HashMap<String, String>();
        // These four map entries are what the token signs. The intent carries the same values,
        // except that chargingDuration is sent as the int -1 while the signed value is the string
        // "-1".
        result.put("cashAmt", cashAmt + "");
        result.put("chargingDuration", "-1");
        result.put("partnerId", "YOUR_PARTNER_ID");

        // The order id is passed as JSON so it can be returned with the payment.
        result.put("appendAttr", toOrderJson(cpOrderNo));
        Intent domyintent = new Intent();
        // The action string and default category select the activity that handles the payment.
        domyintent.setAction("com.hiveview.pay.cashpay");
        domyintent.addCategory(Intent.CATEGORY_DEFAULT);

        domyintent.putExtra("cashAmt", cashAmt);
        domyintent.putExtra("productName", chargeName);
        domyintent.putExtra("chargingName", payName);
        domyintent.putExtra("chargingDuration", -1);
        domyintent.putExtra("partnerId", "YOUR_PARTNER_ID");
        // The token is sign(result, key): the sorted pairs cashAmt, chargingDuration, partnerId
        // and appendAttr, then the key appended and hashed with MD5.
        domyintent.putExtra(
                "token",
                sign(result,
                        "YOUR_SIGN_KEY"));
        domyintent.putExtra("packageName", "com.brisato.play");

        domyintent.putExtra("appendAttr", toOrderJson(cpOrderNo));

        // The result returns with request code 6. onActivityResult branches on selMethod, so that
        // method must still be 13 at that point.
        startActivityForResult(domyintent, 6);
        // The log computes the signature again from the same map and key, so it prints the same
        // token that was sent.
        LogUtil.error("PaymentActivity", "cashAmt:" + cashAmt + " productName: "
                + chargeName + " chargingName: " + payName
                + " chargingDuration: " + -1 + " parenerId: " + "YOUR_PARTNER_ID"
                + " token: " + sign(result,
                "YOUR_SIGN_KEY")
                + " packageName: com.brisato.play" + " appendAtrr: "
                + toOrderJson(cpOrderNo));
    }
}
