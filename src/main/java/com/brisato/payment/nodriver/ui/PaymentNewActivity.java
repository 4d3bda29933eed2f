package com.brisato.payment.nodriver.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brisato.payment.PaymentConfig;
import com.brisato.payment.gen.adapter.ChargeMethodAdapter;

/**
 * The payment screen with the methods in a list (layout pay_new), one method a row; it pays as
 * PaymentActivity does.
 */
public class PaymentNewActivity extends PaymentActivity {

	@Override
	protected void initView() {
		setContentView(PaymentConfig.getLayoutId("pay_new", this));
		payContent = (TextView) findViewById(PaymentConfig.getViewId("pay_tip1", this));
		payTip = (TextView) findViewById(PaymentConfig.getViewId("pay_tip2", this));
		paySel = (TextView) findViewById(PaymentConfig.getViewId("controller_tip", this));
		payBtn = (Button) findViewById(PaymentConfig.getViewId("btn_pay", this));
		payBtn.setOnClickListener(this);
		payList = (ListView) findViewById(PaymentConfig.getViewId("pay_method_list", this));
		payList.setOnItemClickListener(this);
		initData();
		mAdapter = new ChargeMethodAdapter(this, methodList, false);
		payList.setAdapter(mAdapter);

		payContent.setText(getString(PaymentConfig.getStringId("pay_content", this), mOrder.getProductName()) + " "
				+ getString(PaymentConfig.getStringId("pay_coins", this), mOrder.getPaymentPrice()));
		selMethod = mOrder.getPayMethod();
		// 1024: the user chooses the method; 0: coins
		payTip.setText(PaymentConfig.getStringId(selMethod == 1024 ? "pay_op_tip" : "pay_op_tip2", this));
		if (selMethod == 1024) {
			paySel.setText(PaymentConfig.getStringId("pay_select", this));
			payBtn.setText(getString(PaymentConfig.getStringId("pay_select2", this)));
			if (methods.length > 1) {
				checkControllerMode();
				selMethod = methods[0];
				updateRate();
			}
		} else {
			if (selMethod != 0) {
				paySel.setText(getString(PaymentConfig.getStringId("pay_enable", this))
						+ findPaymentMethod(selMethod).getText());
				updateRate();
			} else {
				payBtn.setText(getString(PaymentConfig.getStringId("pay_direct", this)));
				paySel.setVisibility(View.GONE);
			}
			payList.setVisibility(View.GONE);
		}
	}
}
