/*
 * Describes one payment transaction: product, prices, count, payment method, result code and
 * developer key-value data. It also holds the integer codes for payment results and payment flow
 * states. Identity rests on orderId alone through equals and hashCode, while isConsistant compares
 * product, order and price to decide whether two records describe the same purchase. writeToParcel
 * and the Parcel constructor transfer a fixed subset of fields in one order, and the static
 * helpers map result codes to text and to a flow state.
 */
package com.brisato.payment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付请求的必要信息，一个PaymentOrder对应一次交易记录
 * 
 */
public class PaymentOrder implements Parcelable {

	public final static int CODE = 0;
	public final static int CRASH = 1;

	/**
	 * 支付结果 未知
	 */
	public final static int PAYMENT_RES_UNKNOWN = -1;
	/**
	 * 检查过程失败
	 */
	public final static int PAYMENT_RES_CHECK_FAILED = -255;
	/**
	 * 这个订单支付成功
	 */
	public final static int PAYMENT_RES_SUCC = 100;
	/**
	 * 这个订单支付失败
	 */
	public final static int PAYMENT_RES_FAILED = 101;
	/**
	 * 余额不足
	 */
	public final static int PAYMENT_RES_BALANCE_NOENOUGH = 102;
	/**
	 * 是无效的用户
	 */
	public final static int PAYMENT_RES_NO_SUCH_USER = 103;
	/**
	 * 用户取消
	 */
	public final static int PAYMENT_RES_CANCEL = 104;
	/**
	 * 网络失败
	 */
	public final static int PAYMENT_RES_NETWORK_FAILED = 105;
	/**
	 * 重复发送了
	 */
	public final static int PAYMENT_RES_REPEAT = 107;
	/**
	 * 订单信息不一致
	 */
	public final static int PAYMENT_RES_NO_CONSISTANT = 108;
	/**
	 * 超过限制金额
	 */
	public final static int PAYMENT_RES_BEYOND_LIMIT = 109;
	/**
	 * 无效的参数
	 */
	public final static int PAYMENT_RES_INVALID_PARA = 110;
	/**
	 * 无效的服务
	 */
	public final static int PAYMENT_RES_INVALID_SERVICE = 111;
	/**
	 * 无效的客户
	 */
	public final static int PAYMENT_RES_INVALID_CLIENT = 112;
	/**
	 * 不支持的支付方式
	 */
	public final static int PAYMENT_RES_NOSUPPORT_METHOD = 113;
	/**
	 * 调用支付方失败
	 */
	public final static int PAYMENT_RES_APPLY_PAYMENT_FAILED = 114;
	/**
	 * 操作超时
	 */
	public final static int PAYMENT_RES_OPERATE_TIMEOUT = 115;
	/**
	 * 客户端需要更新
	 */
	public final static int PAYMENT_RES_CLIENT_UPDATE = 116;
	/**
	 * 正在检查
	 */
	public final static int PAYMENT_RES_CHECKING = 117;

	// 支付流程的状态
	/**
	 * 未知信息
	 */
	public final static int PAYMENT_STATE_UNKNOWN = 5;
	/**
	 * 等待开始
	 */
	public final static int PAYMENT_STATE_WAIT = 1;

	/**
	 * 客户端支付成功
	 */
	public final static int PAYMENT_STATE_CLIENT_SUCC = 2;
	/**
	 * 客户端支付失败
	 */
	public final static int PAYMENT_STATE_CLIENT_FAILED = 3;
	/**
	 * 用户取消了付款
	 */
	public final static int PAYMENT_STATE_CLIENT_CANCEL = 4;
	/**
	 * 支付宝检查
	 */
	public final static int PAYMENT_STATE_ALIPAY_CHECK = 10;
	/**
	 * 检查订单支付通过
	 */
	public final static int PAYMENT_STATE_CHECK_PASS = 11;
	/**
	 * 支付成功
	 */
	public final static int PAYMENT_STATE_SUCCESS = 0;

	/**
	 * 支付请求的请求码
	 */
	public final static int RESQUEST_CODE = 13;
	/**
	 * 支付结果码
	 */
	public final static int RESULT_CODE = 2;

	/**
	 * 交易号
	 */
	protected String orderId;
	/**
	 * 产品ID
	 */
	protected String productId = "";
	/**
	 * 产品名称
	 */
	protected String productName = "";
	/**
	 * 需要支付的价格
	 */
	protected double paymentPrice = 0;
	/**
	 * 原价格
	 */
	protected double paymentOriginPrice = 0;
	/**
	 * 服务器返回的支付后该商品的价格
	 */
	protected double callbackPrice = 0;
	
	protected String productCode;

