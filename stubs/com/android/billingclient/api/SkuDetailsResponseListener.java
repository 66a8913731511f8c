// Stand-in for the Play Billing library's SkuDetailsResponseListener class, used because the real store cannot be had here.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
