/*
 * Shows a tip over a dimmed screen, with the same text in a left half and a right half so that
 * each eye of a headset sees it. The caller passes the text, the delay and the confirming key as
 * intent extras. The caller learns whether that key was pressed from the activity result.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The exit tip of VR mode, shown in both halves of the screen. The close key confirms (result
 * 0x65); after the delay it closes without leaving.
 */
public class VRTipActivity extends Activity {
    private int closeKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The confirming key is read once here. Without the extra, the gamepad select button
        // confirms.
        closeKey = getIntent().getIntExtra("closeKey", KeyEvent.KEYCODE_BUTTON_SELECT);
        LinearLayout halves = new LinearLayout(this);
        // A translucent black backdrop, so the screen behind stays faintly visible.
        halves.setBackgroundColor(0xB0000000);
        for (int i = 0; i < 2; i++) {
            TextView tip = new TextView(this);
            tip.setText(getIntent().getStringExtra("textStr"));
            tip.setTextColor(Color.WHITE);
            tip.setGravity(Gravity.CENTER);
            // A width of 0 with weight 1 gives each half exactly half the row, whatever the length
            // of the text.
            halves.addView(tip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        setContentView(halves);
        // The default delay is 3000 ms. Finishing this way sets no result, so the caller gets the
        // platform's cancel result.
        halves.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, getIntent().getIntExtra("delay", 3000));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == closeKey) {
            setResult(0x65);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
