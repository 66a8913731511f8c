/*
 * Wraps a Play Billing BillingClient for the SDK and forwards every outcome to the one Callback
 * given at construction. The constructor connects at once and reports success through
 * onBillingClientSetupFinished. Each later request is wrapped in a Runnable and passed to
 * executeServiceRequest. That method runs it at once while isServiceConnected is true, or
 * reconnects first and runs it only if setup succeeds. consumeAsync and acknowledgeAsync share
 * mTokenToBe, which holds a token from scheduling until a successful response and turns away
 * repeat requests for it.
 */
package com.melrodor.sdk.google;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melrodor.sdk.ICC_SDK_T;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public final class BillingManager implements PurchasesUpdatedListener {

    /**
     * Log tag for every Log call in this class; acknowledgeAsync uses ICC_Logger instead.
     */
    private final String TAG = "MELRODOR " + BillingManager.class.getSimpleName();

    private Activity mActivity;
    /** The reference to the Billing client. */
    public BillingClient mBillingClient;
    /** Purchase Tokens to be consumed or acknowledged. */
    private Set<String> mTokenToBe;
    /** True if billing service is connected now. */
    private boolean isServiceConnected;
    /**
     * Receives every result; it is called without a null check, so it must be non-null.
     */
    private Callback mCallback;

    public BillingManager(Activity activity, Callback billingUpdatesListener) {
        mActivity = activity;
        mCallback = billingUpdatesListener;
        // Registers this object as the purchase listener, so billing flow results arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // onBillingClientSetupFinished fires only for this first connection and only if it
        // succeeds; reconnections from executeServiceRequest run the pending request instead.
        startConnection(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Connection successful...");
                mCallback.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * Initiate a connection to Google Play, the current client will then run the action requested
     */
    public void startConnection(final Runnable runnable) {
        Log.i(TAG, "Start connection...");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, String.format("Connection code(%d) result(%s)", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                // The runnable runs only on OK. Any other code is only logged, so the request that
                // waited for this connection is dropped.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    handleErrorCode(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "Disconnected...");
                // Clearing the flag makes the next executeServiceRequest reconnect before running
                // its request.
                isServiceConnected = false;
            }
        });
    }

    /**
     * Close the connection
     */
    public void endConnection() {
        // Skips endConnection when the client is missing or not ready.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Check and execute BillingClient method
     * @param runnable will execute when service is connected
     */
    private void executeServiceRequest(Runnable runnable) {
        // isServiceConnected changes only inside the connection listener, so a request made before
        // the first setup finishes starts a second connection attempt.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startConnection(runnable);
        }
    }

    /**
     * Check if the feature is supported
     */
    public boolean isSupportNewQueryProductApi(String feature) {
        // Returns true only for an OK response code; any other code, such as
        // FEATURE_NOT_SUPPORTED, gives false.
        BillingResult result = mBillingClient.isFeatureSupported(feature);
        Log.i(TAG, "isSupportNewQueryProductApi : " + result.getResponseCode());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handle a error code threw by BillingClient
     * @param billingResult contain error code and description
     */
    private void handleErrorCode(BillingResult billingResult) {
        // Only logs the code and debug message; it does not retry or notify mCallback.
        Log.w(TAG, String.format("BillingClient: handleErrorCode code(%d)  message(%s)", billingResult.getResponseCode(), billingResult.getDebugMessage()));
    }

    /**
     * Handle the result of purchase, notify mCallback about purchase processed
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Maps the response code to one callback. On OK the purchases list goes to
        // onPurchaseSuccess as received, and every other code becomes onPurchaseCancel or
        // onPurchaseFail.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                mCallback.onPurchaseSuccess(billingResult, purchases);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                mCallback.onPurchaseCancel();
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                mCallback.onPurchaseFail(String.format("Purchase Fail code(%d)  message(The user already owns this item)", billingResult.getResponseCode()));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                mCallback.onPurchaseFail(String.format("Purchase Fail code(%d)  message(Google Play Console configured error , or signature error)", billingResult.getResponseCode()));
                break;
            default:
                mCallback.onPurchaseFail(String.format("Purchase Fail code(%d)  message(%s)", billingResult.getResponseCode(), billingResult.toString()));
                break;
        }
        // Runs for every update, OK included, so each result is logged at warning level.
        handleErrorCode(billingResult);
    }

    /**
     * Start a purchase or subscription replace flow
     */
    public void launchBillingFlow(final BillingFlowParams params) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Launches the flow on ICC_SDK_T's html activity, not on the activity given to the
                // constructor.
                mBillingClient.launchBillingFlow(ICC_SDK_T.getInstance().getHtmlActivity(), params);
            }
        });

    }

    /**
     * Query Google Play Billing for product details
     */
    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryProductDetailsAsync(params, listener);
            }
        });
    }

    /**
     * SKU-based query that takes the same connect-then-run path as queryProductDetailsAsync.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.querySkuDetailsAsync(params, listener);
            }
        });
    }

    public void consumeAsync(final Purchase purchase) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokenToBe == null) {
            mTokenToBe = new HashSet<>();
        } else if (mTokenToBe.contains(purchase.getPurchaseToken())) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokenToBe.add(purchase.getPurchaseToken()); // Record your intent to consume this token.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Removes the token reported by the response, which clears the entry
                            // added above once the consume succeeds.
                            mTokenToBe.remove(purchaseToken);
                            mCallback.onConsumeFinished(billingResult, purchaseToken, purchase);
                        } else {
                            handleErrorCode(billingResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Forwards only PURCHASED purchases, so pending ones are left out. A non-OK response is
     * dropped with no callback.
     */
    public void queryPurchasesAsync(final String productType) {
        // Captured before any reconnection, so the logged elapsed time includes connection setup.
        final long time = System.currentTimeMillis();

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
                mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, productType + " - queryPurchasesAsync elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                mCallback.onQueryPurchaseFinished(purchase);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries INAPP purchases first and starts the SUBS query only from inside the INAPP callback
     * after an OK response. A failed INAPP query therefore skips subscriptions. Each PURCHASED
     * purchase of either type is forwarded one by one to onQueryPurchaseFinished.
     */
    public void queryPurchasesAsync() {
        final List<Purchase> subsTotalList = new ArrayList<>();
        final long time = System.currentTimeMillis();
        // Runs directly on the client rather than through executeServiceRequest, since it is only
        // started from the INAPP callback.
        final Runnable querySubscriptions = new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult purchasesResult, List<Purchase> list) {
                        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "subs - queryPurchasesAsync elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                subsTotalList.add(purchase);
                                mCallback.onQueryPurchaseFinished(purchase);
                            }
                        }
                    }
                });
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult purchasesResult, List<Purchase> list) {
                        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "inapp - queryPurchasesAsync elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                subsTotalList.add(purchase);
                                mCallback.onQueryPurchaseFinished(purchase);
                            }
                            // Chains the subscription query after all INAPP purchases have been
                            // forwarded.
                            querySubscriptions.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shares mTokenToBe with consumeAsync, so a token already scheduled for consumption is also
     * skipped here, and the reverse.
     */
    public void acknowledgeAsync(final Purchase purchase) {
        if (mTokenToBe == null) {
            mTokenToBe = new HashSet<>();
        } else if (mTokenToBe.contains(purchase.getPurchaseToken())) {
            ICC_Logger.info("Token was already scheduled to be acknowledged - skipping...");
            return;
        }
        mTokenToBe.add(purchase.getPurchaseToken());
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The token stays in the set if acknowledging fails, so later calls
                            // for the same purchase are skipped.
                            mTokenToBe.remove(purchase.getPurchaseToken());
                            mCallback.onAcknowledgeFinished(billingResult, purchase);
                        } else {
                            // Every non-OK response sends this same fixed message, whatever the
                            // actual code was.
                            mCallback.onError("purchaseToken not equal");
                            handleErrorCode(billingResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Implemented by the caller. Every result of this class arrives through these methods, on the
     * threads where the billing listeners call back.
     */
    public interface Callback {
        /**
         * Called when purchase success
         */
        void onPurchaseSuccess(BillingResult billingResult, List<Purchase> purchases);

        /**
         * Called when purchase cancel
         */
        void onPurchaseCancel();

        /**
         * Called when purchase fail with error message
         */
        void onPurchaseFail(String message);

        /**
         * Called when {@link BillingClient} is successfully setup
         */
        void onBillingClientSetupFinished();

        /**
         * Called when a purchase is consumed
         */
        void onConsumeFinished(BillingResult billingResult, String purchaseToken, Purchase purchase);

        /**
         * Called when a purchase is query
         */
        void onQueryPurchaseFinished(Purchase purchase);

        /**
         * Called when a purchase is acknowledge
         */
        void onAcknowledgeFinished(BillingResult billingResult, Purchase purchase);
        /**
         * Called when acknowledging a purchase fails, with error message
         */
        void onError(String message);
    }
}
