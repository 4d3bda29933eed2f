/*
 * Each instance joins a static list of services. A gamepad event taken in by one service updates
 * the device's key or axis state, then passes through that service's cursor, exit handler and
 * stick simulation, and then reaches the listeners of every enabled, open service in the list.
 * register checks the driver (unless that check is off), starts the device watcher and reports
 * readiness on the handler. unregister closes the service and removes it from the list. Key and
 * stick listeners are called on the thread that handed in the event, while readiness and device
 * state are posted to each service's handler.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.brisato.payment.DriverInstaller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The gamepad service. Without the driver app it works in this process: a gamepad event that one
 * service takes in goes to the cursor, the exit handler and the stick simulation of that service,
 * and then to the listeners of every open, enabled service, the way the driver hands its events to
 * every client. So the game and the payment SDK each keep their own listeners.
 */
public final class ControllerServiceImpl implements IControllerInternalService {
    /**
     * A cursor drawn by another process (the driver app). None exists in this process.
     */
    interface ExternalCursor extends ControllerState {
        void createCursor();

        void hideCursor();
    }

    /**
     * Where the cursor is and the screen it is on, for the driver app.
     */
    static final class CursorState {
        int cursorX, cursorY, screenWidth, screenHeight;
        float density;

        void setCursorX(int x) {
            cursorX = x;
        }

        void setCursorY(int y) {
            cursorY = y;
        }

        void setScreenWidth(int width) {
            screenWidth = width;
        }

        void setScreenHeight(int height) {
            screenHeight = height;
        }

        void setDensity(float d) {
            density = d;
        }
    }

    /**
     * Static and copy-on-write, so every service in the process is listed. A loop over it works on
     * the list as it was when the loop began, even if services register or unregister meanwhile.
     */
    private static final List<ControllerServiceImpl> services = new CopyOnWriteArrayList<>();

    private Context context;
    /**
     * The main looper by default. setHandler ignores null, so this field is never null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by unregister and cleared by register. While set, the service takes in no events and
     * receives none from others.
     */
    private boolean closed = false;
    /**
     * What isServiceEnable reports, and what getDeviceByPlayerOrder requires.
     */
    private boolean registered = false;
    /**
     * Cleared on pause and set on resume. A disabled service neither takes in events nor receives
     * them from others.
     */
    private boolean enabled = true;
    /**
     * Only a host controller passes keys to its back-press handler.
     */
    private boolean hostController;
    /**
     * When true, register succeeds only if the driver app is installed.
     */
    private boolean autoDriverCheck = true;
    private boolean fullScreenMode = true;
    private boolean touchGame = false;
    /**
     * Chooses which cursor class getCursorService creates.
     */
    boolean isVRMode = false;
    final CursorState cursorState = new CursorState();
    ExternalCursor externalCursor = null;

    private OnKeyListener keyListener;
    private OnStickListener stickListener;
    private OnSimpleStickListener simpleStickListener;
    private OnStateListener stateListener;
    private OnControllerSeviceListener serviceListener;
    private OnInternalStateChanged internalListener;

    private WindowCursorImpl cursor;
    private BackPressHandler backPressHandler;
    private InputDeviceWatcher deviceWatcher;
    private final CombKeyService combKeyService = new CombKeyService();
    private final ContinuesKeyService continuesKeyService = new ContinuesKeyService();
    private final DpadService dpadService = new DpadService();
    private final StickSimService stickSimService = new StickSimService(this);

    ControllerServiceImpl(Context context, boolean hostController) {
        this.hostController = hostController;
        setContext(context);
        // The constructor joins the shared list at once, so the service gets other services'
        // events even before register is called.
        services.add(this);
    }

    private void setContext(Context context) {
        this.context = context;
        // Only an activity context gets a back-press handler, and only the first one does. A later
        // register(context) keeps the first activity's handler.
        if (context instanceof Activity && backPressHandler == null)
            backPressHandler = new BackPressHandler(this, (Activity) context);
    }

    Handler getHandler() {
        return handler;
    }

    Context getContext() {
        return context;
    }

    boolean isClose() {
        return closed;
    }

