/*
 * The API a game or SDK uses to get gamepad input. A client sets its listeners, registers,
 * forwards its own KeyEvents and MotionEvents through handleExternalInput, and calls the lifecycle
 * hooks from its activity. It can also read key and stick state by player order and reach the
 * cursor. The listeners hear the results.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The gamepad service of one activity or service: it turns the gamepad events handed to
 * handleExternalInput into listener calls and key and stick state, and draws the cursor.
 */
public interface ControllerService {
    interface OnControllerSeviceListener {
        /**
         * isSucc is whether registration succeeded.
         */
        void onControllerServiceReady(boolean isSucc);
    }

    void setKeyListener(OnKeyListener listener);

    void setStickListener(OnStickListener listener);

    void setSimpleStickListener(OnSimpleStickListener listener);

    void setStateListener(OnStateListener listener);

    void setControllerServiceListener(OnControllerSeviceListener listener);

    /**
     * The handler that the listeners are called on; the main thread's by default.
     */
    void setHandler(Handler handler);

    /**
     * Whether the driver app is installed; with prompt, tells the user to install it when not.
     */
    boolean checkBrisatoInstall(Context context, boolean prompt);

    /**
     * Throws when there is no context to register with. The outcome reaches the service listener.
     */
    void register() throws ControllerServiceException;

    void register(Context context) throws ControllerServiceException;

    void unregister();

    void setEnable(boolean enable);

    boolean isServiceEnable();

    boolean hasDeviceConnected();

    void showGameGuide(boolean show);

    /**
     * The array is indexed by Android key code, with 1 for down and 0 for up.
     */
    int[] getKeyStateMap(int playerOrder);

    int getKeyState(int playerOrder, int keyCode);

    float getStickState(int playerOrder, int axis);

    /**
     * Returns whether the event was consumed, so the caller knows whether to keep passing it on.
     */
    boolean handleExternalInput(KeyEvent event);

    boolean handleExternalInput(MotionEvent event);

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void handleFullScreenMode();

    CursorService getCursorService();

    void setEnableFullScreenMode(boolean enable);

    void setHostController(boolean host);

    boolean isSupportEnable();
}
