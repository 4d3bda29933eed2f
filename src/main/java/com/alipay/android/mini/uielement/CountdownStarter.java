package com.alipay.android.mini.uielement;

class CountdownStarter implements Runnable{
    final ButtonElement button;

    CountdownStarter(ButtonElement button2){
        button = button2;
    }

    @Override
    public void run() {
        button.runOnLoad();
    }
}
