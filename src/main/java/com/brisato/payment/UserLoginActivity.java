/*
 * A login screen that builds its UI only once the payment service reports readiness, choosing
 * between a WebView showing the server's login page and a native username and password form. The
 * choice depends on whether the no-driver service is used, the service version and, in the other
 * case, the pay mode. The web page reports a login through the WebAppInterface bridge, which binds
 * the account to the payment service and returns its data as the activity result. The native form
 * validates input, calls requestLogin and finishes with RESULT_OK on success. Text watchers copy
 * each field into username and password so that onConfigurationChanged can write them back.
 */
package com.brisato.payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisato.payment.gen.util.BrisatoSettings;
import com.brisato.payment.nodriver.ui.ControllerKeyUtil;

/**
 * 用户登录界面
 */
public class UserLoginActivity extends BrisatoUserBaseActivity implements View.OnClickListener{
	
	/**
	 * Views of the web layout, assigned only by initView.
	 */
	private TextView titleView;
	private LinearLayout backButton;
	private ProgressBar progressBar;
	private WebView webView;
	
	/**
	 * Views of the native form, assigned only by init; in web mode they stay null.
	 */
	private LinearLayout rootLayout, contentLayout;
	private RelativeLayout usernameRow;
	private EditText passwordEdit;
    /**
     * Kept equal to passwordEdit's text by a TextWatcher and read back by onConfigurationChanged.
     */
    private String password;
	private RelativeLayout passwordRow;
	private Button loginButton;
	private EditText usernameEdit;
	private TextView usernameText;
	/**
	 * Set from the saved account by fillSavedUsername and afterwards kept in step with
	 * usernameEdit.
	 */
	private String username;
    /**
     * Read from the payment service by fillSavedUsername and again on every onResume.
     */
    private BrisatoAccount currentAccount = null; 

