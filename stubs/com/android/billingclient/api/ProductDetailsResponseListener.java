// Stand-in for the Play Billing library's ProductDetailsResponseListener class, used because the real store cannot be had here.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
