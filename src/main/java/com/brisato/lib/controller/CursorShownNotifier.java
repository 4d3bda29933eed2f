/*
 * Posted by CreateCursorTask onto the service handler, it reports whether a cursor shows and the
 * event mode.
 */
package com.brisato.lib.controller;

final class CursorShownNotifier implements Runnable {
    private CreateCursorTask task;
    
    CursorShownNotifier(CreateCursorTask createTask) {
        task = createTask;
    }

    @Override
    public final void run() {
        task.cursor.service.notifyCursorShow(
            task.cursor.isCursorShow(), 
            task.cursor.mode);
    }

}
