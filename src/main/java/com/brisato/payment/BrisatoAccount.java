/*
 * Holds one user's account data returned by login and registration, together with the integer
 * result codes for login, registration, email verification, logout, password and account updates.
 * The object travels in two independent forms. getBundle and the Bundle constructor map all
 * fourteen fields under string keys. writeToParcel and the Parcel constructor carry a smaller
 * subset in a fixed order. A field added to one form therefore does not appear in the other, and
 * the getters and setters do no validation.
 */
package com.brisato.payment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 用户信息类，用户登录、注册时的返回信息
 * 
 */
public class BrisatoAccount implements Parcelable, Serializable {

	/**
	 * 成功登录
	 */
	public final static int STATE_LOGIN_SUCC = 0;
	/**
	 * 登录失败，密码错误
	 */
	public final static int STATE_LOGIN_WRONG_PASS = 1;
	/**
	 * 登录失败，该用户不存在
	 */
	public final static int STATE_LOGIN_NO_USER = 2;
	/**
	 * 登录失败， 其它原因
	 */
	public final static int STATE_LOGIN_FAILED = 3;

	/**
	 * 注册成功
	 */
	public final static int STATE_REG_SUCC = 10;
	/**
	 * 注册失败，用户名已存在
	 */
	public final static int STATE_REG_ALREADY_USER = 11;
	/**
	 * 注册失败，其它原因
	 */
	public final static int STATE_REG_FAILED = 12;
	/**
	 * 注册失败，验证失败
	 */
	public final static int STATE_REG_VALIDATE_FAILED = 13;

	/**
	 * 验证邮箱验证码成功
	 */
	public final static int STATE_EMAIL_VALIDATE_SUCC = 20;
	/**
	 * 验证失败，验证码错误
	 */
	public final static int STATE_EMAIL_VALIDATE_WRONG_CODE = 21;
	/**
	 * 验证失败
	 */
	public final static int STATE_EMAIL_VALIDATE_FAILED = 22;
	/**
	 * 无效的验证账号
	 */
	public final static int STATE_EMAIL_VALIDATE_INVALID_ACCOUNT = 23;
	/**
	 * 邮箱已经被验证
	 */
	public final static int STATE_EMAIL_VALIDATE_ALREADY = 24;
	/**
	 * 其它原因
	 */
	public final static int STATE_EMAIL_VALIDATE_OTHERS = 25;

	/**
	 * 登出成功
	 */
	public final static int STATE_LOGOUT_SUCC = 30;
	/**
	 * 登出失败
	 */
	public final static int STATE_LOGOUT_FAILED = 31;
	/**
	 * 登出失败，已经登出
	 */
	public final static int STATE_LOGOUT_ALREADY = 32;
	
	/**
	 * Token 过期
	 */
	public final static int STATE_TOKEN_TIMEOUT = 1025;
	
	/**
	 * 更新密码成功
	 */
	public final static int STATE_UPDATE_PASS_SUCC = 41;
	/**
	 * 更新密码失败，其它原因
	 */
	public final static int STATE_UPDATE_PASS_FAILED = 42;
	/**
	 * 更新密码失败,非法更新
	 */
	public final static int STATE_UPDATE_PASS_INVALID = 43;
	
	/**
	 * 更新账户信息成功
	 */
	public final static int STATE_UPDATE_ACCOUNT_SUCC = 51;
	/**
	 * 更新账户信息失败
	 */
	public final static int STATE_UPDATE_ACCOUNT_FAILED = 52;
	/**
	 * 更新账户信息失败,非法账户
	 */
	public final static int STATE_UPDATE_ACCOUNT_INVALID = 53;

	/**
	 * 网络错误
	 */
	public final static int STATE_NETWORK_ERROR = -2;

	/**
	 * 参数无效
	 */
	public final static int STATE_INVALID_PARA = -1;

	/**
	 * 用户取消
	 */
	public final static int STATE_USER_CANCEL = 1024;
	
	/**
	 * These plain key names differ from the keys getBundle uses (for example user_name there
	 * against username here), so the two sets are not interchangeable.
	 */
	public static final String KEY_UID = "uid";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_PASSOWRD = "password";

	
	// 该账户的用户名
	private String username;
	// 该用户的ID
	private int userId;
	// 玩家账户的币数
	private double coins;
	// 该用户是否登录
	private boolean login;
	// 该用户是否通过邮箱验证
	private boolean emailState;
	// 该用户是否通过实名验证
	private boolean auth;
	// 该用户上次登录的时间
	private long loginTime;
	// 用户的验证邮箱
	private String email;
	// 登录的Token
	private String accessToken;
	// 积分
	private long score;
	// 性别
	private int sex;
	// 生日
	private String birthday;
	// 手机绑定状态
	private boolean phoneState;
	// 手机号
	private String phoneNumber;
	
	/**
	 * Leaves every field at its Java default (null strings, zero numbers, false flags), so coins
	 * and loginTime read 0 here but -1 from the constructors that take a user ID.
	 */
	public BrisatoAccount() {

	}

	/**
	 * Sets coins and loginTime to -1 rather than 0 and marks the account as logged out with email
	 * not verified; every other field keeps its default.
	 */
	public BrisatoAccount(int userId, String username) {
		setUserId(userId);
		setUsername(username);
		// 初始化其它用户字段
		setCoins(-1);
		setEmailState(false);
		setLogin(false);
		setLoginTime(-1);
	}

