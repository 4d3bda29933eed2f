/*
 * Runs one payment call on the calling thread and returns a resultStatus/memo/result string. The
 * data is normalized and hashed to an id that keys a session in the shared ServiceRegistry. A
 * repeat call whose session is already waiting gets an immediate status 4000 reply. Otherwise the
 * session starts, its waiter gets the data and start time, and the thread pauses until the waiter
 * is done. Exceptions become status 4000, and the callback, session and registry key are cleaned
 * up in finally.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.util.Log;

import com.alipay.test.ui.core.EventObject;
import com.alipay.trobot.external.DefaultMesssageHandler;

import transaction.PayCallback;
import transaction.PayResultWaiter;
import transaction.PayTransaction;
import transaction.ServiceRegistry;
import logging.Logger;
import environment.Environment;
import util.ErrorReporter;
import util.PayHashUtils;
import util.PayStringUtils;

public class PayUtils {
	
	public static String runPay(String data) {
		
        String result = null;
		ServiceRegistry registry = null;
		PayTransaction session = null;
        PayCallback callback = null;
        String nData = null;
        int hash = 0;
        int pid = 0;
        long start = 0l;
        boolean exists = false;
        boolean create = false;
        boolean waiting = false;
    	Log.d("alipay", data);
		start = System.currentTimeMillis();
		registry = ServiceRegistry.getInstance();
		// Inputs that normalize to the same string get the same id, and that id is the registry
		// key.
		nData = PayStringUtils.normalize(data);
		hash = PayHashUtils.toId(nData);
		pid = Binder.getCallingPid();
        try {
    		exists = registry.hasSession(hash);
    		
    		if(!exists)
    			create = false;
    		else {
    			// A session owned by a different calling pid is reused and bound, and
    			// createSession is skipped.
    			session = registry.getSession(hash);
    			if(session == null)
    				create = false;
    			else if(exists && pid != session.getPid())
    				create = true;
    		}
    		
    		// With no session from another pid, createSession is tried; a null return leaves
    		// create false, and only that case allows the early 4000 reply below.
    		if(!create) {
    			session = registry.createSession(hash);
    			create = session != null;
    		}
    		if(create && session != null)
    			ServiceRegistry.bindTransaction(registry, session);
    		session = registry.getSession(hash);
    		session.init(nData);
    	
    		// the same order is already waiting for a result in this process
    		if(exists && !create && session.getState().isWaiting()) {
    			waiting = true;
    			return buildResultString(
    					Environment.getInstance().getConfig().getPayUrl(), 
    					"4000", "");
    		}
    		
    		session.getState().start();
    		registry.release();
    		PayResultWaiter waiter = session.getWaiter();
    		waiter.start(nData, start);
    		callback = session.getCallback();
    		if(callback != null)
    			callback.onStart(session);
    		
    		// block until the waiter has a result
    		do {
    			// Busy-waits: each pass checks the waiter and otherwise calls session.pause(),
    			// with no timeout in this loop.
    			if (waiter.isDone())
    				break;
    			session.pause();
    		} while(true);
    		
    		result = waiter.getResult();
        } catch (Exception e) {
        	ErrorReporter.report(e);
			Logger.getInstance().logException(e, "crash");
			// Here the memo comes from code 4000, unlike the early reply, whose memo is the
			// configured pay URL.
			result = buildResultString(PayResultInfo.fromCode(4000).getMemo(), "4000", "");
        } finally {
            // Runs on every exit. The key is removed from the registry, except after the early 4000
            // return, whose session the first call still waits on.
            if(callback != null)
    			callback.onEnd(session);
            if(session != null)
            	session.release();
            if(!waiting)
            	registry.remove(hash);
    	
            if(Environment.getInstance().getConfig().isLogEnabled())
    		try {
    			DefaultMesssageHandler.getInstance()
    				.onChangeEvent(EventObject.OnDestroy, nData);
    		} catch (Exception e1) {	
    		}
        }
    	
        // Reached only when no return ran inside try, so the early 4000 reply is neither timed nor
        // trimmed; the span includes all waiting.
        long span = System.currentTimeMillis() - start;
    	Logger.getInstance().logDuration(span, "pay time span");
    	
    	Log.i("alipay", result.trim());
    	return result.trim();
	}
	
	/**
	 * For example, ("m", "4000", "") gives
	 * "resultStatus={4000};memo={m};result={}".
	 */
	public static String buildResultString(String memo, String status, String result) {
		// Arguments come as (memo, status, result), unlike PayResultHolder.formatResult, which
		// takes (status, memo, result).
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("resultStatus={");
		stringbuffer.append(status);
		stringbuffer.append("}");
		stringbuffer.append(";memo={");
		stringbuffer.append(memo);
		stringbuffer.append("}");
		stringbuffer.append(";result={");
		stringbuffer.append(result);
		stringbuffer.append("}");
		return stringbuffer.toString();
	}
}
