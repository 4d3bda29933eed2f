/*
 * Parcelable holder for three strings (a package name, a signature and a key) so they can be
 * written into and restored from a Parcel; it does no checking of its own.
 */
package com.brisato.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 简单的客户信息
 * 
 */
public class PaymentClient implements Parcelable {

	private String packageName;
	private String signature;
	private String key;

	public PaymentClient() {

	}

	/**
	 * Reads the three strings in the order writeToParcel writes them; the two must stay in step or
	 * values land in the wrong fields.
	 */
	public PaymentClient(Parcel source) {
		this.packageName = source.readString();
		this.signature = source.readString();
		this.key = source.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public String getKey() {
		return key;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSignature() {
		return signature;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	@Override
	public String toString() {
		return "PaymentClient [packageName=" + packageName + ", signature="
				+ signature + ", key=" + key + "]";
	}

	/**
	 * The order here (packageName, signature, key) must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(signature);
		dest.writeString(key);
	}

	public static final Creator<PaymentClient> CREATOR = new Creator<PaymentClient>() {
		public PaymentClient createFromParcel(Parcel source) {
			return new PaymentClient(source);
		}
		public PaymentClient[] newArray(int size) {
			return new PaymentClient[size];
		}
	};

}
