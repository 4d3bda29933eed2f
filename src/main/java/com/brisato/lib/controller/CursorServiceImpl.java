/*
 * Draws a pointer as two overlay windows, a main view in the left half of the display and a mirror
 * copy one half-width plus a small gap to its right, and moves both together. Creation, removal,
 * stick-driven repeats, absolute or relative moves, orientation checks and position adjustment run
 * as messages or runnables on one "window-cursor" HandlerThread, while a shared lock guards swaps
 * of the two views against isCursorShow readers. Each move writes the new coordinates to the
 * service's cursorState and reports the touch point, and show or hide results go back through
 * notifyCursorShow on the service handler. Outside touch-game mode, when an external cursor is
 * running, create and hide are forwarded to it.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

final class CursorServiceImpl extends WindowCursorImpl implements CursorService, CursorListener {
    /**
     * Window layout of the mirror view; its x is kept at the main view's x plus screenWidth * (1 +
     * scale * 4).
     */
    WindowManager.LayoutParams mirrorParams = null;

    /**
     * Copy of the pointer shown in the right half; it is created, replaced and removed together
     * with cursorView.
     */
    ImageView mirrorView = null;
    /**
     * Gap factor relative to screenWidth; the constructor and setScale accept only values strictly
     * between 0 and 0.5, otherwise the current value stays.
     */
    float scale = 0.004f;

    public CursorServiceImpl(ControllerServiceImpl service, float scale) {
        super(service);
        if (scale > 0 && scale < 0.5)
            this.scale = scale;
    }

    /**
     * Centres a view vertically and places it horizontally by pos: 0 just left of the centre of
     * the left half, 1 just right of the centre of the right half; other values leave params
     * untouched. Example with screenWidth 1000 and scale 0.004: pos 0 gives x = 500 - 8 = 492 and
     * pos 1 gives x = 1500 + 8 = 1508, a spacing of 1016 that equals the mirror offset used when
     * moving.
     */
    public static void placeCursor(int screenWidth,
                                   int screenHeight, int pos, WindowManager.LayoutParams params, double scale) {
        if (pos == 0) {
            params.x = (int) (screenWidth / 2.0f - screenWidth * scale * 2);
            params.y = (int) (screenHeight / 2.0f);
        } else if (pos == 1) {
            params.x = (int) (screenWidth / 2.0f * 3 + screenWidth * scale * 2);
            params.y = (int) (screenHeight / 2.0f);
        }
    }

    /**
     * Handles message 1024 on the cursor thread; with byDelta the arguments are offsets from the
     * current position, otherwise absolute coordinates. If any view state is missing, all queued
     * moves are dropped, since none of them could be applied.
     */
    static void moveCursorTo(CursorServiceImpl cursor, int x, int y, boolean byDelta) {
        if (cursor.handler == null)
            return;
        if (cursor.layoutParams == null || cursor.cursorView == null ||
                cursor.windowManager == null) {
            if (cursor.handler != null)
                cursor.handler.removeMessages(1024);
            return;
        }
        int ox = cursor.layoutParams.x;
        int oy = cursor.layoutParams.y;

        // Example: from x 492 with byDelta and an x argument of 10, the cursor goes to 502 and the
        // mirror to 502 + 1016 = 1518 for screenWidth 1000 and scale 0.004.
        if (byDelta) {
            x += ox;
            y += oy;
        }

        cursor.layoutParams.x = x;
        cursor.layoutParams.y = y;
        cursor.mirrorParams.x = (int) (x + cursor.screenWidth * (1 + cursor.scale * 4));
        cursor.mirrorParams.y = y;
        if (cursor.windowManager != null && cursor.cursorView != null && cursor.layoutParams != null) {
            cursor.windowManager.updateViewLayout(cursor.cursorView, cursor.layoutParams);
            cursor.sendCurrentTouch();
        }

        if (cursor.windowManager != null && cursor.mirrorView != null && cursor.mirrorParams != null)
            cursor.windowManager.updateViewLayout(cursor.mirrorView, cursor.mirrorParams);

        // The stored coordinates are those of the main view, not the mirror.
        if (cursor.service != null) {
            cursor.service.cursorState.setCursorX(x);
            cursor.service.cursorState.setCursorY(y);
        }
    }

    /**
     * Moves both views one step by the stick deflection and returns whether the repeating step
     * (message 0) should be scheduled again; false means the cursor passed the right or bottom
     * limit.
     */
    static boolean moveCursorByStick(CursorServiceImpl cursor, float nX, float nY) {
        if (cursor.layoutParams == null || cursor.cursorView == null ||
                cursor.windowManager == null) {
            if (cursor.handler != null)
                cursor.handler.removeMessages(0);
            return true;
        }

        if (cursor.handler == null)
            return true;

        // Deflections beyond 0.65 either way snap to full speed, so a stick near its edge moves
        // the cursor as fast as one pushed all the way.
        if (nX < -0.65) {
            nX = -1;
        }
        if (nX > 0.65) {
            nX = 1;
        }
        if (nY < -0.65) {
            nY = -1;
        }
        if (nY > 0.65) {
            nY = 1;
        }
        // The step is truncated toward zero: with sensitivity 10, nX 0.7 snaps to 1 and gives 10
        // px, nX 0.3 gives 3 px and nX 0.05 gives 0.
        int dx = (int) (nX * cursor.sensitivity);
        int dy = (int) (nY * cursor.sensitivity);
        int stopMoving = 0;

        int ox = cursor.layoutParams.x;
        int oy = cursor.layoutParams.y;

        int x = ox + dx;
        int y = oy + dy;

        // The left and top edges clamp to 0 without setting stopMoving, so the result still asks
        // for another step; the right and bottom edges allow an overshoot of 15 density-scaled
        // pixels.
        if (x < 0) {
            cursor.handler.removeMessages(0);
            x = 0;
        } else if (x > cursor.screenWidth + cursor.density * 15) {
            if (dx > 0)
                x = cursor.screenWidth + (int) (cursor.density * 15);
            cursor.handler.removeMessages(0);
            stopMoving = 1;
        }

        if (y < 0) {
            cursor.handler.removeMessages(0);
            y = 0;
        } else if (y > cursor.screenHeight + cursor.density * 15) {
            if (dy > 0)
                y = cursor.screenHeight + (int) (cursor.density * 15);
            cursor.handler.removeMessages(0);
            stopMoving = 1;
        }
        cursor.layoutParams.x = x;
        cursor.layoutParams.y = y;
        cursor.mirrorParams.x = (int) (x + cursor.screenWidth * (1 + cursor.scale * 4));
        cursor.mirrorParams.y = y;
        if (cursor.windowManager != null && cursor.cursorView != null && cursor.layoutParams != null) {
            cursor.windowManager.updateViewLayout(cursor.cursorView, cursor.layoutParams);
            cursor.sendCurrentTouch();
        }

        if (cursor.windowManager != null && cursor.mirrorView != null && cursor.mirrorParams != null)
            cursor.windowManager.updateViewLayout(cursor.mirrorView, cursor.mirrorParams);

        if (cursor.service != null) {
            cursor.service.cursorState.setCursorX(x);
            cursor.service.cursorState.setCursorY(y);
        }
        return stopMoving == 0;
    }

    /**
     * Does nothing once the service is closed. Metrics are refreshed on every call, but both views
     * return to their default spots only when the display orientation differs from the stored one,
     * which is then updated so the reset happens once per change.
     */
    static void updateOrientation(CursorServiceImpl cursor) {
        if (cursor.windowManager != null && !cursor.service.isClose()) {
            int newOrientation = cursor.windowManager.getDefaultDisplay()
                    .getOrientation();
            cursor.updateScreenMetrics();

            if (newOrientation != cursor.orientation) {
                if (cursor.layoutParams != null && cursor.cursorView != null) {
                    placeCursor(cursor.screenWidth, cursor.screenHeight,
                            0, cursor.layoutParams, cursor.scale);
                    if (cursor.windowManager != null && cursor.cursorView != null && cursor.layoutParams != null)
                        cursor.windowManager.updateViewLayout(
                                cursor.cursorView, cursor.layoutParams);
                }

                if (cursor.mirrorParams != null && cursor.mirrorView != null) {
                    placeCursor(cursor.screenWidth, cursor.screenHeight,
                            1, cursor.mirrorParams, cursor.scale);
                    if (cursor.windowManager != null && cursor.mirrorView != null && cursor.mirrorParams != null)
                        cursor.windowManager.updateViewLayout(
                                cursor.mirrorView, cursor.mirrorParams);

                }
                cursor.orientation = newOrientation;
            }
        }
    }

    /**
     * screenWidth holds half the display's pixel width, the half each view lives in, while
     * screenHeight is the full height; a 2000 x 1000 display gives 1000 and 1000. The values are
     * copied to cursorState so the service sees the same metrics the cursor uses.
     */
    @Override
    public final void updateScreenMetrics() {
        if (service != null && windowManager != null) {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            density = dm.density;
            screenWidth = dm.widthPixels / 2;
            screenHeight = dm.heightPixels;
            if (service != null) {
                service.cursorState.setDensity(density);
                service.cursorState.setScreenHeight(screenHeight);
                service.cursorState.setScreenWidth(screenWidth);
            }
        }
    }

    /**
     * Ignores values outside (0, 0.5) and changes of 0.000001 or less; a visible cursor is removed
     * and built again so the new gap takes effect, while a hidden one picks up the value at its
     * next creation.
     */
    @Override
    public final void setScale(float scale) {
        if (!(scale > 0 && scale < 0.5 && Math.abs(scale - this.scale) > 0.000001))
            return;
        this.scale = scale;
        if (isCursorShow()) {
            hideCursor();
            createCursor();
        }
    }

    /**
     * Builds the two views on the cursor thread 100 ms after the call. Calls within 1000 ms of the
     * previous accepted one are dropped with a warning, and lastCreateTime is set before the
     * external-cursor branch, so forwarded calls count toward that limit too.
     */
    @Override
    protected final void scheduleCursorCreate(final int resId, final String path) {
        if (service == null)
            return;
        if (lastCreateTime > 0
                && System.currentTimeMillis() - lastCreateTime < 1000) {
            Log.w("CursorServiceImpl", "TOO FREQUENT TO CREATE CURSOR!");
            return; // too frequent
        }
        lastCreateTime = System.currentTimeMillis();
        if (!touchGameMode && service != null && service.externalCursor != null && service.externalCursor.isRunning()) {
            service.externalCursor.createCursor();
            return;
        }
        final Context context = service.getContext();
        if (context == null)
            return; // context is null
        exited = false;
        // The window manager is looked up from the application context once and then reused.
        if (windowManager == null)
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        cursorResId = resId;
        cursorPath = path;
        // A cursor already on screen is removed before the new one is built.
        if (isCursorShow())
            hideCursor();
        // The thread and its handler are replaced only when the thread is absent or dead, so all
        // cursor work of this instance shares one looper.
        if (cursorThread == null || !cursorThread.isAlive()) {
            cursorThread = new HandlerThread("window-cursor");
            cursorThread.start();
            handler = new Handler(cursorThread.getLooper()) {
                @Override
                public final void handleMessage(Message msg) {
                    if (msg == null)
                        return;
                    // Coalesces the queue so one message of each kind runs; moves (1024) all run
                    // in order, since a newer one may be relative to this one.
                    if (msg.what != 1024)
                        removeMessages(msg.what); // drop pending messages of the same kind
                    if (cursorView == null || mirrorView == null)
                        return;

                    // Message 0 is the stick repeat: it reschedules itself every interval while
                    // the stick is off centre and moveCursorByStick reports no edge stop.
                    if (msg.what == 0) { // cursor moving
                        if (stickX != 0 || stickY != 0) {
                            if (moveCursorByStick(CursorServiceImpl.this, stickX, stickY)) {
                                sendEmptyMessageDelayed(0, interval);
                            }
                        }
                    } else if (msg.what == 1) {
                        updateOrientation(CursorServiceImpl.this);
                    } else if (msg.what == 255) {
                        hideCursor();
                    } else if (msg.what == 256) {
                        if (service != null)
                            adjustPositionForActivity(service.getContext());
                    } else if (msg.what == 1024) {
                        // Move messages carry x and y in arg1 and arg2 and a Boolean in obj
                        // telling whether they are relative.
                        moveCursorTo(CursorServiceImpl.this, msg.arg1, msg.arg2,
                                ((Boolean) msg.obj).booleanValue());
                    }
                }
            };
        }

        handler.postDelayed(new Runnable() {

            @Override
            public final void run() {
                if (windowManager == null)
                    return;
                // The lock keeps isCursorShow from reading the views halfway through their
                // replacement.
                synchronized (lock) {
                    if (service == null || service.getContext() == null)
                        return;

                    // Leftover views are detached first so repeated creation does not stack
                    // overlay windows; a failed removal is only logged.
                    if (cursorView != null) {
                        try {
                            if (windowManager != null) {
                                windowManager.removeView(cursorView);
                                cursorView = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (mirrorView != null) {
                        try {
                            if (windowManager != null) {
                                windowManager.removeView(mirrorView);
                                mirrorView = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    cursorView = new ImageView(service.getContext());
                    mirrorView = new ImageView(service.getContext());
                    // Image source priority is a preloaded bitmap, then a resource id above 0,
                    // then a file path; with none of these the views are added without an image.
                    if (cursorBitmap != null) {
                        cursorView.setImageBitmap(cursorBitmap);
                        mirrorView.setImageBitmap(cursorBitmap);
                    } else if (cursorResId > 0) {
                        cursorView.setImageResource(cursorResId);
                        mirrorView.setImageResource(cursorResId);
                    } else if (cursorPath != null) {
                        File f = new File(cursorPath);
                        // A missing file aborts creation with both views null, so isCursorShow
                        // reports false and no show notification is sent.
                        if (!f.exists()) {
                            cursorView = null;
                            mirrorView = null;
                            return;
                        }
                        // Each view gets its own decoded bitmap, sampled to cursorWidth by
                        // cursorHeight.
                        cursorView.setImageBitmap(
                                decodeSampledBitmap(f, cursorWidth, cursorHeight));
                        mirrorView.setImageBitmap(
                                decodeSampledBitmap(f, cursorWidth, cursorHeight));
                    }
                    cursorView.setScaleType(ImageView.ScaleType.FIT_XY);
                    mirrorView.setScaleType(ImageView.ScaleType.FIT_XY);

                    layoutParams = new WindowManager.LayoutParams();
                    // Both overlays are non-touchable and non-focusable, so input keeps going to
                    // the windows below, and they keep the screen on while present.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    updateScreenMetrics();

                    // A stored origin (both coordinates 0 or more) restores the earlier spot;
                    // otherwise the cursor starts at its default spot left of the left half's
                    // centre.
                    if (originX >= 0 && originY >= 0) {
                        layoutParams.x = originX;
                        layoutParams.y = originY;
                    } else {
                        placeCursor(screenWidth, screenHeight, 0,
                                layoutParams, scale);
                    }
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.format = PixelFormat.RGBA_8888;
                    cursorHidden = false;
                    // A failed addView leaves cursorView null, but the mirror is still attempted,
                    // so isCursorShow can report true with only the mirror present.
                    try {
                        GlobalLog.e("ADD VIEW: " + cursorView);
                        windowManager.addView(cursorView, layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cursorView = null;
                    }

                    mirrorParams = new WindowManager.LayoutParams();
                    mirrorParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    mirrorParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    mirrorParams.gravity = Gravity.TOP | Gravity.LEFT;
                    updateScreenMetrics();
                    if (originX >= 0 && originY >= 0) {
                        // The mirror follows the same offset rule as moves, e.g. origin x 300
                        // becomes 300 + 1016 = 1316 for screenWidth 1000 and scale 0.004.
                        mirrorParams.x = (int) (layoutParams.x + screenWidth * (1 + scale * 4));
                        mirrorParams.y = originY;
                    } else {
                        placeCursor(screenWidth, screenHeight, 1, mirrorParams, scale);
                    }
                    mirrorParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    mirrorParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    mirrorParams.format = PixelFormat.RGBA_8888;
                    try {
                        GlobalLog.e("ADD VIEW2: " + mirrorView);
                        windowManager.addView(mirrorView, mirrorParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mirrorView = null;
                    }

                    // If the orientation differs from the stored one, this re-centres both views
                    // and overrides a restored origin; message 256 then adjusts the position for
                    // the activity half a second later.
                    updateOrientation(CursorServiceImpl.this);
                    if (handler != null)
                        handler.sendEmptyMessageDelayed(256, 500L);

                    // Show state is reported on the service handler, not on the cursor thread.
                    if (service != null && service.getHandler() != null && !service.isClose()) {
                        service.getHandler().post(new Runnable() {
                            @Override
                            public final void run() {
                                service.notifyCursorShow(isCursorShow(), mode);
                            }
                        });
                    }
                }
            }
        }, 100);
    }

    /**
     * Queues removal of both views on the cursor thread and returns at once, so isCursorShow may
     * still be true right after the call; pending stick steps are cancelled both before and after
     * the removal.
     */
    @Override
    public final void hideCursor() {
        GlobalLog.e("PREPARE CURSOR2");
        if (service == null || service.getContext() == null)
            return;
        if (!touchGameMode && service != null && service.externalCursor != null && service.externalCursor.isRunning()) {
            service.externalCursor.hideCursor();
            return;
        }
        if (windowManager == null)
            return;
        if (cursorView == null && mirrorView == null) {
            GlobalLog.e("CURSOR is null");
            cursorView = null;
            mirrorView = null;
            return;
        }
        // Dpad handling is turned off and the pressed state cleared before the views go away.
        disableDpad();
        mouseDown = false;
        handler.removeMessages(0);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        if (windowManager != null && cursorView != null) {
                            GlobalLog.d("REMOVE CURSOR1: " + cursorView);
                            // Removal errors are swallowed and the reference is cleared
                            // regardless, so the removal is not retried.
                            try {
                                windowManager.removeView(cursorView);
                            } catch (Exception e) {
                            }
                            cursorView = null;
                        }
                        if (windowManager != null && mirrorView != null) {
                            GlobalLog.d("REMOVE CURSOR2: " + mirrorView);
                            try {
                                windowManager.removeView(mirrorView);
                            } catch (Exception e) {
                            }
                            mirrorView = null;
                        }

                        // Drops stick repeats and hide requests that were queued while this
                        // removal waited.
                        handler.removeMessages(0);
                        handler.removeMessages(255);

                        // With displayAtPrePos, the next creation reopens at this spot instead of
                        // the centre.
                        if (layoutParams != null && displayAtPrePos) {
                            originX = layoutParams.x;
                            originY = layoutParams.y;
                        }
                        if (service != null && service.getHandler() != null && !service.isClose()) {
                            service.getHandler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    service.notifyCursorShow(isCursorShow(), mode);
                                }
                            });
                        }

                        // exit once the cursor is removed, if requested or the service is closed
                        if (service != null && service.getHandler() != null && (exited || service.isClose())) {
                            service.getHandler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    exit();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * True while either view exists, so a cursor with only one window still counts as shown; false
     * whenever the window manager has not been obtained.
     */
    @Override
    public final boolean isCursorShow() {
        if (windowManager == null)
            return false;
        boolean isShow = false;
        synchronized (lock) {
            isShow = cursorView != null || mirrorView != null;
        }
        return isShow;
    }

    /**
     * Forgets the saved origin so the next creation starts at the default spot, and moves any
     * views already on screen there now using the last measured metrics.
     */
    @Override
    public final void resetOriginPosition() {
        originX = -1;
        originY = -1;
        if (layoutParams != null && cursorView != null && windowManager != null) {
            placeCursor(screenWidth, screenHeight, 0, layoutParams, scale);
            if (windowManager != null && cursorView != null && layoutParams != null)
                windowManager.updateViewLayout(cursorView, layoutParams);
        }
        if (mirrorParams != null && mirrorView != null && windowManager != null) {
            placeCursor(screenWidth, screenHeight, 1, mirrorParams, scale);
            if (windowManager != null && mirrorView != null && mirrorParams != null)
                windowManager.updateViewLayout(mirrorView, mirrorParams);
        }
    }
}
