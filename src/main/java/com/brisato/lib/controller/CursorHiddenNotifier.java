/*
 * Posted by RemoveCursorTask onto the service handler, it reports whether a cursor shows and the
 * event mode.
 */
package com.brisato.lib.controller;

final class CursorHiddenNotifier implements Runnable {
    private RemoveCursorTask task;
    
    CursorHiddenNotifier(RemoveCursorTask removeTask) {
        task = removeTask;
    }

    @Override
    public final void run() {
        task.cursor.service.notifyCursorShow(
            task.cursor.isCursorShow(), 
            task.cursor.mode);
    }

}
