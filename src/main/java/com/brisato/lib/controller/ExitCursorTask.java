/*
 * Posted by RemoveCursorTask to call exit again once the cursor view is removed.
 */
package com.brisato.lib.controller;

final class ExitCursorTask implements Runnable {
    private RemoveCursorTask task;
    
    ExitCursorTask(RemoveCursorTask removeTask) {
        task = removeTask;
    }
    
    @Override
    public final void run() {
        task.cursor.exit();
    }
    
}
