package com.brisato.payment;

import android.content.Context;
import android.content.Intent;

/**
 * 您可以使用SDK进行支付前的账户登录注销，或注册，SDK将为您负责与服务的通信，把对应的登录、注册结果回调给您。
 * 
 */
public interface BrisatoPaymentService {

	/**
	 * 开始支付流程
	 * 
	 * @param products
	 *            购买的商品信息
	 * @param listener
	 *            处理支付回调结果
	 * @return 请求结果
	 */
	public int startPaymentProcess(PaymentOrder products,
			OnPaymentResultListener listener);

	/**
	 * Same parameters and int return as startPaymentProcess.
	 */
	public int startPaymentProcess3D(PaymentOrder products,
			OnPaymentResultListener listener);

	/**
	 * 设置是否启用手柄
	 * 
	 * @param enable
	 *            是否启用
	 */
	public void setControllerEnable(boolean enable);

	/**
	 * 获取当前账号信息
	 * 
	 * @return 账号信息
	 */
	public BrisatoAccount getCurrentAccount();

	public boolean isCurrentAccountLogin();

	/**
	 * 检查客户端是否需要安装
	 */
	public boolean checkBrisatoInstall(Context context, boolean mustInstall);

	/**
	 * 注册支付service listener
	 */
	public boolean registerService(Context context,
			OnPaymentSeviceListener listener);

	/**
	 * 注册支付service listener
	 */
	public boolean registerService(String key, Context context,
			OnPaymentSeviceListener listener);

	/**
	 * Forms without a listener; one can be supplied later through setPaymentServiceListener.
	 */
	public boolean registerService(Context context);

	public boolean registerService(String key, Context context);

	public void unregisterService();

	public void setPaymentServiceListener(OnPaymentSeviceListener listener);

	public boolean isServiceEnable();

	/**
	 * 该方法已废除
	 */
	@Deprecated
	public void startRegister(OnRegisterProcessListener listener);

	/**
	 * 该方法已废除
	 */
	@Deprecated
	public void startRegister(OnRegisterProcessListener listener, int requestCode);

	/**
	 * 开始登录，可以在参数设计登录前是否注销、是否展示登录界面
	 * 
	 * @param listener
	 *            监听登录的返回
	 * @param logoutBefore
	 *            登录前是否注销
	 * @param showUI
	 *            是否显示登录界面
	 */
	public void startLogin(OnLoginProcessListener listener,
			boolean logoutBefore, int showUI);

	/**
	 * Shorter forms of the three-argument startLogin, which also takes logoutBefore and the int
	 * showUI.
	 */
	public void startLogin(OnLoginProcessListener listener,
			boolean logoutBefore);

	public void startLogin(OnLoginProcessListener listener);

	/**
	 * Logout results arrive through onLogoutRes of the same listener type used for login.
	 */
	public void logout(OnLoginProcessListener listener);

	public void swtichAccount(OnLoginProcessListener listener);

	/**
	 * 用户支付完成后用于查看玩家的支付是否成功，调用该方法时，您应该确保之前已经请求过
	 * BrisatoPaymentService#startPaymentProcess来生成订单记录
	 * 
	 * @param order
	 *            订单交易号
	 * @param listener
	 *            监听返回的结果
	 */
	public void checkPaymentState(String order, OnPaymentResultListener listener);

	/**
	 * 处理第三方支付的回调结果
	 * 
	 * @param intent
	 * @param order
	 * @see startActivityForResult in android Activity
	 */
	public void handleOtherPayResult(Intent intent, PaymentOrder order);

	/**
	 * Results arrive through OnOrderListListener.onReceiveOrderList as a list of PaymentOrder.
	 */
	public void requestOrderList(OnOrderListListener listener);

	public String getUserToken();

	public boolean isDialogShowing();

	/**
	 * 设置service是否生效， 若您不想自己的游戏与service进行交互，可以将该
	 * 接口禁止，例如您使用了第三方支付方式，可以使用此方法将该接口屏蔽
	 * 
	 * @param enable
	 */
	public void setEnable(boolean enable);

	public void loadLibrary();
	
	/**
	 * 是否使用VR模式打开账户登陆界面
	 * @param vrMode   True为VR模式/False为普通模式
	 */
	public void setVRMode(boolean vrMode);

	/**
	 * 指定VR模式下支付界面的位置
	 * @param midspan  界面位置
	 */
	public void setPayVRMidSpan(float midspan);

	

	/**
	 * Readiness callback, given through registerService or setPaymentServiceListener.
	 */
	public static interface OnPaymentSeviceListener {
		void onPaymentServiceReady(boolean state);
	}


	/**
	 * Request codes 0 for login and 1 for register; PaymentOrder.RESQUEST_CODE uses 13, so all
	 * three stay distinct.
	 */
	public static final int REQUEST_LOGIN = 0x00;
	public static final int REQUEST_REGISTER = 0x01;

}
