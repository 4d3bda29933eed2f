/*
 * Runs the countdown of an SMS button: each tick shows the seconds left, and the finish re-enables
 * the button and restores its text. After release, button.button is null, so both callbacks do
 * nothing.
 */
package com.alipay.android.mini.uielement;

import android.content.Context;
import android.os.CountDownTimer;

import common.ResourceIds;

class ButtonCountDownTimer extends CountDownTimer {

    final ButtonElement button;

    ButtonCountDownTimer(ButtonElement button, long totalTime, long interval){
        super(totalTime, interval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (button.button != null) {
            Context context = button.button.getContext();
            // Integer division truncates, so 59500 ms left shows 59, followed by the localized
            // suffix.
            button.button.setText((millisUntilFinished / 1000) + context.getString(ResourceIds.getString("mini_countdown_info")));
        }
    }

    @Override
    public void onFinish() {
        if (button.button != null) {
            button.button.setEnabled(true);
            if (button.getText() != null) {
                button.button.setText(button.getText());
            }
        }
    }
}
