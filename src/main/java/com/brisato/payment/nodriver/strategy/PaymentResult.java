/*
 * Carries the outcome of one payment back to a PaymentCallback. Its fields start at zero or null
 * until set, and ResultHandler sets or overwrites the result code and order id after parsing.
 */
package com.brisato.payment.nodriver.strategy;

/**
 * 支付结果信息包装类
 * 
 */
public final class PaymentResult {
    private int payMethod;
    private int resCode;
    private String orderId;
    private int state;
    private double coins;
    private long time;

    public PaymentResult()
    {
    }

    public final void setCoins(double coins)
    {
      this.coins = coins;
    }

    public final int getPayMethod()
    {
      return this.payMethod;
    }

    public final int getResCode()
    {
      return this.resCode;
    }

    public final String getOrderId()
    {
      return this.orderId;
    }

    public final int getState()
    {
      return this.state;
    }

    /**
     * The getter and setter only store and return the value; nothing here checks it against the
     * method codes used elsewhere.
     */
    public final void setPayMethod(int payMethod)
    {
      this.payMethod = payMethod;
    }

    public final void setResCode(int resCode)
    {
      this.resCode = resCode;
    }

    public final void setOrderId(String orderId)
    {
      this.orderId = orderId;
    }

    public final void setState(int state)
    {
      this.state = state;
    }

    public final void setTime(long time)
    {
      this.time = time;
    }

    public final String toString()
    {
      // payMethod is not included in the text.
      return "PaymentResult [orderId=" + this.orderId + ", state=" + this.state + ", conins=" + this.coins + ", time=" + this.time + ", resCode=" + this.resCode + "]";
    }
}
