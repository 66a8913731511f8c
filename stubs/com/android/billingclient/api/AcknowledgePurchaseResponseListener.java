// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener class, used because the real store cannot be had here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
