/*
 * Implements press-back-twice-to-exit for one activity, using the select button as the back key
 * when ControllerSettings enables it. Outside VR mode the first press shows a toast and arms
 * exitPending, which the service handler clears 2 s later; a second press before then finishes the
 * activity and kills the process. In VR mode the first press opens VRTipActivity for a result
 * instead, and the exit decision arrives through handleActivityResult, which the host activity
 * must forward.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brisato.lib.utils.ControllerSettings;
import com.brisato.payment.gen.util.AccountPreferences;

final class BackPressHandler {
    private Activity activity = null;
    private Handler mHandler = null;
    private ControllerServiceImpl service = null;

    /**
     * Set by the first press; in VR mode it stays set until the tip activity returns, so further
     * presses do not launch a second tip.
     */
    boolean exitPending = false;
    private String exitPrompt = "";
    private int backKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;

    public BackPressHandler(ControllerServiceImpl service, Activity activity) {
        this.service = service;
        this.activity = activity;
        mHandler = service.getHandler();
        // Language type 1 selects the Chinese prompt and any other value the English one.
        if (AccountPreferences.getCurrentLangType(this.activity, false) == 1)
            exitPrompt = "再按一次确认退出";
        else
            exitPrompt = "Press again to exit";
    }

    private void exitApp() {
        if (activity == null)
            return;
        activity.finish();
        // Clearing the activity makes later key events return false and a second exitApp return at
        // once.
        activity = null;
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 300);
        }
    }

    /**
     * Returns true, consuming the event, for each ACTION_DOWN of the back key once the setting is
     * on, even while a VR tip is already showing; other keys and key-up events return false.
     */
    public final boolean handleKeyEvent(int keyCode, int action) {
        if (activity == null || service == null)
            return false;
        if (!ControllerSettings.getInstance().exitOnBackEnabled)
            return false;

        boolean done = false;

        if (action == KeyEvent.ACTION_DOWN && keyCode == backKeyCode) {
            if (service.isVRMode) {
                if (!exitPending) {
                    exitPending = true;
                    Intent intent = new Intent(activity, VRTipActivity.class);
                    intent.putExtra("textStr", exitPrompt);
                    intent.putExtra("delay", 3000);
                    intent.putExtra("closeKey", keyCode);
                    activity.startActivityForResult(intent, 0xFFFF);
                }
            } else {
                if (exitPending) {
                    exitApp();
                } else {
                    exitPending = true;
                    Toast.makeText(activity, exitPrompt, Toast.LENGTH_SHORT).show();
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                exitPending = false;
                            }
                        }, 2000);
                    }
                }
            }
            done = true;
        }
        return done;
    }

    public final boolean handleActivityResult(int requestCode, int resultCode) {
        boolean isDone = false;
        if (service.isVRMode) {
            if (requestCode == 0xFFFF) {
                exitPending = false;
            }
            // Only result code 0x65 for request 0xFFFF exits; any other result from that request
            // just disarms the pending exit.
            if (requestCode == 0xFFFF && resultCode == 0x65) {
                exitApp();
                isDone = true;
            }
        }
        return isDone;
    }
}
