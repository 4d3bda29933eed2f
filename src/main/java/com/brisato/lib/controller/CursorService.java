/*
 * Contract of the gamepad-driven overlay cursor. Callers create it from a default image, a
 * resource id or a path, move it by coordinates or by a stick event, and read back its position,
 * visibility and modes. Further setters tune the image, origin, offset, sensitivity, key map,
 * chosen stick, hide key, and the auto-cursor and d-pad modes.
 */
package com.brisato.lib.controller;

import android.graphics.Bitmap;

/**
 * The overlay cursor that the gamepad moves; ControllerService.getCursorService hands it out.
 */
public interface CursorService {
    void createCursor();

    void createCursor(int imgResId);

    void createCursor(String imgPath);

    void disableDpad();

    void enableDpad();

    int getCurrentX();

    int getCurrentY();

    int getEventMode();

    int[] getKeymap();

    int getMouseStick();

    /**
     * Returns a boolean for each key, so the caller can tell whether the cursor consumed it.
     */
    boolean handleCursorKeyEvent(ControllerKeyEvent event);

    void hideCursor();

    boolean isAutoCursorMode();

    boolean isCursorResReady();

    boolean isCursorShow();

    boolean isDpadMode();

    boolean isSupportDpad();

    void resetOriginPosition();

    void setAutoCursorDelayTime(long autoCursorTime);

    void setCursorBitmap(Bitmap bitmap);

    void setCursorImageSize(int width, int height);

    void setCursorResource(int id);

    void setCursorResource(String path);

    void setDefaultCursorRes();

    void setEnableDisplayAtPrePos(boolean enable);

    void setEventMode(int mode);

    void setHideKey(int keyCode);

    void setKeyMap(int[] map);

    void setMouseStick(int stick);

    void setOriginPosition(int x, int y);

    void setPosOffset(int xOffset, int yOffset);

    void setSensitivity(int speed, int interval);

    void setTouchGameMode(boolean touchGame);

    void startAutoCursorMode(int imgResId);

    void startAutoCursorMode(String imgPath);

    void stopAutoCursorMode();

    void updateLocation(int x, int y, boolean offset);

    void updateLocation(StickEvent e);
}
