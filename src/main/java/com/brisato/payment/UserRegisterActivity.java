/*
 * A registration screen with email, password and confirmation fields whose UI is built by init.
 * init runs from onCreate when the no-driver service is in use, and again each time
 * onPaymentServiceReady fires, with each run building a new layout and setting it as the content
 * view. A tap on the register button, or Done on the confirmation field, validates the three
 * inputs and calls requestRegister while the button is disabled. The result callback shows a
 * message, finishes the screen for some codes, and always restores the button. Text watchers copy
 * each field into a string that onConfigurationChanged writes back.
 */
package com.brisato.payment;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 用户注册界面
 */
public class UserRegisterActivity extends BrisatoUserBaseActivity implements View.OnClickListener{
	
	/**
	 * Views built by init; each call to init replaces them with new instances.
	 */
	private LinearLayout rootLayout, contentLayout;
	private RelativeLayout usernameRow;
	private EditText passwordEdit;
	private String password;
	private RelativeLayout passwordRow;
	private EditText usernameEdit;
	private String username;
	private RelativeLayout confirmRow;
	private Button registerButton;
	private EditText confirmEdit;
	/**
	 * Kept equal to confirmEdit's text by a TextWatcher and restored only if it matches password.
	 */
	private String confirmPassword;
	//返回键关闭界面
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Finishes on the back key's down event and still forwards the event to the base dispatch.
    	if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    		finish();
    	}
    	return super.dispatchKeyEvent(event);
    }
    
    /**
     * Description:编辑框光标移动到文字末尾
     * @param editText
     */
    private static void moveCursorToEnd(EditText editText) {
    	// Puts the caret after the last character; for example, "abc" gives caret position 3.
    	if (editText != null) {
    		CharSequence text = editText.getText();
    		if (text instanceof Spannable) {
    			Spannable spanText = (Spannable) text;
    			Selection.setSelection(spanText, text.length());
    		}
    	}
    }
    
    
    public void init() {		
		// Row views must carry the tags "inputText" and "inputEdit", and the content container
		// must be tagged "content".
		rootLayout = createPageLayout();
		contentLayout = (LinearLayout)rootLayout.findViewWithTag("content");//获取content
		
		//用户名输入框
		usernameRow = createInputRow(LocalizedStrings.EMAIL_NAME, LocalizedStrings.PLEASE_INPUT_EMAIL, false);//创建用户名输入行
		usernameRow.findViewWithTag("inputText");//文字显示控件
		usernameEdit = (EditText)usernameRow.findViewWithTag("inputEdit");//用户名输入控件
		usernameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		contentLayout.addView(usernameRow);
		
		//密码输入框
		passwordRow = createInputRow(LocalizedStrings.PASSWD_NAME, LocalizedStrings.PLEASE_INPUT_PASSWD, true);//创建密码输入行
		passwordRow.findViewWithTag("inputText");//文字显示控件
		passwordEdit = (EditText)passwordRow.findViewWithTag("inputEdit");//密码输入控件
		// Next moves from the password field to the confirmation field, and Done on the
		// confirmation field submits through the editor action listener.
		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		contentLayout.addView(passwordRow);
		
		//确认密码输入框
		confirmRow = createInputRow(LocalizedStrings.CONFIRM_NAME, LocalizedStrings.PLEASE_CONFIRM_PASSWD, true);//创建确认密码输入行
		confirmRow.findViewWithTag("inputText");//文字显示控件
		confirmEdit = (EditText)confirmRow.findViewWithTag("inputEdit");//确认密码输入控件
		confirmEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		contentLayout.addView(confirmRow);
		
		//确认协议
		TextView msgTextView = createHintView(LocalizedStrings.GAMEPAD_TIP);
		contentLayout.addView(msgTextView);
		
		//注册按钮
		registerButton = getButton(LocalizedStrings.REGISTER);
		contentLayout.addView(registerButton);
		
		//设置布局
		setContentView(rootLayout);
		
		//设置监听
		setOnClickListener();
    }

    @Override
	public void onClick(View v) {
    	if(v == registerButton) {//注册按钮
    		// The username is checked first (non-empty, at most 50 characters, isValidUsername),
    		// then the password rules, then an exact match with the confirmation, then the
    		// network, and finally illegal characters in the username. For example, "abc123" with
    		// confirmation "abc124" stops at TWO_PASSWD_INCONSISTENT.
    		boolean isEnable = false;
    		// The fields are read without null checks, so onClick relies on init having run first.
    		username = usernameEdit.getText().toString();
    		password = passwordEdit.getText().toString();
    		confirmPassword = confirmEdit.getText().toString();
    		
    		if(username == null || "".equals(username)) {
    			showMessage(LocalizedStrings.EMPTY_INPUT);
    		}else if(username.length() < 0 || username.length() > 50) {
    			showMessage(LocalizedStrings.INPUT_TOO_LONG);
    		}else if (!BitmapUtils.isValidUsername(username)) {
    			showMessage(LocalizedStrings.PLEASE_INPUT_EMAIL);
    		}else if(password == null || "".equals(password)) {
    			showMessage(LocalizedStrings.EMPTY_INPUT);
    		}else if(password.length() < 6 || password.length() > 12) {
    			showMessage(LocalizedStrings.PLEASE_INPUT_PASSWD);
    		}else if (BitmapUtils.hasIllegalChar(password)) {
    			showMessage(LocalizedStrings.INPUT_FORMAT_INCORRECT);
			}else if (!BitmapUtils.isValidPassword(password)) {
				showMessage(LocalizedStrings.INPUT_FORMAT_INCORRECT);
			}else if(confirmPassword == null || "".equals(confirmPassword)) {
    			showMessage(LocalizedStrings.PLEASE_CONFIRM_PASSWD);
    		}else if(!confirmPassword.equals(password)) {
    			showMessage(LocalizedStrings.TWO_PASSWD_INCONSISTENT);
    		}else if(!BitmapUtils.isNetworkAvailable(this)) {
				showMessage(LocalizedStrings.NO_AVAILABLE_NETWORK);
			}else if (BitmapUtils.hasIllegalChar(username)) {
				showMessage(LocalizedStrings.INPUT_FORMAT_INCORRECT);
			}else {
    			isEnable = true;
    		}
    		
    		if(isEnable) {//验证通过,发起请求
    			registerButton.setText(LocalizedStrings.getString(this, LocalizedStrings.REGISTING_PROMPT));//按钮显示改为提交中
        		registerButton.setBackgroundColor(Color.parseColor("#CACACA"));// 改颜色，设为不可点击
        		// Disabling the button also blocks the editor action, which submits only while the
        		// button is enabled.
        		registerButton.setEnabled(false);
	    		final UserRegisterActivity activity=this;
    			((BrisatoPaymentServiceImpl)mPaymentService).requestRegister(username, password, new OnRegisterProcessListener() {
					
					@Override
					public void onRegisterRes(BrisatoAccount account, int code) {
						// An already-registered email keeps the screen open. Success and a failed
						// validation mail both finish with RESULT_OK, each after a long message.
						// The button is restored after every outcome.
						if (code == BrisatoAccount.STATE_REG_ALREADY_USER) {
		    				activity.showMessageLong(LocalizedStrings.EMAIL_HAS_REGISTED);
		    				
		    			}else if(code == BrisatoAccount.STATE_REG_SUCC) {
		    				activity.showMessageLong(LocalizedStrings.REGISTE_SUCCESS);
		    				activity.setResult(RESULT_OK);
		    				activity.finish();
		    			}else if(code == BrisatoAccount.STATE_REG_VALIDATE_FAILED) {
		    				activity.showMessageLong(LocalizedStrings.MAIL_SENT_FAILED);
		    				activity.setResult(RESULT_OK);
		    				activity.finish();
		    			}else {//注册失败
		    				activity.showMessage(LocalizedStrings.HTTP_REGISTE_FAIL_PROMPT);
		    			}
						activity.registerButton.setText(LocalizedStrings.getString(activity, LocalizedStrings.REGISTER));//按钮显示恢复为提交
			    		activity.registerButton.setBackgroundColor(Color.parseColor("#0EA7FF"));// 改颜色，设为可点击
			    		activity.registerButton.setEnabled(true);
					}
				});
    			
    		}else if(v == null) {
	    		finish();
	    	}
    		
    	}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Restores the copied field values and carets. Focus is restored from currentId; a
		// non-positive id only logs a message.
		super.onConfigurationChanged(newConfig);
		if(username != null && !"".equals(username)) {//恢复用户名
			usernameEdit.setText(username);
		}
		
		if(password != null && !"".equals(password)) {//恢复密码
			passwordEdit.setText(password);
		}
		
		// The confirmation is written back only when it is non-empty and equals the current
		// password.
		if(confirmPassword != null && !"".equals(confirmPassword) && confirmPassword.equals(password)) {//恢复确认密码
			confirmEdit.setText(confirmPassword);
		}
		
		moveCursorToEnd(usernameEdit);
		moveCursorToEnd(passwordEdit);
		moveCursorToEnd(confirmEdit);
		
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
        
        // The payment service must be assigned here before useNoDriverService is called on it.
        registerPaymentService();//注册支付服务，加载默认资源
        
        // With the no-driver service, the form is built right away instead of waiting for the
        // ready callback.
        if(((BrisatoPaymentServiceImpl)mPaymentService).useNoDriverService(this)){
        	init();
	    } 
    }

    /**
     * 实现OnPaymentServiceListener接口
     */
    @Override
    public void onPaymentServiceReady(boolean isSucc) {
    	super.onPaymentServiceReady(isSucc);
    	// The form is rebuilt on every ready callback, whether isSucc is true or false.
    	init();
    }
    

    public void setOnClickListener() {
    	final UserRegisterActivity activity = this;
    	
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
				// Keeps username in step with the field for onConfigurationChanged.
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
				activity.password = s.toString();
			}
		});
    	
    	confirmEdit.addTextChangedListener(new TextWatcher() {
			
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
				// Keeps confirmPassword in step with the field for onConfigurationChanged.
				activity.confirmPassword = s.toString();
			}
		});
    	
    	confirmEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done or action id 0 (IME_NULL) submits only while the button is enabled.
				// Returning false keeps the default editor behaviour.
				if((actionId == EditorInfo.IME_ACTION_DONE || actionId == 0) && activity.registerButton != null
						&& activity.registerButton.isEnabled()) {
					activity.onClick(activity.registerButton);
				}
				return false;
			}
		});
    	
    	
    	registerButton.setOnClickListener(this);
    	

	}
    
}
