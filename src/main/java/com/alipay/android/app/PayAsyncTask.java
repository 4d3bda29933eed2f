/*
 * Runs a payment in the background: it builds a session from the context, save flag and pay data,
 * and writes it to default shared preferences only when its status is 9000.
 */
package com.alipay.android.app;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

public class PayAsyncTask extends AsyncTask {

	private Context context;
	private boolean saveResult;
	private String payData;
	
	public PayAsyncTask(Context context, boolean saveResult, String payData) {
		this.context = context;
		this.saveResult = saveResult;
		this.payData = payData;
	}
	
	@Override
	protected Object doInBackground(Object[] objs) {
		return doPay();
	}

	protected Void doPay(Void ... params) {
		PayRequestBuilder builder = new PayRequestBuilder(context, saveResult, payData);
        PaySession session = builder.build();
        // A null session or any other status leaves preferences untouched, and the task's result
        // is always null.
        if(session != null && session.resultStatus == 9000)
            session.persist(PreferenceManager.getDefaultSharedPreferences(context));
        return null;
    }
	
}
