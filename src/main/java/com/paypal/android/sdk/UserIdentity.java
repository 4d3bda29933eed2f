/*
 * Holds a login identity: either an email or a Phone, with a type that says which one is meant.
 * PayPalService.login sets exactly one of them together with the matching type.
 */
package com.paypal.android.sdk;

/** The email or phone that a PayPal user logs in with. */
public final class UserIdentity {

	private String email;
	private Phone phone;
	private UserIdentityType type;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(Phone phone) {
		this.phone = phone;
	}

	public void setType(UserIdentityType type) {
		this.type = type;
	}

	public UserIdentityType getType() {
		return type;
	}

	public boolean isEmail() {
		// A null type also gives false, and PayPalService.loginWithUserIdentity then reads the
		// phone.
		return type == UserIdentityType.EMAIL;
	}

	public String getEmail() {
		return email;
	}

	public Phone getPhone() {
		return phone;
	}
}
