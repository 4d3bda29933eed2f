/*
 * Keeps one process-wide payment result string in a static field and formats results as
 * resultStatus={..};memo={..};result={..}, with a canceled result built from code 6001.
 */
package com.alipay.android.app;

public class PayResultHolder {
	
	private static String cachedResult;
	
	public static final Object lock = new Object();

	public static void setCachedResult(String result) {
		cachedResult = result;
	}
	
	public static void updateResult() {
		// Overwrites any cached value with the canceled form, resultStatus={6001};memo={memo of
		// 6001};result={}.
		cachedResult = buildCancelResult();
	}
	
	public static String getCachedResult() {
		return cachedResult;
	}
	
	public static String formatResult(int status, String memo, String result) {
		StringBuilder b = new StringBuilder();
		b.append("resultStatus={");
		b.append(status);
		b.append("}");
		b.append(";memo={");
		b.append(memo);
		b.append("}");
		b.append(";result={");
		b.append(result);
		b.append("}");
		return b.toString();
	}
	
	public static String buildCancelResult() {
		PayResultInfo canceled = PayResultInfo.fromCode(6001);
		return formatResult(canceled.getCode(), canceled.getMemo(), "");
	}
}
