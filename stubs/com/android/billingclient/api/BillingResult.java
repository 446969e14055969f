// Stand-in for Play Billing: the response code (BillingClient.BillingResponseCode) of a call.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    /**
     * Only the response code is kept; the real result also carries a debug message.
     */
    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
