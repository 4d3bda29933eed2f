/*
 * Maps integer message codes to Chinese and English UI text. The text is held in two SparseArrays
 * that the static initializer fills once. getString picks a table from the context's locale
 * language, falls back to the other table when the code is missing, and finally returns a fixed
 * placeholder. Callers such as DriverInstaller pass the public constants, so adding a message
 * means declaring a new code and appending both translations in the static block.
 */
package com.brisato.payment;

import android.content.Context;
import android.util.SparseArray;

import java.util.Locale;

/**
 * 
 * 本地化语言字符串，支持中英文
 *
 */
final class LocalizedStrings {
	
	/**
	 * Codes are neither contiguous nor declared in order. 7, 8, 43, 45, 46, 48, 50–55, 57, 58, 60,
	 * 62 and 64 are unassigned. Two constants sharing a value would share one table entry, and the
	 * later append would replace the earlier one, so check the whole list before choosing a new
	 * value.
	 */
	public static final int PAY_APP = 0;
	public static final int EMAIL_NAME = 1;
	public static final int PLEASE_INPUT_EMAIL = 2;
	public static final int PASSWD_NAME = 3;
	public static final int PLEASE_INPUT_PASSWD = 4;
	public static final int CONFIRM_NAME = 5;
	public static final int PLEASE_CONFIRM_PASSWD = 6;
	/**
	 * LOGIN jumps from 6 to 9. Because 7 and 8 exist in neither table, getString returns the
	 * placeholder for them.
	 */
	public static final int LOGIN = 9;
	public static final int REGISTER = 10;
	public static final int TWO_PASSWD_INCONSISTENT = 11;
	public static final int EMAIL_HAS_REGISTED = 12;
	public static final int HTTP_REGISTE_FAIL_PROMPT = 13;
	
	public static final int REGISTE_SUCCESS = 14;
	/**
	 * These use 59 and 56, far outside the 0–49 run of the neighbouring constants.
	 */
	public static final int MAIL_SENT_FAILED = 59;
	public static final int REGISTING_PROMPT = 56;
	
	public static final int LOGIN_FAILED_PROMPT = 15;
	public static final int LOGIN_SUCCESS_PROMPT = 16;
	
	public static final int ACCOUNT_NOT_EXIST = 17;
	
	public static final int PAY_INSTALL_TITLE = 18;
	public static final int PAY_INSTALL_TIP = 19;
	public static final int PAY_INSTALL = 20;
	public static final int PAY_INSTALL_PROGRESS = 21;
	public static final int FAILED_TIP_PROMPT = 22;
	public static final int PAY_TITLE_UPDATE = 23;
	public static final int PAY_UPDATE = 24;
	public static final int PAY_CANCEL = 25;
	public static final int PAY_UPDATE_TIP = 26;
	public static final int FAILED_TIP_PROMPT_UPDATE = 27;
	public static final int SUGGEST_CONNECT_GAMEPAD = 28;
	public static final int TEXT_CONNECT_OTG = 29;
	public static final int TEXT_PROMOTE_LATER = 30;
	public static final int INPUT_FORMAT_INCORRECT = 31;
	public static final int INCORRECT_PASSWD = 32;
	public static final int INPUT_TOO_LONG = 33;
	public static final int RESET_PASSWD = 34;
	public static final int NO_AVAILABLE_NETWORK = 35;
	public static final int RESET_MAIL_SUCCESS = 36;
	public static final int RESET_MAIL_FAILED = 37;
	public static final int LOGINING_PROMAT = 38;
	public static final int SENDING_RESET_MAIL = 39;
	public static final int ACCOUNT_OR_EMAIL = 40;
	public static final int PLEASE_INPUT_ACCOUNT_OR_EMAIL = 41;
	public static final int RESET_PASSWD_BUTTON_TEXT = 42;
	public static final int LOGIN_SUCCESS_VALIDATE_EMAIL = 44;
	public static final int EMPTY_INPUT = 47;
	public static final int PLUGIN_VERSION_OLD = 49;
	public static final int GAMEPAD_TIP = 63;
	public static final int FORGET_PASSWD_PROMPT = 65;
	/**
	 * TIP is declared last but has value 61, which sits between other codes; declaration order has
	 * no effect on lookup.
	 */
	public static final int TIP = 61;
	
