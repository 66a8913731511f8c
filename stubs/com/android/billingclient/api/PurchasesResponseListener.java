// Stand-in for the Play Billing library's PurchasesResponseListener class, used because the real store cannot be had here.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
