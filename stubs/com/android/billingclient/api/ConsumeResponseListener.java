// Stand-in for the Play Billing library's ConsumeResponseListener class, used because the real store cannot be had here.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
