/*
 * Shows a payment dialog for one order passed in the launching intent, lets the user pick one of
 * the allowed payment methods by touch or by game controller, and relays the outcome to a payment
 * service. onCreate reads the order and the allowed method codes and registers with the service;
 * only after the service reports ready does it build the views and start the PayPal service.
 * startPay asks the service to begin a payment, the service answers through onPaymentActivityRes,
 * which launches the PayPal or Alipay flow, and those flows report their result back through
 * startPaymentWithParams. The service's state callbacks then re-enable the UI and either finish or
 * fall back to method selection. selMethod is the shared current choice read by updateRate,
 * updateSelection, startPay and onActivityResult.
 */
package com.brisato.payment.nodriver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.android.app.encrypt.Rsa;
import com.alipay.android.app.pay.PayTask;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.BrisatoPayment;
import com.brisato.payment.BrisatoPaymentService;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.PaymentOrder;
import com.brisato.payment.PaymentServiceApi;
import com.brisato.payment.gen.adapter.ChargeItemAdapter;
import com.brisato.payment.gen.order.AlipayOrderBuilder;
import com.brisato.payment.gen.order.PayPalConfig;
import com.brisato.payment.gen.util.AccountPreferences;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, grid item and payment callback listener; subclasses can hook into a
 * payment with onPaying and onPayResult.
 */
public class PaymentActivity extends BrisatoControllerActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, PaymentServiceApi.PaymentCallback {

	/**
	 * Set in onCreate only when a valid order was passed, so it stays null otherwise, which is why
	 * the lifecycle and key handlers test it before use.
	 */
	protected PaymentServiceApi mPaymentService;
	/**
	 * Its pay method picks the initial layout in initView: 1024 lets the user choose, 0 pays
	 * directly, and any other code is a preset method.
	 */
	protected PaymentOrder mOrder;
	/**
	 * Code of the method currently chosen; 1024 means nothing payable is chosen, and startPay
	 * refuses to start with it.
	 */
	protected int selMethod;
	protected AbsListView payList;
	protected TextView payTip;
	protected TextView payContent;
	protected TextView paySel;
	protected Button payBtn;
	protected RelativeLayout layout;
	protected ChargeItemAdapter mAdapter;
	/**
	 * Set in onDestroy so that state callbacks arriving after teardown return before touching the
	 * views.
	 */
	protected boolean isClose = false;
	/**
	 * Allowed method codes from the "methods" extra, possibly null; initData reorders it in place
	 * and filters methodList by it, and a length above one lets a failed payment offer another
	 * method instead of closing.
	 */
	protected int[] methods;
	/**
	 * Price the service gave for a PayPal payment, held until onActivityResult copies it into the
	 * report parameters, then cleared.
	 */
	protected String currentPrice;

	/**
	 * Methods in display order; the adapter shows this list, so its index is the grid position.
	 */
	protected List<PaymentMethod> methodList = new ArrayList<PaymentMethod>();
	protected Handler mHandler = new Handler();

	/**
	 * Only acts in controller mode; touch selection goes through onItemClick instead. The adapter
	 * position is set even when selPosition is past the end, but selMethod and the price text
	 * change only for an index inside the adapter.
	 */
	protected void setCurrSelected(int selPosition) {
		if (mAdapter == null || methods == null || methods.length == 0)
			return;

		if (!mAdapter.isControllerMode())
			return;

		mAdapter.setSelectedPosition(selPosition);
		mAdapter.notifyDataSetInvalidated();
		if (selPosition < mAdapter.getCount()) {
			selMethod = ((PaymentMethod) mAdapter.getItem(selPosition))
					.getMethod();
			updateRate();
		}
	}

	/**
	 * Linear search by method code; returns null when the code is not in methodList, and callers
	 * skip or blank out that case.
	 */
	protected PaymentMethod findPaymentMethod(int method) {
		for (int i = 0; i < methodList.size(); i++) {
			if (methodList.get(i).getMethod() == method)
				return methodList.get(i);
		}
		return null;
	}

