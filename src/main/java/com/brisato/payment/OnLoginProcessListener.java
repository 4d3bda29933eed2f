package com.brisato.payment;

/**
 * The codes defined for login and logout results are BrisatoAccount's STATE_LOGIN_* and
 * STATE_LOGOUT_* constants.
 */
public interface OnLoginProcessListener {
	/**
	 * 登录请求的回调
	 * 
	 * @param account
	 *            登录的用户信息
	 * @param state
	 *            登录结果
	 */
	public void onLoginRes(BrisatoAccount account, int state);

	/**
	 * 登出请求的回调
	 * 
	 * @param account
	 *            导致注销的用户信息
	 * @param state
	 *            登出结果
	 */
	public void onLogoutRes(BrisatoAccount account, int state);
}
