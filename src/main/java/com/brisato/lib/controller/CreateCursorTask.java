/*
 * Builds the cursor overlay on the cursor's HandlerThread, where scheduleCursorCreate posts it.
 * Under WindowCursorImpl.lock it drops any earlier view and makes an ImageView from the resource
 * id, the file path or the bitmap. It places a window that takes neither focus nor touches at the
 * saved origin or at screen center, and adds it through the WindowManager. It then recenters if
 * the display orientation changed and queues message 256 so CursorHandler adjusts for the hosting
 * activity after 500 ms. Finally it posts CursorShownNotifier to the service handler.
 */
package com.brisato.lib.controller;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

final class CreateCursorTask implements Runnable {
    /**
     * Shared with CursorShownNotifier, which reads the owner's state through this field.
     */
    final WindowCursorImpl cursor;
    
    CreateCursorTask(WindowCursorImpl owner) {
        cursor = owner;
    }

    @Override
    public final void run() {
        GlobalLog.d("REAL CREATE CURSOR");

        if (cursor.windowManager == null) {
            return;
        }

        // Holding the lock keeps this from interleaving with RemoveCursorTask and exit, which
        // change cursorView and the thread under the same monitor.
        synchronized (WindowCursorImpl.lock) {

            if ((cursor.service == null) 
                    || (cursor.service.getContext() == null)) {
                return;
            }

            // A view left from an earlier create is detached first, so only one cursor window is
            // attached. A failed removal is only logged, and the reference is replaced below
            // anyway.
            if (cursor.cursorView != null) {
                try {
                    if (cursor.windowManager != null) {
                        cursor.windowManager.removeView(cursor.cursorView);
                        cursor.cursorView = null;
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            cursor.cursorView = new ImageView(cursor.service.getContext());

            boolean loaded = false;
            // A resource id wins over a file path, and a path wins over a bitmap. Only the path
            // and bitmap cases set loaded, so only they get the fixed cursorWidth by cursorHeight
            // size; a resource image wraps its content.
            if (cursor.cursorResId > 0) {
                cursor.cursorView.setImageResource(cursor.cursorResId);
            } else if (cursor.cursorPath != null) {
                File cursorFile = new File(cursor.cursorPath);
                // A missing file leaves cursorView null and adds no window, so isCursorShow stays
                // false.
                if (!cursorFile.exists()) {
                    cursor.cursorView = null;
                    return;
                }

                loaded = true;
                cursor.cursorView.setImageBitmap(
                        cursor.decodeSampledBitmap(cursorFile,
                                cursor.cursorWidth, cursor.cursorHeight));
            } else if (cursor.cursorBitmap != null) {
                loaded = true;
                cursor.cursorView.setImageBitmap(cursor.cursorBitmap);
            }

            cursor.cursorView.setScaleType(ImageView.ScaleType.FIT_XY);
            cursor.layoutParams = new WindowManager.LayoutParams();
            cursor.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            cursor.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            cursor.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            cursor.updateScreenMetrics();
            // Both coordinates must be non-negative to use the saved origin. The default of -1
            // means center, so a 1280 by 720 screen places the cursor at 640, 360.
            if ((cursor.originX >= 0) 
                    && (cursor.originY >= 0)) {
                cursor.layoutParams.x = cursor.originX;
                cursor.layoutParams.y = cursor.originY;
            } else {
                cursor.layoutParams.x = 
                        (int) ((float) cursor.screenWidth / 2.0);
                cursor.layoutParams.y = 
                        (int) ((float) cursor.screenHeight / 2.0);
            }
            
            if (loaded) {
                cursor.layoutParams.width = cursor.cursorWidth;
                cursor.layoutParams.height = cursor.cursorHeight;
            } else {
                cursor.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                cursor.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            cursor.layoutParams.format = PixelFormat.RGBA_8888;
            // Marked visible before addView; if adding fails, the view is set back to null.
            cursor.cursorHidden = false;
            try {
                cursor.windowManager.addView(cursor.cursorView, 
                        cursor.layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
                cursor.cursorView = null;
            }

            // recenter the cursor if the display orientation changed
            if ((cursor.windowManager != null) 
                    && !cursor.service.isClose()) {
                int neworient = cursor.windowManager.getDefaultDisplay()
                        .getOrientation();
                cursor.updateScreenMetrics();
                // The new orientation is stored whether or not the window moved, so
                // CursorHandler's message 1 only reacts to later changes.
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
            }
            
            if (cursor.handler != null) {
                // Message 256 makes CursorHandler call adjustPositionForActivity once the window
                // has had 500 ms to appear.
                cursor.handler.sendEmptyMessageDelayed(256, 500);
            }

            if ((cursor.service != null) 
                    && (cursor.service.getHandler() != null) 
                    && !cursor.service.isClose()) {
                // The notifier runs on the service's handler rather than on this cursor thread,
                // and only while the service is open.
                cursor.service.getHandler().post(
                        new CursorShownNotifier(this));
            }
        }

    }

}
