/*
 * Detaches the cursor window on the cursor thread, posted there by hideCursor. Under the lock it
 * nulls cursorView and cancels the stick loop and auto-hide timer. It keeps the last position as
 * the origin when displayAtPrePos is set, and posts CursorHiddenNotifier while the service is
 * open. After releasing the lock, if exit was called or the service is closing, it posts
 * ExitCursorTask so exit runs again once the view is gone and can quit the thread.
 */
package com.brisato.lib.controller;

final class RemoveCursorTask implements Runnable {
    final WindowCursorImpl cursor;
    
    RemoveCursorTask(WindowCursorImpl owner) {
        cursor = owner;
    }
    
    @Override
    public final void run() {
        synchronized (WindowCursorImpl.lock) {
            if ((cursor.windowManager != null) 
                 && (cursor.cursorView != null)) {
                GlobalLog.d("REMOVE CURSOR");
                try {
                    cursor.windowManager.removeView(cursor.cursorView);
                } catch (Exception exp) {
                    ;
                }

                GlobalLog.d("CURSOR SET TO NULL");
                cursor.cursorView = null;
                cursor.handler.removeMessages(0);
                cursor.handler.removeMessages(255);
            }
            if ((cursor.layoutParams != null) && cursor.displayAtPrePos) {
                cursor.originX = cursor.layoutParams.x;
                cursor.originY = cursor.layoutParams.y;
            }
            
            if ((cursor.service != null) 
                    && (cursor.service.getHandler() != null) 
                    && !cursor.service.isClose()) {
                cursor.service.getHandler().post(
                        new CursorHiddenNotifier(this));
            }
        }

        if ((cursor.service != null) 
                && (cursor.service.getHandler() != null) 
                && (cursor.exited || cursor.service.isClose())) { 
                cursor.service.getHandler().post(new ExitCursorTask(this));
        }
    }
}