	/**
	 * Rebuilds the six known methods, then, if codes were passed in, keeps only those in the order
	 * of methods and drops codes that match none; with methods null or empty all six show in the
	 * fixed order.
	 */
	protected void initData() {
		methodList = new ArrayList<PaymentMethod>();
		// SMS
		PaymentMethod method = new PaymentMethod(
				1, "",
				getString(PaymentConfig.getStringId("charge_sms_title", this)));
		methodList.add(method);
		// Alipay
		method = new PaymentMethod(2, "",
				getString(PaymentConfig
						.getStringId("charge_alipay_title", this)));
		methodList.add(method);
		// PayPal
		method = new PaymentMethod(9, "",
				getString(PaymentConfig.getStringId("charge_g5_paypal_title",
						this)));
		methodList.add(method);
		// UnionPay
		method = new PaymentMethod(3, "",
				getString(PaymentConfig.getStringId("charge_union_title", this)));
		methodList.add(method);
		// Alipay QR code
		method = new PaymentMethod(
				14,
				"",
				getString(PaymentConfig
						.getStringId("charge_alipay_qrcode", this)));
		methodList.add(method);
		// WeChat
		method = new PaymentMethod(
				15,
				"",
				getString(PaymentConfig
						.getStringId("wechat_pay", this)));
		methodList.add(method);
		if (methods != null && methods.length > 0) {
			// non-Chinese language: PayPal goes first.
			if (AccountPreferences.getCurrentLangType(this, true) != 1) {
				// Moves the first 9 to the front by swapping: {1, 2, 9, 3} becomes {9, 2, 1, 3};
				// if 9 is already first the loop stops at once.
				for (int i = 0; i < methods.length; i++) {
					if (i == 0 && methods[i] == 9) {
						break;
					}
					if (methods[i] == 9) {
						int tmp = methods[0];
						methods[0] = methods[i];
						methods[i] = tmp;
					}
				}
			}
			// Built in the order of methods, so the order after the swap is what the grid shows.
			List<PaymentMethod> tmpList = new ArrayList<PaymentMethod>();
			for(int m : methods) {
				PaymentMethod payMethod = findPaymentMethod(m);
				if(payMethod == null)
					continue;
				
				LogUtil.error(
						"PaymentActivity",
						"support payment method: "
								+ payMethod.getMethod());
				tmpList.add(payMethod);
			}
			methodList.clear();
			methodList.addAll(tmpList);
		}
	}