	/**
	 * SparseArray keeps its keys sorted and finds them by binary search, so gaps in the numbering
	 * cost no space.
	 */
	private static SparseArray<String> zhStrings;
	private static SparseArray<String> enStrings;
	static {
		zhStrings = new SparseArray<String>();
		enStrings = new SparseArray<String>();
		zhStrings.append(TIP, "提示");
		enStrings.append(TIP, "Tip");
		zhStrings.append(PAY_APP, "Vantora");
		enStrings.append(PAY_APP, "Vantora");
		zhStrings.append(EMAIL_NAME, "邮箱");
		enStrings.append(EMAIL_NAME, "Email");
		zhStrings.append(PLEASE_INPUT_EMAIL, "请输入有效的邮箱地址");
		enStrings.append(PLEASE_INPUT_EMAIL, "Type valid email address");
		zhStrings.append(PASSWD_NAME, "密码");
		enStrings.append(PASSWD_NAME, "Passwd");
		zhStrings.append(PLEASE_INPUT_PASSWD, "请输入长度6-12位的密码");
		enStrings.append(PLEASE_INPUT_PASSWD, "Type passwd with length between 6-12");
		zhStrings.append(CONFIRM_NAME, "确认密码");
		enStrings.append(CONFIRM_NAME, "Confirm Passwd");
		zhStrings.append(PLEASE_CONFIRM_PASSWD, "请再次确认密码");
		enStrings.append(PLEASE_CONFIRM_PASSWD, "Type again the passwd");
		zhStrings.append(LOGIN, "登录");
		enStrings.append(LOGIN, "Login");
		zhStrings.append(REGISTER, "注册");
		enStrings.append(REGISTER, "Register");
		zhStrings.append(TWO_PASSWD_INCONSISTENT, "两次输入的密码不一致");
		enStrings.append(TWO_PASSWD_INCONSISTENT, "Two passwd are not consistent");
		// Several messages embed the same site address in both languages; changing it means
		// editing each of those entries in both tables.
		zhStrings.append(EMAIL_HAS_REGISTED, "您的邮箱已被注册，如果您之前已注册，请直接登录；如忘记密码，请访问www.game-portal.example官网进入客服中心申请重置");
		enStrings.append(EMAIL_HAS_REGISTED, "Your email has been registed. If registered before, please login, or reset passwd in www.game-portal.example");
		zhStrings.append(HTTP_REGISTE_FAIL_PROMPT, "注册失败，请稍后重试");
		enStrings.append(HTTP_REGISTE_FAIL_PROMPT, "Register failed");
		zhStrings.append(REGISTE_SUCCESS, "注册成功！欢迎成为Vantora成员，Vantora已发送验证邮件到您的注册邮箱，请及时进入邮箱验证。");
		enStrings.append(REGISTE_SUCCESS, "Register successful! Welcome to become a Vantora memeber. Vantora has sent a validate email to your address. Please validate it ASAP. ");
		zhStrings.append(MAIL_SENT_FAILED, "注册成功！欢迎成为Vantora成员，但是Vantora未能发送验证邮件到您的注册邮箱，请在Vantora平台中验证继续验证。");
		enStrings.append(MAIL_SENT_FAILED, "Register successful! Welcome to become a Vantora memeber. However, Vantora cannot send validate email to your address. Please validate it in Vantora full version.");
		zhStrings.append(REGISTING_PROMPT, "注册中...");
		enStrings.append(REGISTING_PROMPT, "Registering...");
		zhStrings.append(LOGIN_FAILED_PROMPT, "登录失败，请稍后重试");
		enStrings.append(LOGIN_FAILED_PROMPT, "Login failed, please retry");
		zhStrings.append(LOGIN_SUCCESS_PROMPT, "登录成功");
		enStrings.append(LOGIN_SUCCESS_PROMPT, "Login successfully");
		zhStrings.append(ACCOUNT_NOT_EXIST, "不存在的帐户或注册邮箱");
		enStrings.append(ACCOUNT_NOT_EXIST, "No exist registered email and username");
		
		zhStrings.append(INPUT_FORMAT_INCORRECT, "请输入数字或者字母组合，不要含有中文或特殊字符");
		enStrings.append(INPUT_FORMAT_INCORRECT, "Please type numbers or letters string, do not contain other characters.");
		zhStrings.append(INCORRECT_PASSWD, "密码错误，如忘记密码，请访问www.game-portal.example官网进入客服中心申请重置");
		enStrings.append(INCORRECT_PASSWD, "Wrong passwd. If forgot passwd, apply resetting passwd in www.game-portal.example");
		zhStrings.append(INPUT_TOO_LONG, "输入超长，请检查输入");
		enStrings.append(INPUT_TOO_LONG, "Input string beyond the length limiation. Please check your input.");
		zhStrings.append(RESET_PASSWD, "重置密码");
		enStrings.append(RESET_PASSWD, "Reset passwd");
		zhStrings.append(NO_AVAILABLE_NETWORK, "无网络连接，请检查是否已联网");
		enStrings.append(NO_AVAILABLE_NETWORK, "Not available network. Please check your network status.");
		
		zhStrings.append(RESET_MAIL_SUCCESS, "重置邮件发送成功，请进入邮箱重置密码");
		enStrings.append(RESET_MAIL_SUCCESS, "Sent resetting email successed, please enter into the email box to reset password.");
		zhStrings.append(RESET_MAIL_FAILED, "重置邮件发送失败，请稍后重试");
		enStrings.append(RESET_MAIL_FAILED, "Sent resetting email failed, please retry it later");
		
		// PAY_INSTALL_TITLE, PAY_INSTALL_TIP, PAY_INSTALL, PAY_INSTALL_PROGRESS, FAILED_TIP_PROMPT
		// and PAY_CANCEL are the texts DriverInstaller shows for its install dialog, spinner and
		// failure toast.
		zhStrings.append(PAY_INSTALL_TITLE, "Vantora支付插件");
		enStrings.append(PAY_INSTALL_TITLE, "Vantora Pay");
		zhStrings.append(PAY_INSTALL_TIP, "您需要安装Vantora支付插件以完成支付，支付后可获得更好的游戏体验，是否安装？");
		enStrings.append(PAY_INSTALL_TIP, "This game requires Vantora Pay Plugin to pay your game goods, install now?");
		zhStrings.append(PAY_INSTALL, "安装");
		enStrings.append(PAY_INSTALL, "Install");
		zhStrings.append(PAY_INSTALL_PROGRESS, "正在获取支付插件...");
		enStrings.append(PAY_INSTALL_PROGRESS, "Downloading the Vantora Pay Plugin");
		zhStrings.append(FAILED_TIP_PROMPT, "抱歉，获取支付插件失败，您可以在www.player-portal.example下载Vantora产品");
		enStrings.append(FAILED_TIP_PROMPT, "Getting plugin failed, you can install the app from www.player-portal.example");
		zhStrings.append(PAY_TITLE_UPDATE, "Vantora支付插件更新");
		enStrings.append(PAY_TITLE_UPDATE, "Vantora Pay Update");
		zhStrings.append(PAY_UPDATE, "更新");
		enStrings.append(PAY_UPDATE, "Update");
		zhStrings.append(PAY_CANCEL, "取消");
		enStrings.append(PAY_CANCEL, "Cancel");
		
		zhStrings.append(PAY_UPDATE_TIP, "您需更新Vantora支付插件以完成支付，支付后可获得更好的游戏体验，是否更新？");
		enStrings.append(PAY_UPDATE_TIP, "This game supports Gamepad only when you update the Vantora gamepad driver, update now?");
		zhStrings.append(FAILED_TIP_PROMPT_UPDATE, "抱歉，更新支付插件失败，您可以在www.player-portal.example下载Vantora产品");
		enStrings.append(FAILED_TIP_PROMPT_UPDATE, "Getting plugin failed, you can install the app from www.player-portal.example");
		zhStrings.append(SUGGEST_CONNECT_GAMEPAD, "本游戏支持手柄操控，连接手柄即可获得最佳游戏体验，是否连接手柄？");
		enStrings.append(SUGGEST_CONNECT_GAMEPAD, "This game supports Gamepad control, Do you want to connect gamepad for better game experiences?");
		zhStrings.append(TEXT_CONNECT_OTG, "连接手柄");
		enStrings.append(TEXT_CONNECT_OTG, "Connect Gamepad");
		zhStrings.append(TEXT_PROMOTE_LATER, "稍候再说");
		enStrings.append(TEXT_PROMOTE_LATER, "Later");
		
		zhStrings.append(GAMEPAD_TIP, "手柄操作提示：方向键选择，B/Y键确认，SELECT键返回");
		enStrings.append(GAMEPAD_TIP, "Gamepad Tip: Arrows to select, Button B/Y to enter, Button SELECT to back");

		zhStrings.append(ACCOUNT_OR_EMAIL, "帐号");
		enStrings.append(ACCOUNT_OR_EMAIL, "Account");
		zhStrings.append(PLEASE_INPUT_ACCOUNT_OR_EMAIL, "请输入注册邮箱或帐号");
		enStrings.append(PLEASE_INPUT_ACCOUNT_OR_EMAIL, "Type registered email or username");
		zhStrings.append(RESET_PASSWD_BUTTON_TEXT, "忘记密码");
		enStrings.append(RESET_PASSWD_BUTTON_TEXT, "Reset");
		zhStrings.append(SENDING_RESET_MAIL, "重置邮件发送中...");
		enStrings.append(SENDING_RESET_MAIL, "Sending reseting email");
		zhStrings.append(LOGINING_PROMAT, "登录中...");
		enStrings.append(LOGINING_PROMAT, "Logining");
		zhStrings.append(PLUGIN_VERSION_OLD, "插件版本较低，不支持重置密码，请更新插件或安装Vantora平台");
		enStrings.append(PLUGIN_VERSION_OLD, "This plugin cannot support reset passwd, please do it in Vantora full version");
		zhStrings.append(EMPTY_INPUT, "输入不能为空");
		enStrings.append(EMPTY_INPUT, "Input can not be empty");
		zhStrings.append(LOGIN_SUCCESS_VALIDATE_EMAIL, "登录成功，为保证帐户安全请及时认证邮箱");
		enStrings.append(LOGIN_SUCCESS_VALIDATE_EMAIL, "Login successfully, please validate your email ASAP for account security");
		zhStrings.append(FORGET_PASSWD_PROMPT, "忘记密码？请访问www.game-portal.example进入官网客服中心申请重置");
		enStrings.append(FORGET_PASSWD_PROMPT, "Forget passwd? Access www.game-portal.example and find Services to reset");
	}
	
	
	/**
	 * Chinese is chosen when context is null or when the locale's language code starts with "zh".
	 * For example, "zh" from a zh_CN or zh_TW locale selects Chinese, while "en" or "fr" selects
	 * English.
	 */
	public static String getString(Context context, int code){
		boolean chinese = true;
		if(context==null){
			chinese = true;
		}else{
			Locale locale = context.getResources().getConfiguration().locale;
			String language = locale.getLanguage();
			if (language != null && language.startsWith("zh")) {
				chinese = true;
			}else{
				chinese = false;
			}
		}
		String result;
		if(chinese){
			// Looks in the chosen table first, then in the other one. The two-argument get returns
			// its default only when the code is in neither table. For example, code 7 yields the
			// Chinese placeholder under a zh locale and "Unknwon string" under any other locale.
			result = zhStrings.get(code);
			if(result == null){
				result = enStrings.get(code, "未知字符串");
			}
			return result;
		}else{
			result = enStrings.get(code);
			if(result == null){
				result = zhStrings.get(code, "Unknwon string");
			}
			return result;
		}
	}


	
}
