/*
 * Builds the controller setup shared by the payment screens. It turns off automatic driver checks,
 * push, the game guide and the L1+R1 close combination, makes the stick act as eight directions,
 * and keeps full-screen mode in step with the stored preference. onCreate runs the superclass
 * setup, then initController, then sets the full-screen flag. After that, onResume, the
 * service-ready callback and every controller state change all call checkFullScreen, which works
 * the flag out again each time. initController casts mControllerService to
 * IControllerInternalService, so that service object must implement the interface.
 */
package com.brisato.payment.nodriver.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.brisato.lib.controller.CombKeyService;
import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.IControllerInternalService;
import com.brisato.lib.controller.SimpleControllerActivity;
import com.brisato.payment.PaymentConfig;
import com.brisato.payment.gen.util.AccountPreferences;
import com.brisato.payment.gen.util.LogUtil;
import com.brisato.payment.gen.util.BrisatoSettings;

public class BrisatoControllerActivity extends SimpleControllerActivity
    implements IControllerInternalService.OnInternalStateChanged
{
	protected static final String TAG = "BrisatoControllerActivity";
	
	protected IControllerInternalService mControllerInternalService;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the superclass setup already sees automatic driver
		// checking switched off.
		this.isAutoCheckDriver = false;
		super.onCreate(savedInstanceState);
		initController();
		if(this.mControllerService != null)
		{
			// Runs after initController, so this call sets the startup full-screen flag; this
			// overload always leaves it off until checkFullScreen recomputes it.
			this.mControllerService.setEnableFullScreenMode(false);
		}
	}

	/**
	 * Lets a subclass choose the startup full-screen flag; checkFullScreen still replaces it on
	 * resume, when the service becomes ready, or when a controller changes state.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean bEnableFullScreen)
	{
		this.isAutoCheckDriver = false;
		super.onCreate(savedInstanceState);
		initController();
		if(this.mControllerService != null)
		{
			this.mControllerService.setEnableFullScreenMode(bEnableFullScreen);
		}
	}
	
    /*
     * 连接前准备操作放这里：控制的默认属性
     */
    private void initController()
    {
    	// Starts in windowed mode; both onCreate overloads set the flag again right after this
    	// method returns.
    	mControllerService.setEnableFullScreenMode(false);
        BrisatoSettings.init(this);
        this.mControllerService.setHostController(false);

        // Passing false removes the "request-close" combination, so L1+R1 never reaches
        // onReqAppClose unless a subclass turns it back on.
        setSupportCombKey(false);
        //将连续方向键设置成八方向
        enableStickSimDir8();

        // The cast throws ClassCastException if the controller service does not implement
        // IControllerInternalService; this activity then registers itself as the listener for
        // internal state changes.
        this.mControllerInternalService = (IControllerInternalService)this.mControllerService;
        this.mControllerInternalService.setInternalStateListener(this);
        this.mControllerInternalService.setEnablePush(false); // 关闭PUSH功能
        this.mControllerInternalService.setAutoGameGuide(false);
        this.mControllerInternalService.setAutoDriverCheck(false);
        // The arrow drawable is looked up by its resource name at runtime through PaymentConfig.
        this.setArrowResId(PaymentConfig.getDrawableId("arrow", this));
        setSupportContinuesKey(true);
        
        setCursorStartKey(-1);
    }
    
    @Override
    protected void onResume()
    {
      super.onResume();
      if (this.mControllerService != null)
      {
        this.mControllerService.setHostController(false);
        checkFullScreen();
      }
    }
    
    public void checkFullScreen()
    {
	    	if(this.mControllerService != null)
	      {

	        AccountPreferences prefs = AccountPreferences.getInstance(this);
	        this.mControllerService.setHostController(false);
	        boolean bEnableFullScreen = false;
	        // Full screen needs both a non-TV device and the stored preference; for example, a TV
	        // with the preference on still stays windowed.
	        if ((!BrisatoSettings.isTV) && prefs.isFullScreen())
	        {
	          bEnableFullScreen = true;
	        }
	        this.mControllerService.setEnableFullScreenMode(bEnableFullScreen);
	        // The flag is stored first, so handleFullScreenMode runs with the value just computed.
	        this.mControllerService.handleFullScreenMode();
	      }
    }
    
    @Override
    public void onCombKeyEventStart(String action, int action_key_code, CombKeyService.CombKey combKey)
    {
      super.onCombKeyEventStart(action, action_key_code, combKey);
      LogUtil.error(TAG, "COMB KEY START: " + action);
      // Only the "request-close" combination leads to a close request; every other combination is
      // only logged.
      if (action.equals("request-close"))
      {
        onReqAppClose();
      }
    }
    
    /**
     * Empty hook; a subclass overrides it to react when the close combination fires.
     */
    public void onReqAppClose() { }
    
    @Override
    public void onPackageChanged(String name)
    {
      
    }
    
    @Override
    public void onControllerServiceReady(boolean ready)
    {
      LogUtil.error(TAG, "REG CONTROLLER SERVICE RES: " + ready);
      super.onControllerServiceReady(ready);
      if (ready)
      {
        if (this.mControllerService != null)
        {
          // Copies the service's support flag into the shared static BrisatoSettings.isPayEnabled,
          // so code that reads it sees the value only after the service reports ready.
          BrisatoSettings.isPayEnabled = this.mControllerService.isSupportEnable();
        }
        checkFullScreen();
      }
    }
    
    @Override
    public void onControllerStateChanged(final int index, final int state, ControllerDevice device)
    {
      super.onControllerStateChanged(index, state, device);
      LogUtil.error(TAG, "Controller state changed: " + state);
      // Every controller connection state change runs the full-screen check again.
      checkFullScreen();
    }
    
    @Override
    public void onError(String errMsg)
    {
      
    }
    
    @Override
    protected void onStart()
    {
      super.onStart();
    }
    
    @Override
    protected void onStop()
    {
      super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
      super.onDestroy();
      // Releases ControllerKeyUtil only after the superclass teardown has finished.
      ControllerKeyUtil.release();
    }
    
    protected void setSupportCombKey(boolean support)
    {
      // Adding and removing both use the "request-close" name, so the close request is switched on
      // or off as a single entry; adding pairs L1 with R1.
      if (!support)
      {
        this.mCombKeyService.removeCombKey("request-close");
      }
      else
      {
    	  this.mCombKeyService.registerCombKey(new CombKeyService.CombKey("request-close", KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1));
    	  this.mCombKeyService.setIntervalTime(55);
      }
    }
    
    /**
     * 是否支持连续键.
     */
    protected void setSupportContinuesKey(boolean support)
    {
    	// true registers every continuous key and false unregisters them all; initController turns
    	// them on.
    	if(!support)
      {
    		this.mContinuesKeyService.unregisterContinuesKeyAll();
      }
      else
      {
    	  this.mContinuesKeyService.registerContinuesKeyAll();
      }
    }
}
