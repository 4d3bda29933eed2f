/*
 * Extends the public controller service with internal access. It adds getters for the
 * stick-simulation, d-pad, combination-key and continuous-key helpers. It adds switches for driver
 * check, game guide, touch game, push, system cursor and VR mode, and a lookup of a gamepad by
 * player order.
 */
package com.brisato.lib.controller;

/**
 * The service as the payment SDK and the library's own activity use it.
 */
public interface IControllerInternalService extends ControllerService {
    /**
     * Receives a changed package name or an error message text.
     */
    interface OnInternalStateChanged {
        void onPackageChanged(String packageName);

        void onError(String message);
    }

    void setInternalStateListener(OnInternalStateChanged listener);

    StickSimService getStickSimService();

    DpadService getDpadService();

    CombKeyService getCombKeyService();

    ContinuesKeyService getContinuesKeyService();

    /**
     * With the check on, register succeeds only when the driver app is installed.
     */
    void setAutoDriverCheck(boolean check);

    void setAutoGameGuide(boolean auto);

    void setEnableTouchGame(boolean touchGame);

    void setEnablePush(boolean push);

    void setSysCursorMode(boolean sysCursor);

    void setVRMode(boolean vrMode);

    ControllerDevice getDeviceByPlayerOrder(int playerOrder) throws ControllerServiceException;
}
