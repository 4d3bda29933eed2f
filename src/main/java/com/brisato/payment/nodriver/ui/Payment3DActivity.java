/*
 * Shows a side-by-side payment screen in VR mode, with two copies of the content text, tip,
 * selector and pay button. Both copies get the same text and share one adapter. initView builds
 * both halves, sets the gap between them from the "midSpan" intent extra, then picks one of three
 * states: not logged in, not enough coins, or ready to pay. payReady is set only in the ready
 * state; before that, any controller key closes the activity and both buttons act as exit buttons.
 * onClick, onPaying and onPayResult call the superclass handling and add the second button's
 * behaviour on top.
 */
package com.brisato.payment.nodriver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.gen.adapter.ChargeItemAdapter;

public class Payment3DActivity extends PaymentActivity
{
	private TextView payContent2;
	private TextView payTip2;
	private TextView paySel2;
	private Button payBtn2;
	private RelativeLayout leftPart;
	private RelativeLayout rightPart;
	private GridView payList2;	
	/**
	 * Default gap factor; initView replaces it with the "midSpan" intent extra, using the same
	 * default when the extra is absent.
	 */
	private float midSpan = 0.004f;
	/**
	 * Stays false unless the account is logged in and has enough coins; onControllerKeyDown reads
	 * it.
	 */
	private boolean payReady = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.mControllerInternalService != null)
		{
			this.mControllerInternalService.setVRMode(true);
		}
	}

	@Override
	protected void initView(){
		// When the service or the order is missing, no layout is set and payBtn2 stays null, which
		// is why onPaying and onPayResult check it for null.
		if(mPaymentService!=null && mOrder!=null)
		{
			double price = mOrder.getPaymentPrice();
			String desc = mOrder.getProductName();

			setContentView(PaymentConfig.getLayoutId("pay3d",this));
			findViewById(PaymentConfig.getViewId("main_payment",this));
			payContent = (TextView)findViewById(PaymentConfig.getViewId("pay_content",this));
			payTip = (TextView)findViewById(PaymentConfig.getViewId("pay_tip",this));
			paySel = (TextView)findViewById(PaymentConfig.getViewId("pay_select",this));
			payBtn = (Button)findViewById(PaymentConfig.getViewId("btn_pay",this));
			payBtn.setOnClickListener(this);
			payList = (GridView)findViewById(PaymentConfig.getViewId("gridview",this));
			payList.setOnItemClickListener(this);

			payContent2 = (TextView)findViewById(PaymentConfig.getViewId("pay_content_2",this));
			payTip2 = (TextView)findViewById(PaymentConfig.getViewId("pay_tip_2",this));
			paySel2 = (TextView)findViewById(PaymentConfig.getViewId("pay_select_2",this));
			payBtn2 = (Button)findViewById(PaymentConfig.getViewId("btn_pay_2",this));
			// Clicks on payBtn2 arrive at this class's onClick, which starts the payment itself.
			payBtn2.setOnClickListener(this);
			payList2 = (GridView)findViewById(PaymentConfig.getViewId("gridview_2",this));

			leftPart = (RelativeLayout)findViewById(PaymentConfig.getViewId("left_part",this));
			rightPart = (RelativeLayout)findViewById(PaymentConfig.getViewId("right_part",this));
			
			//mid span
			Intent intent = getIntent();			
			midSpan = intent.getFloatExtra("midSpan", 0.004f);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);			
			LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams)leftPart.getLayoutParams();
			LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams)rightPart.getLayoutParams();
			// The gap factor is scaled by both xdpi and density and rounded by adding 0.5 before
			// truncating. For example, xdpi 320, density 2.0 and midSpan 0.004 give 2.56 + 0.5 =
			// 3.06, so the margin is 3.
			p1.rightMargin= (int)(dm.xdpi*dm.density*midSpan + 0.5f);
			p2.leftMargin= (int)(dm.xdpi*dm.density*midSpan + 0.5f);

			initData();
			// One adapter feeds both grids, so the two halves always list the same items.
			mAdapter = new ChargeItemAdapter(this, this.methodList, true);
			payList.setAdapter(mAdapter);			
			payList2.setAdapter(mAdapter);			
			payContent.setText(getString(PaymentConfig.getStringId("pay_content",this), desc)+" "
					+getString(PaymentConfig.getStringId("pay_coins",this), price));
			payContent2.setText(getString(PaymentConfig.getStringId("pay_content",this), desc)+" "
					+getString(PaymentConfig.getStringId("pay_coins",this), price));
			// Because both method lists are hidden below, the order is fixed to method index 0.
			selMethod = 0;
			mOrder.setPayMethod(selMethod);

			BrisatoAccount account = mPaymentService.getCurrentAccount();

			paySel.setVisibility(View.GONE);
			payList.setVisibility(View.GONE);		
			
			paySel2.setVisibility(View.GONE);
			payList2.setVisibility(View.GONE);
			
			// Shared by both buttons in the failure states, so pressing either one just closes the
			// screen.
			View.OnClickListener exitListener = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Payment3DActivity.this.finish();
				}
			};

			if(account!=null &&account.isLogin())
			{
				// A shortfall counts only when it is more than 0.0001. For example, coins 9.99995
				// against price 10 differ by 0.00005 and are treated as enough, while 9.99 against
				// 10 shows the no-balance message.
				if(account.getCoins()<mOrder.getPaymentPrice() && Math.abs(account.getCoins()-mOrder.getPaymentPrice())>0.0001)
				{
					// This overload of setText takes a string resource id, so the text replaces
					// the price line built above.
					payContent.setText(PaymentConfig.getStringId("pay_failed_no_balance", this));
					payContent2.setText(PaymentConfig.getStringId("pay_failed_no_balance", this));
					payBtn.setText(PaymentConfig.getStringId("back_to_game", this));
					payBtn2.setText(PaymentConfig.getStringId("back_to_game", this));
					payTip.setText(PaymentConfig.getStringId("pay_op_tip_back",this));
					payTip2.setText(PaymentConfig.getStringId("pay_op_tip_back",this));
					payBtn.setOnClickListener(exitListener);
					payBtn2.setOnClickListener(exitListener);
				}
				else
				{
					if(!account.isEmailVerified())
					{
						// Appends the verification hint to the price text that is already shown;
						// the payment is still allowed.
						payContent.setText(payContent.getText() + "\n\n"+getString(PaymentConfig.getStringId("validate_tip",this)));
						payContent2.setText(payContent2.getText() + "\n\n"+getString(PaymentConfig.getStringId("validate_tip",this)));
					}
					// This is the only branch that allows payment; the two other states leave
					// payReady false.
					payReady = true;
					payTip.setText(PaymentConfig.getStringId("pay_op_tip2",this));
					payBtn.setText(getString(PaymentConfig.getStringId("pay_direct", this)));
					payTip2.setText(PaymentConfig.getStringId("pay_op_tip2",this));
					payBtn2.setText(getString(PaymentConfig.getStringId("pay_direct", this)));
				}
			}
			else
			{
				payContent.setText(PaymentConfig.getStringId("pay_failed_no_login", this));
				payContent2.setText(PaymentConfig.getStringId("pay_failed_no_login", this));
				payBtn.setText(PaymentConfig.getStringId("back_to_game", this));
				payBtn2.setText(PaymentConfig.getStringId("back_to_game", this));
				payTip.setText(PaymentConfig.getStringId("pay_op_tip_back",this));
				payTip2.setText(PaymentConfig.getStringId("pay_op_tip_back",this));
				payBtn.setOnClickListener(exitListener);
				payBtn2.setOnClickListener(exitListener);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// The isEnabled check stops a second start while onPaying has the button disabled; every
		// other view, including payBtn, goes to the superclass.
		if(view == payBtn2 && payBtn2.isEnabled())
		{
			startPay();
		}
		else
		{
			super.onClick(view);
		}
	}

	@Override
	protected void onPaying()
	{
		super.onPaying();
		if(payBtn2 != null)
		{
			// Stays disabled until onPayResult turns it back on, which blocks repeated payments
			// from this button.
			payBtn2.setEnabled(false);
			payBtn2.setText(getString(PaymentConfig.getStringId("pay_ing", this)));
			payBtn2.setBackgroundResource(PaymentConfig.getDrawableId("down_btn", this));
		}
	}
	
	@Override
	protected void onPayResult()
	{
		super.onPayResult();
		if(payBtn2 != null)
		{
			payBtn2.setEnabled(true);
			// Restores the normal background and pay label that onPaying replaced.
			payBtn2.setBackgroundResource(PaymentConfig.getDrawableId("button_press", this));
			payBtn2.setText(getString(PaymentConfig.getStringId("pay_direct", this)));
		}
	}
	
	@Override
	public void onControllerKeyDown(int index, int keyCode, ControllerKeyEvent event)
	{
		// Any controller key closes the screen when payment is not possible, for example in the
		// no-balance or not-logged-in state.
		if (!payReady)
		{
			this.finish();
		}
		else
		{
			super.onControllerKeyDown(index, keyCode, event);
		}
	}
}
