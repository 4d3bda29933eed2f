package com.brisato.payment;

/**
 * The codes defined for registration results are BrisatoAccount's STATE_REG_* constants.
 */
public interface OnRegisterProcessListener {
	/**
	 * 注册结果返回
	 * 
	 * @param account
	 *            用户信息
	 * @param state
	 *            注册结果
	 */
	public void onRegisterRes(BrisatoAccount account, int state);
}