	/**
	 * Runs from the service-ready callback rather than onCreate, so updateRate can already ask the
	 * service for prices.
	 */
	protected void initView() {
		setContentView(PaymentConfig.getLayoutId("pay", this));
		layout = ((RelativeLayout) findViewById(PaymentConfig.getViewId(
				"main_payment", this)));
		if (mPaymentService != null) {
			double price = mOrder.getPaymentPrice();
			String subject = mOrder.getProductName();
			payContent = (TextView) findViewById(PaymentConfig.getViewId(
					"pay_content", this));
			payTip = (TextView) findViewById(PaymentConfig.getViewId("pay_tip", this));
			paySel = (TextView) findViewById(PaymentConfig.getViewId(
					"pay_select", this));
			payBtn = (Button) findViewById(PaymentConfig.getViewId("btn_pay",
					this));
			payBtn.setOnClickListener(this);
			payList = (GridView) findViewById(PaymentConfig.getViewId(
					"gridview", this));
			payList.setOnItemClickListener(this);
			initData();
			mAdapter = new ChargeItemAdapter(this, methodList);
			payList.setAdapter(mAdapter);

			// The content line joins the product name and the order price formatted through the
			// pay_coins string.
			payContent.setText(getString(
					PaymentConfig.getStringId("pay_content", this), subject)
					+ " "
					+ getString(PaymentConfig.getStringId("pay_coins", this),
							price));
			selMethod = mOrder.getPayMethod();
			// 1024: let the user choose the payment method
			if (mOrder.getPayMethod() == 1024) {
				// Choosing mode fills the window; the grid gets 3 columns in landscape and 2 in
				// portrait, and any other orientation keeps the layout's own count.
				layout.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				if (PaymentActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((GridView) payList).setNumColumns(3);
				} else if (PaymentActivity.this.getResources()
						.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					((GridView) payList).setNumColumns(2);
				}

				paySel.setText(PaymentConfig
						.getStringId("pay_select", PaymentActivity.this));
				payBtn.setText(getString(PaymentConfig.getStringId(
						"pay_select2", PaymentActivity.this)));
				payList.setVisibility(View.VISIBLE);
				payTip.setText(PaymentConfig.getStringId("pay_op_tip", PaymentActivity.this));
				 // Only with more than one allowed method does it enter controller mode and
				 // preselect the first code in methods; with one or none, selMethod stays 1024, so
				 // startPay asks the user to choose.
				 if (methods != null && methods.length > 1) {
					checkControllerMode();
					selMethod = methods[0];
					updateRate();
				}
			} else if (mOrder.getPayMethod() != 0) {
				// the order's own method may be missing from the methods given
				PaymentMethod preset = findPaymentMethod(selMethod);
				paySel.setText(getString(PaymentConfig.getStringId("pay_enable",
						PaymentActivity.this))
						+ (preset != null ? preset.getText() : ""));
				payTip.setText(PaymentConfig.getStringId("pay_op_tip2", PaymentActivity.this));
				updateRate();
				payList.setVisibility(View.GONE);
			} else {
				// Direct mode hides the label and grid and skips updateRate, so selMethod stays 0
				// and the button just reads pay_direct.
				payTip.setText(PaymentConfig.getStringId("pay_op_tip2", PaymentActivity.this));
				payBtn.setText(getString(PaymentConfig.getStringId("pay_direct",
						PaymentActivity.this)));
				paySel.setVisibility(View.GONE);
				payList.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Guards run in order: a disabled button means a payment is already running, then network,
	 * then an unchosen method; each failed guard returns with at most a toast and starts nothing.
	 */
	protected void startPay() {
		if (!payBtn.isEnabled()) {
			return;
		}
		if (!NetworkTaskManager.isNetworkAvailable(this)) {
			ControllerKeyUtil.showToast(this,
					getString(PaymentConfig.getStringId(
							"pay_network_failed", PaymentActivity.this)));
			return;
		}
		if (selMethod == 1024) {
			ControllerKeyUtil.showToast(this, getString(PaymentConfig.getStringId(
					"pay_select2", PaymentActivity.this)));
			return;
		}
		payBtn.getText().toString();
		payBtn.setText(getString(PaymentConfig.getStringId("pay_ing",
				PaymentActivity.this)));
		// The hook runs before the button and grid are locked; a state callback unlocks them again
		// when the service reports this order.
		onPaying();
		payBtn.setEnabled(false);
		payBtn.setBackgroundResource(PaymentConfig.getDrawableId(
				"down_btn", this));
		payList.setEnabled(false);
		// The third argument is 0 here and -1 in onDestroy.
		mPaymentService.startPayment(mOrder.getOrderId(), selMethod, 0);
	}

	/**
	 * Empty hook for subclasses, called as a payment starts.
	 */
	protected void onPaying() {

	}
	
	/**
	 * Empty hook for subclasses, called by onPaymentStateUpdate for this order before the UI is
	 * unlocked.
	 */
	protected void onPayResult() {

	}

	@Override
	public void onClick(View view) {
		// Controller B and X buttons also come through here.
		if (view == payBtn && payBtn.isEnabled()) {
			startPay();
		}
	}

	/**
	 * The first controller key only switches the adapter into controller mode and highlights row
	 * 0, returning true so the caller does not also move; later keys get false and move normally.
	 */
	protected boolean checkControllerMode() {
		boolean changeMode = false;
		if (mAdapter != null && !mAdapter.isControllerMode()) {
			mAdapter.enterControllerMode();
			payList.setSelection(0);
			changeMode = true;
		}

		return changeMode;
	}

	@Override
	public void onControllerKeyDown(int deviceId, int keyCode,
			ControllerKeyEvent event) {
		// pos is read before checkControllerMode runs, so the key that switches modes does not
		// move the highlight.
		super.onControllerKeyDown(deviceId, keyCode, event);
		if (ControllerKeyUtil.isKeyIgnored(keyCode)) {
			return;
		}

		int pos = mAdapter.getSelectedPosition();
		int count = mAdapter.getCount();
		// the grid's columns (a list has one)
		int columns = payList instanceof GridView ? ((GridView) payList).getNumColumns() : 1;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_X:
			// 确定支付
			onClick(payBtn);
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// up; 先切换为手柄控制模式
			if (!checkControllerMode()) {
				// Up stays put in the first row and otherwise moves one row back: with 3 columns,
				// 4 goes to 1 and 1 stays at 1.
				if (pos < columns && pos >= 0) {
					setCurrSelected(pos);
					payList.setSelection(pos);
				} else {
					setCurrSelected(pos - columns);
					payList.setSelection(pos - columns);
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// down
			if (checkControllerMode())
				return;

			// Down stays put for the last columns positions and otherwise moves one row on: with 5
			// items and 3 columns, 0 goes to 3, 1 to 4, and 2 to 4 stay.
			if (pos <= count - 1 && pos >= count - columns) {
				setCurrSelected(pos);
				payList.setSelection(pos);
			} else {
				setCurrSelected(pos + columns);
				payList.setSelection(pos + columns);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// left; 先切换为手柄控制模式
			if (!checkControllerMode()) {
				// Left and right step one position across row ends and stop at the first and last
				// item.
				if (pos == 0) {
					setCurrSelected(pos);
					payList.setSelection(pos);
				} else {
					setCurrSelected(pos - 1);
					payList.setSelection(pos - 1);
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// right
			if (checkControllerMode())
				return;
			if (pos == count - 1) {
				setCurrSelected(pos);
				payList.setSelection(pos);
			} else {
				setCurrSelected(pos + 1);
				payList.setSelection(pos + 1);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Back reports the order to the service with code 101 and the order's own method before
	 * leaving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mPaymentService != null && mPaymentService.isServiceEnable()) {
				if (mOrder != null) {
					mPaymentService.startPaymentWithParams(
							mOrder.getOrderId(),
							101,
							mOrder.getPayMethod(), null);
				}
			}
			// A null event comes from the controller Select key; the activity then finishes itself
			// and returns false instead of passing the null event to the superclass.
			if (event == null) {
				PaymentActivity.this.finish();
				return false;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The cell view's tag is cast to PaymentMethod, so each cell must be tagged with its item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mAdapter.setSelectedPosition(position);
		mAdapter.notifyDataSetInvalidated();
		PaymentMethod method = (PaymentMethod) view.getTag();
		selMethod = method.getMethod();
		updateRate();
	}

	/**
	 * The value from getPrice is a divisor, not a price. A negative value marks the method as
	 * unusable: the button says so, selMethod becomes 1024 so startPay refuses it, and the
	 * selection is left as is.
	 */
	protected void updateRate() {
		double price = mPaymentService.getPrice(mOrder.getOrderId(), selMethod);
		if (price < 0) {
			payBtn.setText(getString(PaymentConfig.getStringId("pay_canot",
					PaymentActivity.this)));
			selMethod = 1024;
		} else {
			// Method 0 gets no price text but still reaches updateSelection.
			if (selMethod != 0) {
				int ccr = 1;
				if (selMethod == 9) {
					// PayPal shows order price divided by the value, to at most two decimals: 60 /
					// 6.5 = 9.230769 shows as "9.23".
					float dollar = (float)(mOrder.getPaymentPrice()/price);
					String doller = new DecimalFormat("#.##").format(dollar);
					payBtn
							.setText(getString(PaymentConfig
									.getStringId(
											"pay_pre",
											PaymentActivity.this))
									+ getString(PaymentConfig
											.getStringId(
													"pay_doller",
													PaymentActivity.this), doller));
					payContent.setText(getString(PaymentConfig
							.getStringId("pay_content", this), mOrder
							.getProductName())
							+ " "
							+ getString(
									PaymentConfig.getStringId("pay_doller",
											PaymentActivity.this), doller));
				} else {
					// Other methods round up to a whole amount of at least 1: 10 / 3 = 3.33 shows
					// as 4, and an order price of 0 shows as 1.
					ccr = (int) (Math.ceil(mOrder.getPaymentPrice() / price));
					if (ccr <= 0)
						ccr = 1;
					payBtn
							.setText(getString(PaymentConfig
									.getStringId(
											"pay_pre",
											PaymentActivity.this))
									+ getString(
											PaymentConfig
													.getStringId(
															"pay_rmb",
															PaymentActivity.this),
											ccr + ""));
					payContent.setText(getString(PaymentConfig
							.getStringId("pay_content", this), mOrder
							.getProductName())
							+ " "
							+ getString(
									PaymentConfig.getStringId("pay_rmb",
											PaymentActivity.this), ccr));
				}
			}

			updateSelection();
		}
	}

	/**
	 * 设置当前支付方式对应item的选中状态和提示文字。
	 */
	private void updateSelection() {
		// Falls back to index 0 when selMethod is not in the list, for example 0, so the first
		// item is then highlighted and named.
		int s = 0;
		for(int i=0; i<methodList.size(); i++) {
			if(methodList.get(i).getMethod() == selMethod) {
				s = i;
				break;
			}
		}
		mAdapter.setSelectedPosition(s);
		PaymentMethod method = (PaymentMethod) mAdapter.getItem(s);
		paySel.setText(getString(PaymentConfig.getStringId("pay_select",
				PaymentActivity.this), method.getText()));
	}

	/**
	 * Started once the payment service is ready and stopped in onDestroy; the configuration comes
	 * from PayPalConfig.
	 */
	protected void startPaypalService() {
		Intent intent = new Intent(this, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PayPalConfig.configuration);
		startService(intent);
	}

	protected void startPaypalPayment(String subject, String price, String orderId) {

		if(!BrisatoSettings.isGoogle && BrisatoSettings.isOversea){
		}
		
		// The price string must parse as a BigDecimal, for example "9.23"; the payment is always
		// in USD with the sale intent.
		PayPalPayment thingToBuy = new PayPalPayment(
				new BigDecimal(price),
				"USD",
				subject, "sale");

		Intent intent = new Intent(this, com.paypal.android.sdk.payments.PaymentActivity.class);
		intent.putExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT, thingToBuy);
		// Request code 1 is what onActivityResult matches for PayPal.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3: UnionPay
		if (selMethod == 3) {
			if (data != null) {
				/**
				 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
				 */
				String str = data.getExtras().getString("pay_result");
				if (str.equalsIgnoreCase("success")) {
					mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
							100,
							selMethod, null);
				} else if (str.equalsIgnoreCase("fail")) {
					mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
							101,
							selMethod, null);
				} else if (str.equalsIgnoreCase("cancel")) {
					mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
							104,
							selMethod, null);
				}
			}
		} else if (selMethod == 9
				&& requestCode == 1) {
			
			// Every PayPal report carries the price saved by onPaymentActivityRes.
			Map<String, String> params = new HashMap<String, String> ();

			if (resultCode == Activity.RESULT_OK) {
				if(data != null) {
					try {
						PaymentConfirmation confirm = data.getParcelableExtra(
								com.paypal.android.sdk.payments.PaymentActivity.EXTRA_RESULT_CONFIRMATION);
						if (confirm != null) {
							LogUtil.error("paymentExample", confirm.toJSONObject().toString(4));
							// The payment id is read from the confirmation JSON at response.id and
							// reported with code 100 along with the price and the whole JSON; an
							// OK result with no intent or no confirmation reports nothing.
							String payId = confirm.toJSONObject()
									.getJSONObject("response").getString("id");
							LogUtil.error("PaymentActivity", "payId " + payId);
							params.put("payId", payId);
							params.put("price", currentPrice);
							params.put("paypal", confirm.toJSONObject().toString());
							mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
									100,
									selMethod, params);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// a confirmation without its payment id fails the order
						params.put("price", currentPrice);
						mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
								101,
								selMethod, params);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancellation is reported with code 104.
				LogUtil.info("paymentExample", "The user canceled.");
				params.put("price", currentPrice);
				mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
						104,
						selMethod, params);
			} else if (resultCode == 2) {
				// Result code 2 is reported as a failure with 101.
				params.put("price", currentPrice);
				mPaymentService.startPaymentWithParams(mOrder.getOrderId(),
						101,
						selMethod, params);
				LogUtil.info("paymentExample",
						"An invalid payment was submitted. Please see the docs.");
			}
			// Cleared in every PayPal branch so a later result cannot reuse the old price.
			currentPrice = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, which only happens later
		// in initView; the dim flag makes this window look like a dialog over the one behind.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		mOrder = getIntent().getParcelableExtra("order");
		Intent intent = getIntent();
		methods = intent.getIntArrayExtra("methods");

		// Without an order it finishes before getting the service, leaving mPaymentService null,
		// which onDestroy relies on.
		if (mOrder == null) {
			ControllerKeyUtil.showToast(
					this,
					getString(PaymentConfig.getStringId("pay_invalid_order",
							PaymentActivity.this)));
			finish();
			return;
		}
		mPaymentService = (PaymentServiceApi) BrisatoPayment
				.getPaymentService();

		// The views are built only when the service reports success; on failure a confirm dialog
		// is shown and the screen stays empty.
		mPaymentService.registerService("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDdjUlAswqJzSZuIIXs1W5SWi9RDZMtJJiyOaybTuaONGX2duwx5xU1ImIuRkZmErKwMrSjSST4RYqHYP7LlMWJGzOmMqRaEgrLY1nFsJxa7N/6LAhiX/zsnITJMl1cK46N9+3aBg+MOiX3ifvqH54HTkBW6rFlp2uEI4yb602ARwIDAQAB",
				this, new BrisatoPaymentService.OnPaymentSeviceListener() {

					@Override
					public void onPaymentServiceReady(boolean success) {
						if(success){
							initView();
							startPaypalService();
						}
						else
							ControllerKeyUtil.showConfirm(
									PaymentActivity.this,
									getString(PaymentConfig.getStringId(
											"pay_invalid_service",
											PaymentActivity.this)), true);
					}
				});

		// The callback is set right after registering, before readiness is known.
		mPaymentService.setPaymentCallback(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before anything else in teardown so any late state callback for this order returns
		// early.
		isClose = true;
		// the service is only set up when a valid order was passed in
		if (mPaymentService != null) {
			mPaymentService.startPayment(mOrder.getOrderId(),
					mOrder.getPayMethod(), -1);
			mPaymentService.unregisterService();
		}
		// Undoes the window flags set in onCreate, resets the controller key state and stops the
		// PayPal service started once the service was ready.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		ControllerKeyUtil.resetKeyState();
		
		stopService(new Intent(this, PayPalService.class));
		currentPrice = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPaymentService != null) {
			// The service is disabled while the activity is paused and enabled again in onResume.
			mPaymentService.setEnable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mControllerInternalService is inherited; the system cursor is turned off whenever that
		// service is enabled.
		if (mControllerInternalService != null) {
			if (mControllerInternalService.isServiceEnable())
				mControllerInternalService
						.setSysCursorMode(false);
		}
		if (mPaymentService != null) {
			mPaymentService.setEnable(true);
		}
	}

	public void onChargePaymentStateUpdate(String payOrderId, int responeCode) {
	}

	public void onPaymentStateUpdate(String payOrderId, int responeCode) {
		if (mOrder != null) {
			String orderId = mOrder.getOrderId();
			// A "TEST" order id loses five characters, the prefix plus one separator, before
			// comparing: "TEST_ab12" is compared as "ab12".
			if (orderId.startsWith("TEST")) {
				orderId = orderId.substring(5);
			}
			if (orderId.equals(payOrderId)) {
				
				if (isClose) {
					return;
				}

				// The hook and unlocking run only for this order and only while the activity is
				// open.
				onPayResult();
				payBtn.setEnabled(true);
				payBtn.setBackgroundResource(PaymentConfig.getDrawableId(
						"button_press", this));
				payList.setEnabled(true);

				if (responeCode == 100) {
					ControllerKeyUtil.showToast(
							this,
							getString(PaymentConfig.getStringId("pay_succ",
									PaymentActivity.this)));
					finish();
				} else {
					// With several allowed methods a failure resets to choosing mode: the order's
					// method becomes 1024, a fresh adapter clears the highlight, and selMethod is
					// 1024, so the user must pick again; with one method it closes.
					if (methods != null && methods.length > 1) {
						ControllerKeyUtil.showToast(this, getString(PaymentConfig.getStringId(
								"pay_failed2", PaymentActivity.this)));
						mOrder.setPayMethod(1024);
						mAdapter = new ChargeItemAdapter(this, methodList);
						payList.setAdapter(mAdapter);
						payBtn.setText(getString(PaymentConfig.getStringId(
								"pay_select2", PaymentActivity.this)));
						payTip.setText(PaymentConfig.getStringId("pay_op_tip", PaymentActivity.this));
						paySel.setVisibility(View.VISIBLE);
						paySel.setText(PaymentConfig
								.getStringId("pay_select", PaymentActivity.this));
						mAdapter.setSelectedPosition(-1);
						mAdapter.notifyDataSetInvalidated();
						selMethod = 1024;
					} else {
						ControllerKeyUtil.showToast(this, getString(PaymentConfig.getStringId(
								"pay_failed", PaymentActivity.this)));
						finish();
					}
				}
			}
		}
	}

	@Override
	public void onAccountUpdate(BrisatoAccount account) {

	}

	@Override
	public void onRegRes(BrisatoAccount account, int code) {

	}

	@Override
	public void onLoginRes(BrisatoAccount account, int code) {

	}

	@Override
	public void onVerifyEmailRes(int code) {

	}

	@Override
	public void onAccountAuthRes(int code, BrisatoAccount account) {

	}

	@Override
	public void onPaymentStateUpdateNew(PaymentOrder order, int responeCode) {

		// Matches the order id the same way as onPaymentStateUpdate, but always finishes after the
		// toast, offers no retry, and does not call onPayResult.
		if (mOrder != null) {
			String orderId = mOrder.getOrderId();
			if (orderId.startsWith("TEST")) {
				orderId = orderId.substring(5);
			}
			if (orderId.equals(order.getOrderId())) {
				
				if (isClose) {
					return;
				}
				
				payBtn.setEnabled(true);
				payBtn.setBackgroundResource(PaymentConfig.getDrawableId(
						"button_press", this));
				payList.setEnabled(true);

				if (responeCode == 100) {
					ControllerKeyUtil.showToast(
							this,
							getString(PaymentConfig.getStringId("pay_succ",
									PaymentActivity.this)));
				} else {
					if (methods != null && methods.length > 1) {
						ControllerKeyUtil.showToast(this, getString(PaymentConfig.getStringId(
								"pay_failed2", PaymentActivity.this)));
					} else {
						ControllerKeyUtil.showToast(this, getString(PaymentConfig.getStringId(
								"pay_failed", PaymentActivity.this)));
					}
				}
				finish();
			}
		}
	
	}

	@Override
	public void onPaymentActivityRes(int payMethod, String price, Map params, final PaymentOrder order) {
		// 9: PayPal
		if (payMethod == 9) {
			startPaypalPayment(order.getProductName(), price, order.getOrderId());
			// Saved for onActivityResult, which adds it to the PayPal report.
			currentPrice = price;
		} else if(payMethod == 2 && params != null){
			// 2: 支付宝
			AlipayOrderBuilder alipayBuilder = new AlipayOrderBuilder();
			// The callback URL comes from the call_back_url entry of params.
			String orderInfo = alipayBuilder.buildOrderInfo(
					getString(PaymentConfig.getStringId("alipay_subject", this)),
					getString(PaymentConfig.getStringId("alipay_body", this)), price,
					order.getOrderId(), (String) params.get("call_back_url"));
			// The order info string is signed with RSA.
			String sign = Rsa.sign(orderInfo, "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgYKBeOMSOfj8TvJXvmSqL4RGuUmug3FGSu5u/vFcMZEpUwBdjva6ObLu93aPX+UaxHakJkIFZbEOer/laYhJV/d1j6l+6F4V0K5m1hIUnP6fEOt0gyuSPdzIoO9VXxIVSDMtniOanZJE2PP8CzbtAWYsfIZS0cE/ojPZ6/pe1TaIYpZsK41MlQGCFDZkDXYjok1atxX6bt1uOIcWCKxw/1T2qNbqVzRsFez7Ft7Jr9+csY9A7mEu3c1FtBaFRj9e5PH+3EZww5SAi2/Ya7sqcg6wlmUSJeFXdAlWKVsiL7KcbRX68M3iZrD9ufYpQj0+syFMVyjDu4zHEXMLoUFpsfqva2jikyQQNbSVEOR+KKITQZxZ+k9yGGuK/K7R3KcgVIY2lkJ2NOBp66WCIYlPjx7rsDqgQ11jEmggYsf3lt+zClpGw6d+V2pXNclRIx5pduPLFZaCvIJpCS3YPrr1QK2lfotz8y5XxAJGVDwReqWnwNz6K0whqTX8pHpPhpGQb8TtYFAW5q+n1Kdv9z5SLZ7dctMIgGK7In5xYPQozPs64skb8600ix1DW2Cll8r8uFWPwcztWNJvkyPhc7XvfADWG6dNCIouIWMFuDVuZP6xfUugJRO3RDFRJEVWpX/RZ4asxjwaU4TOE+SAtdKhn6z2Btl7fF/G1wGPuOfctcTG8LM6CI8dT/nhgHqP9v6JPvRxgSz9M6Vwc1UMKPc7PSVvRJg+FJD9W8//GRCXpZKagXjuRp9t7wemtbC5j+RX866iq6sIsh4VWU8Xb7k3S0vRRdBAHtq6T0fet3=");
			try {
				// UTF-8 is always supported, so the empty catch is not reached in practice.
				sign = URLEncoder.encode(sign, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			// The signature and its type are appended as quoted key-value pairs:
			// &sign="..."&sign_type="RSA".
			orderInfo += "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";
			new PayTask(this, new PayTask.OnPayListener() {
				
				@Override
				public void onPaySuccess(Context context, String resultStatus,
						String memo, String result) {
					mPaymentService.startPaymentWithParams(order.getOrderId(),
							100,
							2, null);
				}
				
				@Override
				public void onPayFailed(Context context, String resultStatus, String memo,
						String result) {
					// resultStatus "6001" is reported with 104, the same code a UnionPay cancel
					// gets; every other failure is reported with 101.
					int action = 101;
					if("6001".equals(resultStatus))
						action = 104;
					mPaymentService.startPaymentWithParams(order.getOrderId(),
							action, 2, null);
				}
			}).pay(orderInfo);
			LogUtil.error("PaymentActivity", orderInfo);
		}
	}
}