    //返回键关闭界面
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Finishes on the back key's down event but still passes the event on, so the base
    	// dispatch sees it as well.
    	if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    		finish();
    	}
    	return super.dispatchKeyEvent(event);
    }
    
    /**
     * 用当前账号的用户名填充输入框.
     */
    private void fillSavedUsername() {
		// Fills the name only for an account with a non-negative user id and a non-empty username;
		// otherwise the fields stay empty.
		if (mPaymentService != null) {
			currentAccount = mPaymentService.getCurrentAccount();
			if (currentAccount != null
					&& currentAccount.getUserId() >= 0
					&& currentAccount.getUsername() != null
					&& !"".equals(currentAccount.getUsername())) {
				username = currentAccount.getUsername();
				// When isSupportInput is true, the name goes into usernameText; otherwise it is
				// written into usernameEdit.
				if (isSupportInput) {
					usernameText.setText(username);
					usernameText.setTextColor(Color.parseColor("#4D4D4D"));
				} else {
					usernameEdit.setText(username);
					usernameEdit.setTextColor(Color.parseColor("#4D4D4D"));
				}
				// The username is already filled, so input focus moves on to the password.
				passwordEdit.requestFocus();

			}
		}
		//用户名输入框
        moveCursorToEnd(usernameEdit);
    }
    
    /**
     * Description:编辑框光标移动到文字末尾
     * @param editText
     */
    private static void moveCursorToEnd(EditText editText) {
    	// Only Spannable text carries a selection. Setting it to the text length places the caret
    	// after the last character; for example, "alice" puts the caret at 5.
    	if (editText != null) {
    		CharSequence text = editText.getText();
    		if (text instanceof Spannable) {
    			Spannable spanText = (Spannable) text;
    			Selection.setSelection(spanText, text.length());
    		}
    	}
    }
    
    private void initView() {
    	// Layout and view ids are looked up by name through PaymentConfig, so the web_login layout
    	// must contain tv_title, back_btn, progressBar and webView.
    	setContentView(PaymentConfig.getLayoutId("web_login",this));
    	titleView = (TextView)findViewById(PaymentConfig.getViewId("tv_title", this));
    	backButton = (LinearLayout)findViewById(PaymentConfig.getViewId("back_btn", this));
    	progressBar = (ProgressBar)findViewById(PaymentConfig.getViewId("progressBar", this));
    	webView = (WebView)findViewById(PaymentConfig.getViewId("webView", this));
    	backButton.setOnClickListener(this);
    	titleView.setText(PaymentConfig.getStringId("user_login", this));
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.setVerticalScrollBarEnabled(false);
    	// Falls back to a built-in portal address when payServerUrl is null. The app's package
    	// name is appended as a query parameter.
    	String portal = BrisatoSettings.payServerUrl != null ? BrisatoSettings.payServerUrl : "http://www.game-portal.example:8080/";
    	webView.loadUrl(portal + "portal/clientweb/code/login.html?packageName="+getPackageName());
    	// Exposes WebAppInterface to page scripts under the name Android; this relies on
    	// JavaScript being enabled above.
    	webView.addJavascriptInterface(new WebAppInterface(this), "Android");
    	// A plain WebViewClient keeps link navigation inside this WebView rather than handing it
    	// to an external browser.
    	webView.setWebViewClient(new WebViewClient());
    	final UserLoginActivity activity = this;
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				
				// Progress runs from 0 to 100. The bar hides only at exactly 100 and shows again
				// for any lower value, such as when a new page starts loading.
				activity.progressBar.setProgress(newProgress);
				if(newProgress ==100)
				{
					activity.progressBar.setVisibility(View.GONE);
				}else {
					activity.progressBar.setVisibility(View.VISIBLE);
				}
				
			}
		});
    }
    
    /**
     * 供网页登录页面调用的JS接口
     */
    public class WebAppInterface {
    	private Context mContext;
    	private UserLoginActivity activity = UserLoginActivity.this;

    	public WebAppInterface(Context c) {
    		mContext = c;
    	}

    	@JavascriptInterface
    	public void getUserData(String userData) {
    		// Expects at least 13 comma-separated fields in this fixed order. A missing field
    		// throws ArrayIndexOutOfBoundsException, and a non-numeric id, coins, score or sex
    		// throws NumberFormatException. Any comma inside a value shifts every later field.
    		String[] str_array = userData.split(",");
			Intent intent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putInt("user_id", Integer.parseInt(str_array[0]));
            mBundle.putString("access_token", str_array[1]);
            mBundle.putString("user_name", str_array[2]);
            mBundle.putString("password", str_array[3]);
            mBundle.putDouble("coins", Double.parseDouble(str_array[4]));
            mBundle.putString("email", str_array[5]);
            // Each flag is true only for the exact string "1"; for example, "true" gives false.
            mBundle.putBoolean("is_login", "1".equals(str_array[6])?true:false);
            mBundle.putLong("score", Long.parseLong(str_array[7]));
            mBundle.putInt("sex", Integer.parseInt(str_array[8]));
            mBundle.putString("birthday", str_array[9]);
            mBundle.putBoolean("email_state", "1".equals(str_array[10])?true:false);
            mBundle.putBoolean("phone_state", "1".equals(str_array[11])?true:false);
            mBundle.putString("phone_number", str_array[12]);
            intent.putExtras(mBundle);
            //构建NibiruAccount
            BrisatoAccount account = new BrisatoAccount(mBundle);
            String password = str_array[3];
            //绑定登录的账号信息到当前service
            mPaymentService.bindAccount(account, password);//应用内登录绑定账号，同步登录帐号
            activity.setResult(RESULT_OK, intent);
            activity.finish();
    	}

    	@JavascriptInterface
    	public void showDialog(String dialogStr)
    	{
    		// mContext is the activity that initView passed in, so showDialog and showMessage both
    		// target this activity.
    		ControllerKeyUtil.showDialog(mContext, dialogStr);
    	}
    	
    	@JavascriptInterface
    	public void showMessage(String toast) {
    		ControllerKeyUtil.showMessage(activity, toast);
    	}
    }

    /**
     * Builds the native form inside the container tagged "content". Each row must provide child
     * views tagged "inputText" and "inputEdit". The addView order sets the on-screen order, and
     * setOnClickListener runs last because it needs every field to exist.
     */
    public void init() {
    	
		rootLayout = createPageLayout();
		contentLayout = (LinearLayout)rootLayout.findViewWithTag("content");//获取content
		
		//用户名输入框
		usernameRow = createInputRow(LocalizedStrings.ACCOUNT_OR_EMAIL, LocalizedStrings.PLEASE_INPUT_ACCOUNT_OR_EMAIL, false);//创建账号输入行
		usernameText = (TextView)usernameRow.findViewWithTag("inputText");//文字显示控件
		usernameEdit = (EditText)usernameRow.findViewWithTag("inputEdit");//用户名输入控件
		// Next on the username keyboard moves to the password field; Done on the password field
		// triggers a login through the editor action listener.
		usernameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		contentLayout.addView(usernameRow);
		
		//密码输入框
		passwordRow = createInputRow(LocalizedStrings.PASSWD_NAME, LocalizedStrings.PLEASE_INPUT_PASSWD, true);//创建密码输入行
		passwordRow.findViewWithTag("inputText");//文字显示控件
		passwordEdit = (EditText)passwordRow.findViewWithTag("inputEdit");//密码输入控件
		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		contentLayout.addView(passwordRow);
		
		//提示信息
		TextView infoTextView = createHintView(LocalizedStrings.FORGET_PASSWD_PROMPT);
		contentLayout.addView(infoTextView);
		
		TextView msgTextView = createHintView(LocalizedStrings.GAMEPAD_TIP);
		contentLayout.addView(msgTextView);
		
		//登录按钮
		loginButton = getButton(LocalizedStrings.LOGIN);
		contentLayout.addView(loginButton);
		
		//设置布局
		setContentView(rootLayout);
		
		//设置监听
		setOnClickListener();
				
    }

    @SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
    	// The checks stop at the first failure and show that rule's message; isEnable becomes true
    	// only when all of them pass. The username may be at most 50 characters and the password
    	// must be 6 to 12 characters. For example, password "abc12" stops at the length rule with
    	// PLEASE_INPUT_PASSWD.
    	if(v == loginButton) {//登录按钮
    		boolean isEnable = false;
	    	if(usernameEdit != null && passwordEdit != null) {
	    		username = usernameEdit.getText().toString();
	    		password = passwordEdit.getText().toString();
	    		
	    		if(username == null || "".equals(username)) {
	    			showMessage(LocalizedStrings.EMPTY_INPUT);
	    		}else if(password == null || "".equals(password)) {
	    			showMessage(LocalizedStrings.EMPTY_INPUT);
	    		}else if(username.length() < 0 || username.length() > 50) {
	    			showMessage(LocalizedStrings.INPUT_TOO_LONG);
	    		}else if(password.length() < 6 || password.length() > 12) {
	    			showMessage(LocalizedStrings.PLEASE_INPUT_PASSWD);
	    		}else if (BitmapUtils.hasIllegalChar(username)) {
	    			showMessage(LocalizedStrings.INPUT_FORMAT_INCORRECT);
				}else if (BitmapUtils.hasIllegalChar(password)) {
					showMessage(LocalizedStrings.INPUT_FORMAT_INCORRECT);
				}else if (!BitmapUtils.isValidPassword(password)) {
					showMessage(LocalizedStrings.INPUT_FORMAT_INCORRECT);
				}else if(!BitmapUtils.isNetworkAvailable(this)) {
					showMessage(LocalizedStrings.NO_AVAILABLE_NETWORK);
				}else {
					isEnable = true;
				}
	    	}
	    	
	    	if(isEnable) {//验证通过,发起请求
	    		// The button is greyed out and disabled during the request, so neither a tap nor
	    		// the editor action, which checks isEnabled, can start a second login.
	    		loginButton.setText(LocalizedStrings.getString(this, LocalizedStrings.LOGINING_PROMAT));//按钮显示改为提交中
	    		loginButton.setBackgroundColor(Color.parseColor("#CACACA"));// 改颜色，设为不可点击
	    		loginButton.setEnabled(false);
	    		final UserLoginActivity activity=this;
				((BrisatoPaymentServiceImpl)mPaymentService).requestLogin(username, password, new OnLoginProcessListener() {
					
					@Override	
					public void onLogoutRes(BrisatoAccount account, int code) {
						
					}
					
					@Override
					public void onLoginRes(BrisatoAccount account, int code) {
						// Only a successful login finishes the activity. The button reset after
						// the branches runs for every result code.
						if (code == BrisatoAccount.STATE_LOGIN_SUCC) {//登录成功
							
							// The email check reads the service's current account, not the account
							// passed to this callback.
							if(activity.mPaymentService.getCurrentAccount()!= null && !activity.mPaymentService.getCurrentAccount().isEmailVerified()){//邮箱未验证
								showMessageLong(LocalizedStrings.LOGIN_SUCCESS_VALIDATE_EMAIL);
							}else {
								showMessage(LocalizedStrings.LOGIN_SUCCESS_PROMPT);
							}
							activity.setResult(RESULT_OK);
							activity.finish();
						}else if(code == BrisatoAccount.STATE_LOGIN_NO_USER){
							showMessage(LocalizedStrings.ACCOUNT_NOT_EXIST);
						}else if(code == BrisatoAccount.STATE_LOGIN_WRONG_PASS) {
							showMessageLong(LocalizedStrings.INCORRECT_PASSWD);
						}else {//其它
							showMessage(LocalizedStrings.LOGIN_FAILED_PROMPT);
						}
						activity.loginButton.setText(LocalizedStrings.getString(activity, LocalizedStrings.LOGIN));//按钮显示恢复为提交
			    		activity.loginButton.setBackgroundColor(Color.parseColor("#0EA7FF"));// 改颜色，设为可点击
			    		activity.loginButton.setEnabled(true);
					}
				});
	    	}
    		
    	}else if(v == null) {
    		// Reached only when onClick receives null. It starts registration and finishes with
    		// RESULT_OK when an account comes back as newly registered or already registered.
    		final UserLoginActivity activity=this;
    		mPaymentService.startRegister(new OnRegisterProcessListener() {
				
				@Override
				public void onRegisterRes(BrisatoAccount account, int code) {
					if (account != null && (code == BrisatoAccount.STATE_REG_ALREADY_USER || code == BrisatoAccount.STATE_REG_SUCC)) {
						activity.setResult(RESULT_OK);
						activity.finish();
					}
				}
			});
    	}else if(v == backButton){
    		finish();
    	}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Writes the copied strings back into the fields and moves each caret to the end. Focus is
		// restored from currentId; a non-positive id only logs a message.
		super.onConfigurationChanged(newConfig);
		if(username != null && !"".equals(username)) {//恢复用户名
			usernameEdit.setText(username);
		}
		
		if(password != null && !"".equals(password)) {//恢复密码
			passwordEdit.setText(password);
		}
		
		moveCursorToEnd(usernameEdit);
		moveCursorToEnd(passwordEdit);
        //恢复光标
        if(currentId > 0) {
            View focaseView = rootLayout.findViewById(currentId);
            if(focaseView != null) {
                focaseView.requestFocus();
            }
        }else {
            Log.d("BrisatoUserBaseActivity", "CAN NOT FIND FOCUS VIEW");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // No UI is built here; onPaymentServiceReady chooses and builds it later.
        registerPaymentService();//注册支付服务，加载默认资源
    }

    /**
     * 实现OnPaymentServiceListener接口
     */
    @Override
    public void onPaymentServiceReady(boolean isSucc) {
    	super.onPaymentServiceReady(isSucc);
    	// With the no-driver service, a version of at least 200 alone selects the web page.
    	// Otherwise the web page also needs a pay mode above 90; for example, version 210 with pay
    	// mode 50 gives the native form.
    	if(((BrisatoPaymentServiceImpl)mPaymentService).useNoDriverService(this)){
    		if(mPaymentService.getServiceVersion()>=200){
    			initView();
    		}else{
    			init();
    			// The saved username is filled in only when the service reported success.
    			if (isSucc) {
    				fillSavedUsername();
    			}
    		}
    	} else {
			if(mPaymentService.getServiceVersion()>=200 && mPaymentService.getPayMode() > 90){
				initView();//初始化网页
			}else{
				init();
			    if (isSucc) { //初始化默认界面
			    	fillSavedUsername();
			    }
			}
		}
    	
        if (!isSucc) {
            Log.e("BrisatoUserBaseActivity", "SERVICE IS INVALID!");
        }
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        
        // Refreshes currentAccount each time the screen returns to the foreground; this assumes
        // mPaymentService is set.
        currentAccount = mPaymentService.getCurrentAccount();
    }

    public void setOnClickListener() {
    	final UserLoginActivity activity=this;
    	
    	usernameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps username in step with the field so onConfigurationChanged can restore it.
				activity.username = s.toString();
			}
		});
    	
    	passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps password in step with the field for the same restore step.
				activity.password = s.toString();
			}
		});
    	
    	passwordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts Done or action id 0, which EditorInfo defines as IME_NULL, while the
				// button is enabled. Returning false leaves the default editor handling in place.
				if((actionId == EditorInfo.IME_ACTION_DONE || actionId == 0) && activity.loginButton != null
						&& activity.loginButton.isEnabled()) {
					activity.onClick(activity.loginButton);
				}
				return false;
			}
		});
    	
    	
    	loginButton.setOnClickListener(this);
    	

	}
    
}
