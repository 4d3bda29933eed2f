/*
 * Runs each cursor message on the cursor HandlerThread, dispatching on msg.what. Code 0 is the
 * stick loop: it moves the window by stickX and stickY scaled by sensitivity and re-sends itself
 * every interval ms until the stick centers or an edge stops it. Code 1 recenters after an
 * orientation change, 255 hides the cursor, 256 adjusts the offset for the hosting activity, and
 * 1024 moves to or by arg1 and arg2. Moves update the window layout, emit a drag move while a
 * button is held, and copy the position into service.cursorState.
 */
package com.brisato.lib.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class CursorHandler extends Handler {
    private WindowCursorImpl cursor;
    
    CursorHandler(WindowCursorImpl owner, Looper loop) {
        super(loop);
        cursor = owner;
    }
    
    @Override
    public final void handleMessage(final Message msg) {
        if (msg == null) {
            return;
        }
        // Drops queued copies of the same message, so at most one of each kind is pending. Moves
        // (1024) all run in order, since a newer one may be relative to this one.
        if (msg.what != 1024) {
            removeMessages(msg.what);
        }
        // Each code is ignored once the view is gone, which also ends the stick loop after
        // hideCursor.
        if (cursor.cursorView == null) {
            return;
        }
        if (msg.what == 0) {
            // A centered stick ends the loop without re-sending, so an idle cursor posts nothing.
            if ((cursor.stickX == 0) && (cursor.stickY == 0)) {
                return;
            }

            float stickX = cursor.stickX;
            float stickY = cursor.stickY;

            // Without a window to move, this step is skipped but retried after interval ms.
            if ((cursor.layoutParams == null) || (cursor.cursorView == null)
                    || (cursor.windowManager == null)) {
                if (cursor.handler != null) {
                    cursor.handler.removeMessages(0);
                }
                sendEmptyMessageDelayed(0, cursor.interval);
                return;
            }

            if (cursor.handler == null) {
                sendEmptyMessageDelayed(0, cursor.interval);
                return;
            }

            boolean ok = true;
            // strong stick deflections move at full speed
            if (stickX < -0.65F) {
                stickX = -1;
            }
            if (stickX > 0.65F) {
                stickX = 1;
            }
            if (stickY < -0.65F) {
                stickY = -1;
            }
            if (stickY > 0.65F) {
                stickY = 1;
            }

            // Casting truncates toward zero. With sensitivity 20, a stick of 0.5 moves 10 px, 0.7
            // snaps to 1 and moves 20, and -0.25 moves -5.
            int x = (int) (stickX * cursor.sensitivity);
            int y = (int) (stickY * cursor.sensitivity);
            int curX = cursor.layoutParams.x;
            int curY = cursor.layoutParams.y;
            int newX = curX + x;
            int newY = curY + y;

            // The left and top edges clamp to 0 but keep the loop running. The right and bottom
            // edges allow density * 15 px of overshoot, for example 1920 + 2 * 15 = 1950, and stop
            // the loop there.
            if (newX < 0) {
                cursor.handler.removeMessages(0);
                newX = 0;
            } else if (newX > (cursor.screenWidth 
                    + (cursor.density 
                            * 15.0F))) {
                // Only a move heading outward is clamped to the limit; one already past it and
                // moving back keeps its new value.
                if (x > 0) {
                    newX = cursor.screenWidth + (int) (cursor.density * 15.0F);
                }
                cursor.handler.removeMessages(0);
                ok = false;
            }

            if (newY < 0) {
                newY = 0;
                cursor.handler.removeMessages(0);
            } else if (newY > (cursor.screenHeight 
                    + (cursor.density 
                            * 15.0F))) {
                if (y > 0) {
                    newY = 
                            cursor.screenHeight 
                            + (int) (cursor.density * 15.0F);
                }
                cursor.handler.removeMessages(0);
                ok = false;
            }
            cursor.layoutParams.x = newX;
            cursor.layoutParams.y = newY;
            if ((cursor.windowManager != null) 
                    && (cursor.cursorView != null) 
                    && (cursor.layoutParams != null)) {
                cursor.windowManager.updateViewLayout(cursor.cursorView,
                        cursor.layoutParams);
                // While a click is held, the move is also sent as a touch move so that it drags.
                cursor.sendCurrentTouch();
            }

            if (cursor.service != null) {
                cursor.service.cursorState.setCursorX(newX);
                cursor.service.cursorState.setCursorY(newY);
            }
            
            // ok is false after reaching the right or bottom limit, so the next step needs a new
            // stick event to start it.
            if (ok) {
                sendEmptyMessageDelayed(0, cursor.interval);
            }
        } else if (msg.what == 1) {
            // Same recentering as in CreateCursorTask, for orientation changes after the window
            // exists.
            if ((cursor.windowManager == null) 
                    || cursor.service.isClose()) {
                return;
            }
            int neworient = cursor.windowManager.getDefaultDisplay()
                    .getOrientation();
            cursor.updateScreenMetrics();
            if (neworient != cursor.orientation) {
                if ((cursor.layoutParams != null) 
                        && (cursor.cursorView != null)) {
                    cursor.layoutParams.x = (int) (((float) cursor.screenWidth)
                            / 2.0);
                    cursor.layoutParams.y = (int) 
                            (((float) cursor.screenHeight) / 2.0);
                    if ((cursor.windowManager != null) 
                            && (cursor.cursorView != null) 
                            && (cursor.layoutParams != null)) {
                        cursor.windowManager.updateViewLayout(cursor.cursorView,
                                cursor.layoutParams);
                    }
                }
                cursor.orientation = neworient;
            }
        } else if (msg.what == 255) {
            cursor.hideCursor();
        } else if (msg.what == 256) {
            if (cursor.service != null) {
                cursor.adjustPositionForActivity(cursor.service.getContext());
            }
        } else if (msg.what == 1024) {
            int x = msg.arg1;
            int y = msg.arg2;
            // updateLocation always stores a Boolean in obj; true means arg1 and arg2 are relative
            // to the current position.
            boolean offset = (Boolean) msg.obj;
            if (cursor.handler == null) {
                return;
            }

            // With no window, all queued moves are dropped rather than retried.
            if ((cursor.layoutParams == null) 
                    || (cursor.cursorView == null) 
                    || (cursor.windowManager == null)) {
                if (cursor.handler != null) {
                    cursor.handler.removeMessages(1024);
                }
                return;
            }

            if (offset) {
                x += cursor.layoutParams.x;
                y += cursor.layoutParams.y;
            }
            cursor.layoutParams.x = x;
            cursor.layoutParams.y = y;
            if ((cursor.windowManager != null) 
                    && (cursor.cursorView != null) 
                    && (cursor.layoutParams != null)) {
                cursor.windowManager.updateViewLayout(cursor.cursorView,
                        cursor.layoutParams);
                cursor.sendCurrentTouch();
            }

            if (cursor.service != null) {
                cursor.service.cursorState.setCursorX(x);
                cursor.service.cursorState.setCursorY(y);
            }
        }
    }
}
