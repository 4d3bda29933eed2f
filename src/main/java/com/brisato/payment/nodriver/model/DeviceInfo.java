/*
 * Mutable holder that pairs a device ID string with an integer state, both read and written
 * through plain accessors.
 */
package com.brisato.payment.nodriver.model;

public final class DeviceInfo {

	private String deviceId;
	private int state;

	public final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}
}