	/**
	 * 该订单的支付结果
	 */
	protected int payRes;

	/**
	 * 购买的个数 
	 */
	protected int count;
	
	/**
	 * 支付的方式
	 */
	protected int payMethod = 1024;

	/**
	 * 自定义配置信息
	 */
	protected Map<String, String> devPrivate = new HashMap<String, String>();

	/**
	 * 附加数据
	 */
	protected Bundle bundle;

	/**
	 * Keeps the field initialisers: empty product ID and name, zero prices, payMethod 1024 and an
	 * empty devPrivate map, with orderId starting null.
	 */
	public PaymentOrder() {

	}

	/**
	 * Reads nine fields in the order writeToParcel writes them. The count, productCode and bundle
	 * fields are not in the parcel and stay at their defaults. productId and productName come back
	 * null when the sender held null, replacing the empty-string initialisers.
	 */
	public PaymentOrder(Parcel source) {
		this.orderId = source.readString();
		this.productId = source.readString();
		this.productName = source.readString();
		this.paymentPrice = source.readDouble();
		this.paymentOriginPrice = source.readDouble();
		this.payMethod = source.readInt();
		this.payRes = source.readInt();
		this.callbackPrice = source.readDouble();
		// Rebuilds devPrivate from the map that writeMap wrote; the class loader argument is used
		// to load the classes of the stored values.
		this.devPrivate = source.readHashMap(HashMap.class.getClassLoader());
	}

	/**
	 * Turns a code into short English text. It accepts both PAYMENT_RES and PAYMENT_STATE codes,
	 * which can share one switch because no two of these values are equal. Codes without a case,
	 * such as PAYMENT_RES_OPERATE_TIMEOUT (115) or PAYMENT_STATE_CHECK_PASS, fall to the default
	 * text, which ends with the number itself.
	 */
	public static String descriptionRes(int payRes) {
		String retValue = "";
		switch (payRes) {
		case PAYMENT_RES_APPLY_PAYMENT_FAILED:
			retValue = "exe payment failed";
			break;
		case PAYMENT_RES_CANCEL:
			retValue = "user cancel";
			break;
		case PAYMENT_RES_CLIENT_UPDATE:
			retValue = "state-client-update";
			break;
		case PAYMENT_RES_INVALID_CLIENT:
			retValue = "invalid client";
			break;
		case PAYMENT_RES_NETWORK_FAILED:
			retValue = "network failed";
			break;

		case PAYMENT_STATE_CLIENT_CANCEL:
			retValue = "state-client-cancel";
			break;
		case PAYMENT_STATE_CLIENT_FAILED:
			retValue = "state-client-failed";
			break;
		case PAYMENT_STATE_CLIENT_SUCC:
			retValue = "state-client-succ";
			break;
		case PAYMENT_STATE_SUCCESS:
			retValue = "state-succ";
			break;
		case PAYMENT_STATE_UNKNOWN:
			retValue = "state-unknown";
			break;
		case PAYMENT_STATE_WAIT:
			retValue = "state-wait";
			break;

		case PAYMENT_RES_SUCC:
			retValue = "payment successful";
			break;
		case PAYMENT_RES_FAILED:
			retValue = "payment failed";
			break;
		case PAYMENT_RES_BALANCE_NOENOUGH:
			retValue = "inefficient balance";
			break;
		case PAYMENT_RES_BEYOND_LIMIT:
			retValue = "beyond limit";
			break;
		case PAYMENT_RES_INVALID_PARA:
			retValue = "invalid parameters";
			break;
		case PAYMENT_RES_INVALID_SERVICE:
			retValue = "invalid service";
			break;
		case PAYMENT_RES_NO_CONSISTANT:
			retValue = "no consistant";
			break;
		case PAYMENT_RES_NO_SUCH_USER:
			retValue = "not valid account";
			break;
		case PAYMENT_RES_REPEAT:
			retValue = "order repeat";
			break;
		case PAYMENT_RES_NOSUPPORT_METHOD:
			retValue = "no support method";
			break;
		case PAYMENT_RES_UNKNOWN:
			retValue = "unknown payment state";
			break;

		default:
			retValue = "cannot decribe for state: " + payRes;
			break;
		}
		return retValue;
	}

