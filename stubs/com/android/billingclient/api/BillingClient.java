// Stand-in for the Play Billing library's BillingClient class, used because the real store cannot be had here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The store itself. Its state lives in the public static fields below, which tests fill and
 * reset; by default the catalogue is empty, nothing is owned and a billing flow is cancelled.
 */
public class BillingClient {

    /** Products the store sells to queryProductDetailsAsync. */
    public static List<ProductDetails> catalogue = new ArrayList<>();
    /** Products the store sells to querySkuDetailsAsync. */
    public static List<SkuDetails> skuCatalogue = new ArrayList<>();
    /** Purchases the user owns; the product type comes from the "productType" key (default inapp). */
    public static List<Purchase> ownedPurchases = new ArrayList<>();
    /** The purchase the next billing flow returns; null means the user does not pay. */
    public static Purchase nextPurchase = null;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always answers OK once the main looper runs the post, and nothing here ever calls
     * onBillingServiceDisconnected, whereas the library can fail the setup or report a lost
     * connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK for every feature, unlike the library, which can return FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Matches on product ID only and ignores the product type. Like every call here, it does not
     * check isReady, whereas the library answers SERVICE_DISCONNECTED when not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalogue) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (details.getProductId().equals(product.productId)) {
                    found.add(details);
                    break;
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                l.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : skuCatalogue) {
            if (params.skusList.contains(details.getSku())) {
                found.add(details);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                l.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /**
     * Ignores the activity and params and shows no purchase screen; only nextPurchase decides the
     * outcome.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                }
            });
        } else {
            ownedPurchases.add(purchase);
            final List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
                }
            });
        }
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProductType().equals(params.productType)) {
                found.add(purchase);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener l) {
        final String token = params.purchaseToken;
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = ownedPurchases.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(token)) {
                it.remove();
                code = BillingResponseCode.OK;
                break;
            }
        }
        final BillingResult answer = result(code, code == BillingResponseCode.OK ? "" : "Item not owned");
        post(new Runnable() {
            @Override
            public void run() {
                l.onConsumeResponse(answer, token);
            }
        });
    }

    /**
     * Answers OK for any token, even one that is not in ownedPurchases.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        post(new Runnable() {
            @Override
            public void run() {
                l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
            }
        });
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Has no effect here; the library's build fails unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }
}