	/**
	 * Same initialisation as the two-argument constructor, plus the access token.
	 */
	public BrisatoAccount(int userId, String username, String mAccessToken) {
		setUserId(userId);
		setUsername(username);
		// 其它用户信息
		setCoins(-1);
		setEmailState(false);
		setLogin(false);
		setLoginTime(-1);
		setAccessToken(mAccessToken);
	}

	/**
	 * Reads the keys written by getBundle, so names and types must match in both places. A null
	 * bundle leaves all fields at their defaults, and a missing key yields Bundle's default for
	 * its type, such as null for strings and 0 or false for numbers and flags.
	 */
	public BrisatoAccount(Bundle bundle) {
		if (null != bundle) {
			this.username = bundle.getString("user_name");
			this.userId = bundle.getInt("user_id");
			this.coins = bundle.getDouble("coins");
			this.login = bundle.getBoolean("is_login");
			this.emailState = bundle.getBoolean("email_state");
			this.auth = bundle.getBoolean("is_auth");
			this.loginTime = bundle.getLong("login_time");
			this.email = bundle.getString("email");
			this.accessToken = bundle.getString("access_token");
			this.score = bundle.getLong("score");
			this.sex = bundle.getInt("sex");
			this.birthday = bundle.getString("birthday");
			this.phoneState = bundle.getBoolean("phone_state");
			this.phoneNumber = bundle.getString("phone_number");
		}
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them, so any change to one must be
	 * made to the other. Only eight fields travel this way, so the token, score, sex, birthday,
	 * phone state and phone number come back at their defaults.
	 */
	public BrisatoAccount(Parcel source) {
		this.username = source.readString();
		this.userId = source.readInt();
		this.coins = source.readDouble();
		// Login uses the opposite coding to the other flags, with 0 meaning logged in.
		// writeToParcel matches this, so a round trip keeps the value, but changing either side
		// alone would flip it.
		this.login = source.readInt() == 0;
		this.emailState = source.readInt() == 1;
		this.loginTime = source.readLong();
		this.auth = source.readInt() == 1;
		this.email = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * Builds a fresh Bundle on every call, holding all fourteen fields under the keys that the
	 * Bundle constructor reads back.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("user_name", this.username);
		bundle.putInt("user_id", this.userId);
		bundle.putDouble("coins", this.coins);
		bundle.putBoolean("is_login", this.login);
		bundle.putBoolean("email_state", this.emailState);
		bundle.putBoolean("is_auth", this.auth);
		bundle.putLong("login_time", this.loginTime);
		bundle.putString("email", this.email);
		bundle.putString("access_token", accessToken);
		bundle.putLong("score", this.score);
		bundle.putInt("sex", this.sex);
		bundle.putString("birthday", this.birthday);
		bundle.putBoolean("phone_state", phoneState);
		bundle.putString("phone_number", phoneNumber);
		return bundle;
	}

	public double getCoins() {
		return coins;
	}

	public String getEmail() {
		return email;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public long getScore() {
		return score;
	}

	public int getSex() {
		return sex;
	}

	public int getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public boolean isAuth() {
		return auth;
	}
	
	public boolean isEmailState() {
		return emailState;
	}
	
	/**
	 * Returns the same emailState field as isEmailState.
	 */
	public boolean isEmailVerified(){
		return emailState;
	}

	public boolean isLogin() {
		return login;
	}

	public boolean isPhoneState() {
		return phoneState;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public void setBirthday(String birthday) {

		this.birthday = birthday;
	}

	public void setCoins(double coins) {
		this.coins = coins;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmailState(boolean emailState) {
		this.emailState = emailState;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPhoneState(boolean phoneState) {
		this.phoneState = phoneState;
	}

	public void setScore(long score) {
		this.score = score;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Phone state and phone number are not part of this text.
	 */
	@Override
	public String toString() {
		return "BrisatoAccount [username=" + username + ", userId=" + userId
				+ ", coins=" + coins + ", isLogin=" + login + ", emailState="
				+ emailState + ", isAuth=" + auth + ", loginTime=" + loginTime
				+ ", email=" + email + ", accessToken=" + accessToken
				+ ", sex=" + sex + ", birthday=" + birthday + ", score="
				+ score + "]";
	}

	/**
	 * Writes eight fields in the order the Parcel constructor reads them; booleans go as ints,
	 * with 1 for true except login.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeInt(userId);
		dest.writeDouble(coins);
		dest.writeInt(login ? 0 : 1);
		dest.writeInt(emailState ? 1 : 0);
		dest.writeLong(loginTime);
		dest.writeInt(auth ? 1 : 0);
		dest.writeString(email);
	}

	/**
	 * Android uses this to rebuild accounts from a Parcel; createFromParcel delegates to the
	 * Parcel constructor.
	 */
	public static final Creator<BrisatoAccount> CREATOR = new Creator<BrisatoAccount>() {
		public BrisatoAccount createFromParcel(Parcel source) {
			return new BrisatoAccount(source);
		}

		public BrisatoAccount[] newArray(int size) {
			return new BrisatoAccount[size];
		}
	};
}