	/**
	 * 获取订单当前所属服务的状态来源
	 * 
	 * @param payRes
	 *            支付结果
	 * @return 服务状态来源
	 */
	public static int getServiceState(int payRes) {
		// Defaults to client failure, so every code other than success and cancel maps to
		// PAYMENT_STATE_CLIENT_FAILED. For example, 102 gives 3, 100 gives 2 and 104 gives 4.
		int serviceState = PAYMENT_STATE_CLIENT_FAILED;
		if (payRes == PAYMENT_RES_SUCC) {
			// 支付服务成功
			serviceState = PAYMENT_STATE_CLIENT_SUCC;
		} else if (payRes == PAYMENT_RES_CANCEL) {
			// 用户取消订单
			serviceState = PAYMENT_STATE_CLIENT_CANCEL;
		}
		return serviceState;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Two orders are equal when their orderId values match, and two null IDs also count as equal.
	 * Prices, product and result are ignored, so an order updated with a new payRes still equals
	 * its earlier copy.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PaymentOrder other = (PaymentOrder) obj;
		if (orderId == null) {
			if (other.orderId != null)
				return false;
		} else if (!orderId.equals(other.orderId))
			return false;
		return true;
	}
	
	public Bundle getBundle() {
		return bundle;
	}

	public double getCallbackPrice() {
		return callbackPrice;
	}

	/**
	 * Returns the live map, so changes made through it alter this order and what writeToParcel
	 * sends.
	 */
	public Map<String, String> getDevPrivate() {
		return devPrivate;
	}

	public String getOrderId() {
		return orderId;
	}

	@Deprecated
	public int getPayMethod() {
		return payMethod;
	}

	public int getPayRes() {
		return payRes;
	}

	public double getPaymentOriginPrice() {
		return paymentOriginPrice;
	}

	public double getPaymentPrice() {
		return paymentPrice;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	/**
	 * Hashes orderId alone to agree with equals: a null ID gives 31, otherwise the result is 31
	 * plus the string's hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
		return result;
	}

	/**
	 * 判断product是否一致
	 * 
	 * @param product
	 * @return
	 */
	public boolean isConsistant(PaymentOrder product) {
		// True only when the other order is non-null, this order has a non-empty productId and
		// orderId and a price of zero or more, and productId, orderId and price all match. Prices
		// match when they differ by less than 0.0001, so 9.99 against 9.99005 passes and 9.99
		// against 9.991 fails.
		return product != null && !TextUtils.isEmpty(productId)
				&& !TextUtils.isEmpty(orderId) && !(paymentPrice < 0)
				&& productId.equals(product.getProductId())
				&& orderId.equals(product.getOrderId())
				&& Math.abs(paymentPrice - product.getPaymentPrice()) < 0.0001;
	}

	/**
	 * 存储信息到自定义字段中
	 * 
	 * @param key
	 * @param value
	 */
	public void putDevPrivate(String key, String value) {
		// Recreates the map when setDevPrivate has set it to null, so adding a key never fails on
		// a missing map; a duplicate key overwrites the earlier value.
		if (devPrivate == null) {
			devPrivate = new HashMap<String, String>();
		}
		devPrivate.put(key, value);
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public void setCallbackPrice(double callbackPrice) {
		this.callbackPrice = callbackPrice;
	}

	/**
	 * Stores the caller's map itself, including null, and later putDevPrivate calls write into
	 * that same map.
	 */
	public void setDevPrivate(Map<String, String> devPrivate) {
		this.devPrivate = devPrivate;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	@Deprecated
	public void setPayMethod(int payMethod) {
		this.payMethod = payMethod;
	}

	public void setPayRes(int payRes) {
		this.payRes = payRes;
	}

	public void setPaymentOriginPrice(double paymentOriginPrice) {
		this.paymentOriginPrice = paymentOriginPrice;
	}

	public void setPaymentPrice(double paymentPrice) {
		this.paymentPrice = paymentPrice;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	@Override
	public String toString() {
		return "PaymentOrder [orderId=" + orderId + ", productId=" + productId
				+ ", productName=" + productName + ", paymentPrice="
				+ paymentPrice + ", paymentOriginPrice=" + paymentOriginPrice
				+ ", callbackPrice=" + callbackPrice + ", payMethod="
				+ payMethod + ", payRes=" + payRes + "]";
	}

	/**
	 * Writes the same nine values in the order the Parcel constructor reads them; count,
	 * productCode and bundle are left out.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(orderId);
		dest.writeString(productId);
		dest.writeString(productName);
		dest.writeDouble(paymentPrice);
		dest.writeDouble(paymentOriginPrice);
		dest.writeInt(payMethod);
		dest.writeInt(payRes);
		dest.writeDouble(callbackPrice);
		dest.writeMap(devPrivate);
	}

	/**
	 * Android uses this to rebuild orders from a Parcel through the Parcel constructor.
	 */
	public static final Creator<PaymentOrder> CREATOR = new Creator<PaymentOrder>() {
		public PaymentOrder createFromParcel(Parcel source) {
			return new PaymentOrder(source);
		}

		public PaymentOrder[] newArray(int size) {
			return new PaymentOrder[size];
		}
	};

}
