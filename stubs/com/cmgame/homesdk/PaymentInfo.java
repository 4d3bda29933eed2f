// Stand-in for China Mobile's HomeSDK payment request (see HomeSDK).
package com.cmgame.homesdk;

public class PaymentInfo {
    private String billingIndex;
    private String propertyId;
    private String cpparam;
    private String useSms;
    private boolean isRepeated;

    public String getCpparam() {
        return cpparam;
    }

    public void setBillingIndex(String billingIndex) {
        this.billingIndex = billingIndex;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setCpparam(String cpparam) {
        this.cpparam = cpparam;
    }

    public void setUseSms(String useSms) {
        this.useSms = useSms;
    }

    public void setIsRepeated(boolean isRepeated) {
        this.isRepeated = isRepeated;
    }
}
