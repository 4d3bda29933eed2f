/*
 * Mutable holder for an IMEI, a key string, a long time value and an integer start tag; the
 * accessors only read and write fields, and nothing here checks or derives a value.
 */
package com.brisato.payment.nodriver.model;

public final class KeyInfo {

	private String imei;
	
	private long time;
	
	private String key;
	
	private int startTag;

	public final int getStartTag() {
		return startTag;
	}

	public final String getImei() {
		return imei;
	}

	public final String getKey() {
		return key;
	}

	public final long getTime() {
		return time;
	}

	
	
	public final void setStartTag(int startTag) {
		this.startTag = startTag;
	}

	public final void setImei(String imei) {
		this.imei = imei;
	}

	public final void setKey(String key) {
		this.key = key;
	}


	public final void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * Every field is printed, including the key, wherever this object is logged or concatenated.
	 */
	@Override
	public final String toString() {		
		return "KeyInfo [imei=" + imei + ", time=" + time + ", key=" + key + ", startTag="+ startTag +"]";
	}
}
