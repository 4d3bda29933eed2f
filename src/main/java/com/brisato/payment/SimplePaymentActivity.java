/*
 * An Activity base class that ties game controller input and the payment service into the activity
 * lifecycle. onCreate gets the controller service, installs this activity as its key, stick, state
 * and service listener, and registers it if it is not yet enabled. It then gets the payment
 * service and registers it with this activity as the listener. Start, resume, pause and stop are
 * forwarded to the controller service, and resume and pause also switch the payment service's
 * enable flag. onDestroy unregisters both services and nulls both fields. Key and joystick events
 * go to the controller service first, and the listener callbacks are empty hooks for subclasses.
 */
package com.brisato.payment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ControllerServiceException;
import com.brisato.lib.controller.OnKeyListener;
import com.brisato.lib.controller.OnSimpleStickListener;
import com.brisato.lib.controller.OnStateListener;

/**
 * 简单支付界面<br>
 * 提供基本支付功能、以及游戏手柄接入支持<br>
 */
public class SimplePaymentActivity extends Activity implements ControllerService.OnControllerSeviceListener,
		OnKeyListener, OnSimpleStickListener, OnStateListener, BrisatoPaymentService.OnPaymentSeviceListener {

    /**
     * Set in onCreate and nulled in onDestroy, which is why the lifecycle and dispatch methods
     * check it for null before use.
     */
    protected ControllerService mControllerService;
    /**
     * Obtained from BrisatoPayment in onCreate, registered with this activity as its listener, and
     * released and nulled in onDestroy.
     */
    protected BrisatoPaymentService mPaymentService;
    
    /**
     * 处理手柄摇杆事件
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // The controller service gets the first chance at joystick motion. A true result marks the
        // event consumed so the framework never dispatches it. If the service is null or declines
        // the event, normal dispatch continues.
        if (mControllerService != null
                && mControllerService.handleExternalInput(event)) {//处理手柄摇杆事件
            return true;
        } else {
            return super.dispatchGenericMotionEvent(event);
        }
    }

    /**
     * 处理手柄按键事件
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Key events follow the same order: if handleExternalInput returns true, the key never
    	// reaches views or the default key handling.
    	if (mControllerService != null
    			&& mControllerService.handleExternalInput(event)) {//处理手柄按键事件
    		return true;
    	}else {
    		return super.dispatchKeyEvent(event);
    	}
    }

    /**
     *  获取手柄服务
     */
    public ControllerService getControllerService() {
        // Returns null before onCreate has run and after onDestroy.
        return mControllerService;
    }

    /**
     * 检测是否连接手柄
     */
    public boolean hasDeviceConnected() throws ControllerServiceException {
        // Throws rather than returning false, so a caller can tell "no controller service" apart
        // from "no controller connected".
        if (mControllerService != null) {
            return mControllerService.hasDeviceConnected();
        } else {
            throw new ControllerServiceException("Controller Service is not connected to driver, please install your driver first and wait for connection build");
        }
    }
    
    /**
     * 手柄服务是否可用
     */
    public boolean isControllerServiceEnable() {
        // Returns false when the field is null, so callers may use it at any lifecycle stage
        // without their own null check.
        return (mControllerService != null && mControllerService.isServiceEnable());
    }
    
    /**
     * 支付服务是否可用
     */
    protected boolean isServiceEnable() {
        // Has no null guard, so it needs mPaymentService to be set, which is true between onCreate
        // and onDestroy.
        return mPaymentService.isServiceEnable();
    }
    
    /**
     * Empty hook from the controller service listener; subclasses override it to react to the
     * state code.
     */
    @Override
    public void onBluetoothStateChanged(int state) {
    }

    /**
     * 手柄按键按下<br>
     * player: 手柄序列号<br>
     * keyCode：按键值<br>
     * (此方法为OnKeyListener接口方法)
     */
    @Override
    public void onControllerKeyDown(int player, int keyCode, ControllerKeyEvent event) {

    }

    /**
     * 手柄按键抬起<br>
     * player: 手柄序列号<br>
     * keyCode：按键值<br>
     * (此方法为OnKeyListener接口方法)<br>
     */
    @Override
    public void onControllerKeyUp(int player, int keyCode, ControllerKeyEvent event) {
    }

    /**
     * 手柄服务准备完毕回调<br>
     * 同时通知NibiruPaymentService设置手柄支付状态<br>
     */
    @Override
    public void onControllerServiceReady(boolean isSucc) {
    	if(mPaymentService != null) {
    		// Passes the negation of isSucc to setControllerEnable. The null check matters because
    		// onCreate registers the controller service before it assigns mPaymentService, so this
    		// callback may run while the field is still null.
    		mPaymentService.setControllerEnable(!isSucc);
    	}
    }

    /**
     * 手柄状态改变监听<br>
     * 此方法为OnStateListener接口方法
     */
    @Override
    public void onControllerStateChanged(int player, int state, ControllerDevice device) {
    }

    /**
     * 界面创建
     * 此方法为Activity创建方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //获取手柄服务
        mControllerService = Controller.getControllerService(this);
        mControllerService.setKeyListener(this);
        mControllerService.setSimpleStickListener(this);
        mControllerService.setStateListener(this);
        mControllerService.setControllerServiceListener(this);
        // onCreate runs on the main thread, so this Handler is bound to the main looper and is set
        // before register is called.
        mControllerService.setHandler(new Handler());
        
        //手柄服务未启用时注册手柄服务
        if (mControllerService != null  && !mControllerService.isServiceEnable()) {
            try {
                // A failed registration is only printed; onCreate still goes on to obtain and
                // register the payment service.
                mControllerService.register();
            } catch (ControllerServiceException e) {
                e.printStackTrace();
            }
        }

        //获取支付服务
        mPaymentService = BrisatoPayment.getPaymentService();
        //注册支付服务
        mPaymentService.registerService(SimplePaymentActivity.this, this);
    }

    /**
     * 此方法为Activity页面销毁方法
     */
    @Override
    protected void onDestroy() {
        // After both services are unregistered and nulled, the null-checked dispatch and lifecycle
        // methods do nothing.
        super.onDestroy();
        //注销手柄服务
        if (mControllerService != null) {
            mControllerService.unregister();
            mControllerService = null;
        }
        //注销支付服务
        if (mPaymentService != null) {
            mPaymentService.unregisterService();
            mPaymentService = null;
        }
    }
    
    /**
     * 左摇杆事件<br>
     * player；手柄序列号<br>
     * sensitivityX：左摇杆横轴坐标<br>
     * sensitivityY：左摇杆竖轴坐标<br>
     * (此方法为OnSimpleStickListener接口方法)
     */
    @Override
    public void onLeftStickChanged(int player, float sensitivityX,
            float sensitivityY) {

    }
    
    /**
     * 界面暂停
     * 此方法为Activity页面暂停方法
     */
    @Override
    protected void onPause() {
        super.onPause();
        //暂停手柄服务
        if (mControllerService != null) {
            // The keep-screen-on flag is cleared whenever the controller service exists, so the
            // screen may sleep while the activity is in the background.
            mControllerService.onPause();// 手柄服务暂停
            setScreenOnMode(false);
        }        
        if(mPaymentService != null) { 
        	// Paired with setEnable(true) in onResume, so the payment service is enabled only
        	// while this activity is in the foreground.
        	mPaymentService.setEnable(false);//当前activity停止
        }
    }   

    /**
     * 支付服务就绪回调<br>
     * isSucc；true - 服务就绪<br>
     * false - 服务不可用<br>
     */
    @Override
    public void onPaymentServiceReady(boolean isSucc) {
        // Only logs the result; subclasses override this to build their screens once the service
        // answers.
        Log.e("SimplyPaymentActivity", "isSucc " + isSucc);
    }

    /**
     * 界面恢复
     * 此方法为Activity界面恢复方法
     */
    @Override
    protected void onResume() {
        super.onResume();
        //开启手柄服务
        if (mControllerService != null) {
            mControllerService.onResume();// 手柄服务开启
            // The screen is kept on only if a controller is already connected when the activity
            // resumes; otherwise the flag stays cleared from onPause.
            mControllerService.handleFullScreenMode();
            if (mControllerService.hasDeviceConnected()) {
                setScreenOnMode(true);
            }
        }
        
        if(mPaymentService != null) { 
        	mPaymentService.setEnable(true);//当前activity开启
        }
    }
    
    /**
     * 右摇杆事件<br>
     * player；手柄序列号<br>
     * sensitivityX：右摇杆横轴坐标<br>
     * sensitivityY：右摇杆竖轴坐标<br>
     * (此方法为OnSimpleStickListener接口方法)
     */
    @Override
    public void onRightStickChanged(int player, float sensitivityX,
            float sensitivityY) {
    }

    /**
     * 此方法为Activity界面开始时调用
     */
    @Override
    protected void onStart() {
        super.onStart();
        //启动手柄服务
        if (mControllerService != null) {
            // Forwards the start step to the controller service; onStop forwards the matching stop
            // step.
            mControllerService.onStart();// 手柄服务启动
        }
    }

    /**
     * 此方法为Activity界面停止时调用
     */
    @Override
    protected void onStop() {
        super.onStop();
        //停止手柄服务
        if (mControllerService != null) {
            mControllerService.onStop();// 手柄服务停止
        }
    }

    /**
     * 设置手柄操作手势<br>
     * resId: 鼠标资源ID<br>
     */
    public void setArrowResId(int resId) {
        // Does nothing when either the controller service or its cursor service is absent.
        if (mControllerService != null && mControllerService.getCursorService() != null) {
            mControllerService.getCursorService().setCursorResource(resId);
        }
    }

    /**
     * 设置活动界面切换至前台时屏幕常亮方式
     */
    protected void setScreenOnMode(boolean isScreenOn) {
        // setFlags with FLAG_KEEP_SCREEN_ON as both value and mask changes only that bit and
        // leaves the other window flags as they were.
        if(isScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    /**
     * 是否开启游戏输入引导<br>
     * true：打开游戏输入引导<br>
     * false：关闭游戏输入引导<br>
     */
    public void showGameGuide(boolean isShowGuide) {
        if (mControllerService != null) {
            // Does nothing once onDestroy has nulled the service.
            mControllerService.showGameGuide(isShowGuide);
        }
    }

    /**
     * 开启手柄操作图标<br>
     * resId: 鼠标资源ID<br>
     */
    public void startCursorMode(int resId) {
        if (mControllerService != null && mControllerService.getCursorService() != null) {
            // Uses the same guards as setArrowResId, but calls createCursor instead of
            // setCursorResource.
            mControllerService.getCursorService().createCursor(resId);
        }
    }
}
