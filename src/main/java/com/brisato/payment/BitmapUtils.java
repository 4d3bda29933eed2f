/*
 * Static helpers for decoding image bytes, hashing text to MD5 and checking typed input against
 * fixed patterns. The e-mail and network checks are handed on to ActionPanel and
 * NetworkTaskManager.
 */
package com.brisato.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alipay.android.app.encrypt.MD5;
import com.brisato.payment.nodriver.network.ActionPanel;
import com.brisato.payment.nodriver.network.NetworkTaskManager;

import java.util.regex.Pattern;

/**
 * Helpers of the SDK screens and services: images, digests and the checks of what a user types.
 */
public final class BitmapUtils {
	// letters, digits and the marks of an e-mail address
	private static Pattern legalPattern = Pattern.compile("[A-Za-z0-9@._-]*");
	/**
	 * Needs one or more ASCII letters or digits, so an empty password fails. An empty text passes
	 * the legal-character check, because that pattern allows zero characters.
	 */
	private static Pattern passwordPattern = Pattern.compile("[A-Za-z0-9]+");

	public static Bitmap toBitmap(byte[] data) {
		// BitmapFactory returns null when the bytes are not a decodable image. A null array throws
		// when its length is read.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The MD5 of the UTF-8 text as 32 lower-case hex digits; null for null.
	 */
	public static String md5(String text) {
		if (text == null) {
			return null;
		}
		try {
			return MD5.encryptMd5_32(text);
		} catch (Exception e) {
			// Any failure of the digest is rethrown unchecked, so callers never handle a checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True for Chinese, white space or any other character than letters, digits and @ . _ -
	 */
	public static boolean hasIllegalChar(String text) {
		return !legalPattern.matcher(text).matches();
	}

	public static boolean isValidPassword(String password) {
		return passwordPattern.matcher(password).matches();
	}

	/**
	 * A user name is the user's e-mail address.
	 */
	public static boolean isValidUsername(String username) {
		return isValidEmail(username);
	}

	public static boolean isValidEmail(String email) {
		return ActionPanel.isValidEmail(email);
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkTaskManager.isNetworkAvailable(context);
	}
}
