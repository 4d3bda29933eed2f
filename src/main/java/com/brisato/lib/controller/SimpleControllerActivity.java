/*
 * A base activity that builds its controller service in onCreate and registers itself as every
 * listener. It also installs the L1+R1 close combination and, when the driver check passes,
 * registers the service. Each key and generic motion event goes to handleExternalInput first and
 * reaches normal view dispatch only if the service leaves it. Lifecycle calls are forwarded,
 * onResume also reapplies full screen, and onDestroy unregisters and drops the service.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * An activity that a gamepad drives: its key and motion events go to its controller service
 * first, its lifecycle goes on to the service, and the listener calls come back to its hooks.
 */
public class SimpleControllerActivity extends Activity implements
        ControllerService.OnControllerSeviceListener, OnKeyListener, OnSimpleStickListener,
        OnStateListener, CombKeyService.OnCombKeyListener {
    /**
     * Set before onCreate: whether registering needs the driver app (and prompts for it).
     */
    protected boolean isAutoCheckDriver = true;
    protected ControllerService mControllerService;
    protected CombKeyService mCombKeyService;
    protected ContinuesKeyService mContinuesKeyService;
    protected DpadService mDpadService;
    /**
     * Defaults to the START button; setCursorStartKey changes it.
     */
    private int cursorStartKey = KeyEvent.KEYCODE_BUTTON_START;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mControllerService = Controller.getControllerService(this);
        // The cast assumes the service returned by Controller also implements
        // IControllerInternalService; otherwise onCreate throws ClassCastException.
        IControllerInternalService internal = (IControllerInternalService) mControllerService;
        // Listeners are set before register, so the first callbacks after registering already
        // reach this activity.
        mControllerService.setKeyListener(this);
        mControllerService.setSimpleStickListener(this);
        mControllerService.setStateListener(this);
        mControllerService.setControllerServiceListener(this);
        mCombKeyService = internal.getCombKeyService();
        mCombKeyService.setOnCombKeyListener(this);
        // L1 and R1 together ask to close
        mCombKeyService.registerCombKey(new CombKeyService.CombKey("request-close",
                KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1));
        mContinuesKeyService = internal.getContinuesKeyService();
        mDpadService = internal.getDpadService();
        // Set before the install check and register, so the service has the setting when it
        // registers.
        internal.setAutoDriverCheck(isAutoCheckDriver);
        // If the driver app is missing, onCreate returns with the service built but unregistered.
        // Lifecycle forwarding and input dispatch still call it.
        if (isAutoCheckDriver && !mControllerService.checkBrisatoInstall(this, true))
            return;
        try {
            // A failed register is only printed, and the activity carries on with the service
            // unregistered.
            mControllerService.register();
        } catch (ControllerServiceException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The service sees each key first. When it returns true, super is skipped and the views
        // never see the key. Once the service is null, keys go straight to super.
        return (mControllerService != null && mControllerService.handleExternalInput(event))
                || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return (mControllerService != null && mControllerService.handleExternalInput(event))
                || super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mControllerService != null)
            mControllerService.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mControllerService != null) {
            mControllerService.onResume();
            mControllerService.handleFullScreenMode();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mControllerService != null)
            mControllerService.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mControllerService != null)
            mControllerService.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mControllerService != null) {
            // Unregistered after super.onDestroy, then set to null, so input arriving later falls
            // through to the plain Activity dispatch.
            mControllerService.unregister();
            mControllerService = null;
        }
    }

    /**
     * The exit tip of VR mode answers here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Casts to ControllerServiceImpl, which holds handleActivityResult. The request and result
        // codes are passed on, but the Intent is not.
        if (mControllerService != null)
            ((ControllerServiceImpl) mControllerService).handleActivityResult(requestCode,
                    resultCode);
    }

    @Override
    public void onControllerServiceReady(boolean isSucc) {
    }

    @Override
    public void onControllerStateChanged(int playerOrder, int state, ControllerDevice device) {
    }

    @Override
    public void onBluetoothStateChanged(int state) {
    }

    /**
     * The cursor start key shows the cursor; while it shows, the cursor takes that key to hide.
     */
    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
        // Creates the cursor only when it is not already showing, so a repeated press does not
        // create it twice. With cursorStartKey set to -1, no key code matches.
        if (keyCode == cursorStartKey && mControllerService != null
                && !mControllerService.getCursorService().isCursorShow())
            mControllerService.getCursorService().createCursor();
    }

    @Override
    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
    }

    @Override
    public void onLeftStickChanged(int playerOrder, float x, float y) {
    }

    @Override
    public void onRightStickChanged(int playerOrder, float x, float y) {
    }

    @Override
    public void onCombKeyEventStart(String action, int keyCode, CombKeyService.CombKey combKey) {
    }

    /**
     * Changes the cursor image through the cursor service; it does nothing before onCreate or
     * after onDestroy.
     */
    public void setArrowResId(int resId) {
        if (mControllerService != null)
            mControllerService.getCursorService().setCursorResource(resId);
    }

    /**
     * The left stick presses the arrow keys, in eight directions.
     */
    public void enableStickSimDir8() {
        if (mControllerService != null) {
            // Eight directions are set before the simulation starts, so the first stick event
            // already uses them.
            StickSimService stickSim = ((IControllerInternalService) mControllerService)
                    .getStickSimService();
            stickSim.setDir8(true);
            stickSim.startStickSim();
        }
    }

    /**
     * -1 for no key.
     */
    public void setCursorStartKey(int keyCode) {
        // The value is not checked. It is compared on each key down, so a change takes effect on
        // the next press.
        cursorStartKey = keyCode;
    }
}