    int getMouseSpeed() {
        return 10;
    }

    /**
     * The cursor's shown state would go to the driver app; in this process it is only logged.
     */
    void notifyCursorShow(boolean shown, int mode) {
        GlobalLog.d("CURSOR SHOWN: " + shown + ", MODE: " + mode);
    }

    /**
     * Injects a touch into the activity this service serves, on the handler's thread.
     */
    void sendMotionEvent(final MotionEvent event, int flags) {
        // The event object is posted as it is and dispatched later on the handler's thread. A
        // context that is not an activity drops it.
        if (context instanceof Activity && event != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).dispatchTouchEvent(event);
                }
            });
        }
    }

    /**
     * Injects a key into the activity this service serves, on the handler's thread.
     */
    void sendKeyEvent(final KeyEvent event, int flags) {
        if (context instanceof Activity && event != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).dispatchKeyEvent(event);
                }
            });
        }
    }

    /**
     * False when there is no back-press handler, which means the context never was an activity.
     */
    boolean handleActivityResult(int requestCode, int resultCode) {
        return backPressHandler != null && backPressHandler.handleActivityResult(requestCode,
                resultCode);
    }

    @Override
    public void setKeyListener(OnKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public void setStickListener(OnStickListener listener) {
        stickListener = listener;
    }

    @Override
    public void setSimpleStickListener(OnSimpleStickListener listener) {
        simpleStickListener = listener;
    }

    @Override
    public void setStateListener(OnStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setControllerServiceListener(OnControllerSeviceListener listener) {
        serviceListener = listener;
    }

    @Override
    public void setInternalStateListener(OnInternalStateChanged listener) {
        internalListener = listener;
    }

    @Override
    public void setHandler(Handler handler) {
        // A null handler keeps the current one.
        if (handler != null)
            this.handler = handler;
    }

    @Override
    public boolean checkBrisatoInstall(Context context, boolean prompt) {
        // A null context counts as not installed, and no prompt is shown.
        if (context == null)
            return false;
        DriverInstaller driver = new DriverInstaller(context);
        if (!driver.hasPlatformInstalled()) {
            if (prompt)
                driver.promptInstall();
            return false;
        }
        return true;
    }

    /**
     * Without a context this fails at once. With the driver check on and no driver installed, the
     * service stays unregistered, the internal listener hears the error and the service listener
     * false; otherwise the service listener hears true, and the gamepads plugged in by now are
     * listed. The foreground package comes from the driver app only.
     */
    @Override
    public void register() throws ControllerServiceException {
        if (context == null)
            throw new ControllerServiceException("No context to register the controller service");
        // Reopens a service that was unregistered. It clears closed and puts the service back in
        // the shared list, without adding a duplicate.
        closed = false;
        if (!services.contains(this))
            services.add(this);
        // With the check off, registration always succeeds. With it on, the driver must be
        // installed, and the check shows no prompt.
        registered = !autoDriverCheck || checkBrisatoInstall(context, false);
        // The watcher is made once. Registering again while it exists keeps it and skips the
        // device refresh.
        if (registered && deviceWatcher == null) {
            deviceWatcher = new InputDeviceWatcher(this, DeviceListManager.getInstance());
            DeviceListManager.getInstance().refreshDevices();
        }
        if (!registered && internalListener != null)
            internalListener.onError("The gamepad driver is not installed");
        // Copied to a final local, so the posted runnable reports this call's result even if
        // registered changes before it runs.
        final boolean ready = registered;
        // Posted, so the service listener hears the result on the handler's thread after register
        // has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (serviceListener != null)
                    serviceListener.onControllerServiceReady(ready);
            }
        });
    }

    @Override
    public void register(Context context) throws ControllerServiceException {
        if (context != null)
            setContext(context);
        register();
    }

    /**
     * Closes the service: it leaves the others, its cursor goes and no more events reach it.
     */
    @Override
    public void unregister() {
        // closed is set first, so input and delivery drop events for this service from here on.
        closed = true;
        registered = false;
        services.remove(this);
        if (deviceWatcher != null)
            deviceWatcher.exit();
        deviceWatcher = null;
        if (cursor != null)
            cursor.exit();
    }

    @Override
    public void setEnable(boolean enable) {
        // Only gates event handling. Registration stays as it is.
        enabled = enable;
    }

    @Override
    public boolean isServiceEnable() {
        // Reports registration, not the enable flag.
        return registered;
    }

    @Override
    public boolean hasDeviceConnected() {
        // Refreshes the list first, so a gamepad plugged in since the last refresh counts.
        DeviceListManager.getInstance().refreshDevices();
        return !DeviceListManager.getInstance().isEmpty();
    }

    /**
     * The game guide is drawn by the driver app; in this process there is none.
     */
    @Override
    public void showGameGuide(boolean show) {
        GlobalLog.e("THE GAME GUIDE NEEDS THE DRIVER APP");
    }

    @Override
    public int[] getKeyStateMap(int playerOrder) {
        ControllerDevice device = DeviceListManager.getInstance().getDeviceByPlayerOrder(playerOrder);
        // A copy, so callers cannot change the device's state. An unknown player gets 256 zeros,
        // every key up.
        return device == null ? new int[256] : device.keyState.clone();
    }

    @Override
    public int getKeyState(int playerOrder, int keyCode) {
        ControllerDevice device = DeviceListManager.getInstance().getDeviceByPlayerOrder(playerOrder);
        // Unknown players and codes outside 0 to 255 read as up (0).
        return (device == null || keyCode < 0 || keyCode >= 256) ? 0 : device.keyState[keyCode];
    }

    @Override
    public float getStickState(int playerOrder, int axis) {
        ControllerDevice device = DeviceListManager.getInstance().getDeviceByPlayerOrder(playerOrder);
        // Unknown players and axes outside the device's array read as 0.
        return (device == null || axis < 0 || axis >= device.axisState.length) ? 0
                : device.axisState[axis];
    }

    /**
     * Takes the keys of a gamepad Android lists. They are consumed, except the arrows and centre
     * key in D-pad mode.
     */
    @Override
    public boolean handleExternalInput(KeyEvent event) {
        // Drops events when the service is closed or disabled, events neither from a gamepad
        // source nor gamepad buttons, and ACTION_MULTIPLE batches. Returning false lets the caller
        // handle them.
        if (closed || !enabled || event == null
                || !(DeviceListManager.isGamepadSource(event.getSource())
                        || KeyEvent.isGamepadButton(event.getKeyCode()))
                || event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return false;
        ControllerDevice device = DeviceListManager.getInstance().getDevice(event.getDeviceId());
        // Only devices the list knows are taken. Per ControllerKeyEvent.getKeyEvent, its events
        // come from no device so that they are not taken again.
        if (device == null)
            return false;
        int keyCode = event.getKeyCode();
        // Codes of 256 and above still reach the listeners but leave no key state.
        if (keyCode < 256)
            device.keyState[keyCode] = event.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0;
        ControllerKeyEvent keyEvent = new ControllerKeyEvent(event.getAction(), keyCode,
                device.playerOrder, event.getRepeatCount());
        keyEvent.setDeviceId(device.deviceId);
        handleKey(keyEvent);
        // Consumed unless the D-pad service passes this code on, as with an arrow in D-pad mode.
        return !dpadService.passesOn(keyCode);
    }

    /**
     * Takes the stick moves of a gamepad Android lists.
     */
    @Override
    public boolean handleExternalInput(MotionEvent event) {
        // Only gamepad moves are taken. Every other motion, such as a touch, goes back to the
        // caller.
        if (closed || !enabled || event == null || !DeviceListManager.isGamepadSource(event.getSource())
                || event.getActionMasked() != MotionEvent.ACTION_MOVE)
            return false;
        ControllerDevice device = DeviceListManager.getInstance().getDevice(event.getDeviceId());
        if (device == null)
            return false;
        StickEvent stickEvent = new StickEvent(event, device.playerOrder);
        stickEvent.setDeviceId(device.deviceId);
        // The old values are kept so deliverStick can tell which stick changed.
        float[] before = device.axisState.clone();
        // Copies as many values as the device keeps, StickEvent.AXES.length.
        System.arraycopy(stickEvent.axisValues, 0, device.axisState, 0, before.length);
        if (cursor != null) {
            cursor.refreshAutoCursor();
            cursor.updateLocation(stickEvent);
        }
        // This service's cursor and stick simulation see the move before any service's listeners
        // do.
        stickSimService.handleStick(stickEvent);
        // Every enabled, open service, this one included, gets the same event and the same old
        // values.
        for (ControllerServiceImpl service : services)
            if (service.enabled && !service.closed)
                service.deliverStick(stickEvent, before);
        return true;
    }

    /**
     * A key goes to the shown cursor first, then to the exit handler of the host controller, and
     * what neither uses goes to the listeners.
     */
    void handleKey(ControllerKeyEvent event) {
        // The cursor sees keys only while it is shown. A key its arrow or cursor handling consumes
        // reaches no listener.
        if (cursor != null) {
            cursor.refreshAutoCursor();
            if (cursor.isCursorShow()
                    && (cursor.handleArrowKeyEvent(event) || cursor.handleCursorKeyEvent(event)))
                return;
        }
        // Keys the host's back-press handler consumes go no further.
        if (hostController && backPressHandler != null
                && backPressHandler.handleKeyEvent(event.getKeyCode(), event.getAction()))
            return;
        // The cursor and exit handler are this service's own, but delivery reaches every enabled,
        // open service.
        for (ControllerServiceImpl service : services)
            if (service.enabled && !service.closed)
                service.deliverKey(event);
    }

    private void deliverKey(ControllerKeyEvent event) {
        // Later downs of a held key (repeat count above 0) are dropped unless continuous keys are
        // on. The first down and the up always pass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.repeatCount > 0
                && !continuesKeyService.isContinuesKey(event.getKeyCode()))
            return;
        // Combinations are checked before the key listener hears the key, and even when there is
        // no key listener.
        combKeyService.handleKeyEvent(event);
        if (keyListener == null)
            return;
        // Any action but down goes to onControllerKeyUp. Past the input filter, that means up.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            keyListener.onControllerKeyDown(event.getPlayerOrder(), event.getKeyCode(), event);
        else
            keyListener.onControllerKeyUp(event.getPlayerOrder(), event.getKeyCode(), event);
    }

    private void deliverStick(StickEvent event, float[] before) {
        int order = event.getPlayerOrder();
        // The full stick listener hears every move, changed or not.
        if (stickListener != null)
            stickListener.onControllerStickEvent(order, event);
        if (simpleStickListener == null)
            return;
        // Axes 0 and 1 are reported as the left stick and 2 and 3 as the right. Each call happens
        // only when one of its pair differs from before. For example, a move only on axis 2 calls
        // onRightStickChanged alone.
        if (before[0] != event.getAxisValue(0) || before[1] != event.getAxisValue(1))
            simpleStickListener.onLeftStickChanged(order, event.getAxisValue(0), event.getAxisValue(1));
        if (before[2] != event.getAxisValue(2) || before[3] != event.getAxisValue(3))
            simpleStickListener.onRightStickChanged(order, event.getAxisValue(2), event.getAxisValue(3));
    }

    /**
     * Tells every open service's state listener, on its handler, that a gamepad came or went.
     */
    static void notifyState(final ControllerDevice device, final int state) {
        // Goes to every service in the list, skipping closed ones and ones without a state
        // listener.
        for (final ControllerServiceImpl service : services) {
            if (service.closed || service.stateListener == null)
                continue;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the post, because the listener may have been cleared
                    // between posting and running.
                    if (service.stateListener != null)
                        service.stateListener.onControllerStateChanged(device.playerOrder, state,
                                device);
                }
            });
        }
    }

    @Override
    public void onStart() {
    }

    /**
     * The cursor window would stay over other apps, so it goes when the activity stops.
     */
    @Override
    public void onStop() {
        // Hides the cursor only when it is shown. onStart does not show it again.
        if (cursor != null && cursor.isCursorShow())
            cursor.hideCursor();
    }

    @Override
    public void onPause() {
        // Pausing disables the service, so a paused activity's listeners get no events from any
        // service.
        setEnable(false);
    }

    @Override
    public void onResume() {
        setEnable(true);
    }

    /**
     * In full screen mode, the activity this service serves hides the status and navigation bars.
     */
    @Override
    public void handleFullScreenMode() {
        // Does nothing when full screen mode is off or the context is not an activity.
        if (fullScreenMode && context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(0x1706);
        }
    }

    /**
     * The cursor is made on first use, with the default arrow image: the VR cursor in VR mode,
     * the single one otherwise.
     */
    @Override
    public CursorService getCursorService() {
        if (cursor == null) {
            // The kind is chosen when the cursor is first made, and setVRMode swaps it when the
            // mode changes later. The field is typed WindowCursorImpl, so both kinds fit it.
            cursor = isVRMode ? new CursorServiceImpl(this, 0) : new WindowCursorImpl(this);
            // A touch-game mode set before the cursor existed is applied now.
            cursor.setTouchGameMode(touchGame);
            cursor.setDefaultCursorRes();
        }
        return cursor;
    }

    @Override
    public void setEnableFullScreenMode(boolean enable) {
        fullScreenMode = enable;
    }

    @Override
    public void setHostController(boolean host) {
        hostController = host;
    }

    /**
     * Events can be injected only into an activity.
     */
    @Override
    public boolean isSupportEnable() {
        // When this is false, sendKeyEvent and sendMotionEvent drop their events.
        return context instanceof Activity;
    }

    @Override
    public StickSimService getStickSimService() {
        return stickSimService;
    }

    @Override
    public DpadService getDpadService() {
        return dpadService;
    }

    @Override
    public CombKeyService getCombKeyService() {
        return combKeyService;
    }

    @Override
    public ContinuesKeyService getContinuesKeyService() {
        return continuesKeyService;
    }

    @Override
    public void setAutoDriverCheck(boolean check) {
        // Read at the next register. A service that is already registered is not checked again.
        autoDriverCheck = check;
    }

    /**
     * The game guide comes from the driver app only.
     */
    @Override
    public void setAutoGameGuide(boolean auto) {
    }

    @Override
    public void setEnableTouchGame(boolean touchGame) {
        this.touchGame = touchGame;
        // Applies at once to an existing cursor. It is also kept for a cursor made later.
        if (cursor != null)
            cursor.setTouchGameMode(touchGame);
    }

    /**
     * Push messages come through the driver app only.
     */
    @Override
    public void setEnablePush(boolean push) {
    }

    /**
     * The system cursor is the driver app's.
     */
    @Override
    public void setSysCursorMode(boolean sysCursor) {
    }

    /**
     * A cursor made before the switch is replaced by the other kind, keeping its image.
     */
    @Override
    public void setVRMode(boolean vrMode) {
        isVRMode = vrMode;
        // Replaces the cursor only when its kind does not match the mode. For example, a
        // WindowCursorImpl with vrMode true becomes a CursorServiceImpl.
        if (cursor != null && (cursor instanceof CursorServiceImpl) != vrMode) {
            WindowCursorImpl old = cursor;
            // Cleared so that getCursorService builds a new cursor of the other kind.
            cursor = null;
            WindowCursorImpl next = (WindowCursorImpl) getCursorService();
            next.cursorResId = old.cursorResId;
            next.cursorPath = old.cursorPath;
            next.cursorBitmap = old.cursorBitmap;
            // The bitmap moves to the new cursor and is cleared on the old one, so the old cursor
            // no longer holds it when it exits.
            old.cursorBitmap = null;
            old.exit();
        }
    }

    @Override
    public ControllerDevice getDeviceByPlayerOrder(int playerOrder)
            throws ControllerServiceException {
        // Unlike the state getters, this lookup throws unless the service is registered.
        if (!registered)
            throw new ControllerServiceException("The controller service is not registered");
        return DeviceListManager.getInstance().getDeviceByPlayerOrder(playerOrder);
    }
}
