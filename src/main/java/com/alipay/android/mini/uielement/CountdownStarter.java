package com.alipay.android.mini.uielement;

/**
 * Posted by ButtonElement.postCountdown so that runOnLoad runs on the button's UI thread.
 */
class CountdownStarter implements Runnable{
    final ButtonElement button;

    CountdownStarter(ButtonElement button){
        this.button = button;
    }

    @Override
    public void run() {
        button.runOnLoad();
    }
}
