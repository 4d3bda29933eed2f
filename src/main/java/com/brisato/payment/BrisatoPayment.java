/*
 * Static entry point of the SDK that hands out the payment service and holds the SDK version, the
 * service and screen action names, and the pay mode codes.
 */
package com.brisato.payment;

/**
 * SDK接口类
 * 
 */
public class BrisatoPayment {
	
	/**
	 * 获取版本号
	 * 
	 * @return SDK的版本号
	 */
	public static int getVersion() {
		return VERSION;
	}

	/**
	 * 获取支付SDK的接口对象
	 * 
	 * @return 支付SDK的接口
	 */
	public static BrisatoPaymentService getPaymentService() {
		// Constructs a new service object on every call, so two calls never return the same
		// instance.
		return new BrisatoPaymentServiceImpl();
	}
	

	/**
	 * Service 名称
	 */
	public static final String SERVICE_NAME = "com.brisato.payment.service";
	/**
	 * 登录界面
	 */
	public static final String UI_LOGIN = "com.brisato.login";
	/**
	 * 注册界面
	 */
	public static final String UI_REGISTER = "com.brisato.register";
	/**
	 * 默认支付方式
	 */
	public static final int BRISATO_PAY_MODE = 0;
	/**
	 * 小米渠道的支付
	 */
	public static final int MI_TV_PAY_MODE = 1;
	/**
	 * 移动MM的支付
	 */
	public static final int CMCC_PAY_MODE = 2;
	/**
	 * 联通的支付
	 */
	public static final int UNICON_PAY_MODE = 3;
	/**
	 * 电信的支付
	 */
	public static final int TELECOM_PAY_MODE = 4;
	
	/**
	 * SDK版本号
	 */
	public static final int VERSION = 210;

}
