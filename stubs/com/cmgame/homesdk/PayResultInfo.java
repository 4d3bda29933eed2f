// Stand-in for China Mobile's HomeSDK payment result (see HomeSDK): 0 paid, 1 failed, 2 cancelled.
package com.cmgame.homesdk;

public class PayResultInfo {
    private final String cpParam;
    private final int payResult;

    PayResultInfo(String cpParam, int payResult) {
        this.cpParam = cpParam;
        this.payResult = payResult;
    }

    public String getCpParam() {
        return cpParam;
    }

    public int getPayResult() {
        return payResult;
    }
}
