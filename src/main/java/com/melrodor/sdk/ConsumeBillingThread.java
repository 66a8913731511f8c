/*
 * Runs one background worker that holds a queue of Play Billing purchases and consumes them one at
 * a time, each only after a JavaScript-side check approves it. Callers must first get the
 * singleton with a BillingClient; addPurchase or addPurchases then queue purchases, skipping
 * repeated order ids, start the thread if needed and wake it. Each pass of run waits while the
 * queue is empty and picks the first purchase when none is in flight. It sends that purchase to
 * window.MELRODOR_PASSPORT.googlePayMakeUp with a registered callback, then sleeps for a growing
 * interval. currentSku marks the purchase in flight, and the callbacks clear it; a purchase leaves
 * the queue only when consumeAsync reports OK.
 */
package com.melrodor.sdk;

import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.melrodor.sdk.util.BaseThread;
import com.melrodor.sdk.util.ICC_Logger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class ConsumeBillingThread extends BaseThread {
    /**
     * Built once by getInstance(BillingClient), and shared by every later caller.
     */
    private static ConsumeBillingThread instance = null;
    private BillingClient mBillingClient;

    private ConsumeBillingThread(BillingClient billingClient) {
        super(true);
        mBillingClient = billingClient;
    }

    /**
     * Throws an Error rather than returning null, so the overload taking a BillingClient must run
     * before this one.
     */
    public static ConsumeBillingThread getInstance() {
        if (null == instance) {
            throw new Error("First call must use ConsumeBillingThread.getInstance(BillingClient billingClient)");
        }
        return instance;
    }

    /**
     * Once the instance exists, the billingClient argument is ignored and the first client stays
     * in use.
     */
    public static ConsumeBillingThread getInstance(BillingClient billingClient) {
        if (null == instance) {
            instance = new ConsumeBillingThread(billingClient);
        }
        return getInstance();
    }

    /**
     * Static monitor guarding mPurchases; the empty array serves only as a lock object.
     */
    protected static byte[] lockByte = new byte[0];
    protected ArrayList<Purchase> mPurchases = new ArrayList<>();
    /**
     * Seconds slept after each pass: run raises it to 10, 15 or 20 as runCount grows, and the
     * callbacks set it back to 5.
     */
    protected int timeInterval = 5;

    /**
     * Queues a purchase unless one with an equal order id is already there; in both cases it still
     * starts the thread and wakes it.
     */
    public void addPurchase(Purchase purchase) {
        synchronized (lockByte) {
            boolean exist = false;
            for (Purchase p : mPurchases) {
                if (p.getOrderId().equals(purchase.getOrderId())) {
                    exist = true;
                    ICC_Logger.debug("ConsumeBillingThread already have Purchase : " + purchase.getOriginalJson());
                }
            }
            if (!exist) {
                ICC_Logger.debug(" ConsumeBillingThread addPurchase : " + purchase.getOriginalJson());
                mPurchases.add(purchase);
            }
            // Called on every add; the start override returns at once while the thread is alive.
            start();
        }

        // notify must hold this monitor, the one run waits on; it is taken after lockByte is
        // released.
        synchronized (ConsumeBillingThread.this) {
            ConsumeBillingThread.this.notify();
        }
    }

    /**
     * Monitors are reentrant, so each addPurchase re-enters lockByte, and the whole batch is
     * queued before run can copy the list.
     */
    public void addPurchases(ArrayList<Purchase> purchases) {
        synchronized (lockByte) {
            for (Purchase purchase : purchases) {
                addPurchase(purchase);
            }
        }
    }

    /**
     * Matches by Purchase.equals and returns false when the object is no longer queued; run logs
     * that as a failed consume.
     */
    public boolean removePurchase(Purchase purchase) {
        synchronized (lockByte) {
            return mPurchases.remove(purchase);
        }
    }

    /**
     * Returns the live list rather than a copy; run uses it only to log its size.
     */
    public ArrayList<Purchase> getPurchase() {
        synchronized (lockByte) {
            return mPurchases;
        }
    }

    @Override
    public synchronized void start() {
        if (isAlive()) {
            return;
        }
        super.start();
    }

    /**
     * Set by run when a purchase is sent for checking and cleared by the callbacks; while it is
     * non-empty, run sends nothing new.
     */
    protected String currentSku;

    /**
     * Counts passes since the last reported outcome and drives the backoff below.
     */
    private int runCount = 0;
    /**
     * One map reused for the start and end reports, cleared before each fill; LinkedHashMap keeps
     * the keys in insertion order.
     */
    Map<String, Object> mPayDataMap = new LinkedHashMap<>();

    @Override
    public void run() {
        super.run();
        while (getIsWorking()) {
            // The check and wait() hold the monitor that addPurchase notifies under, so its
            // notify cannot fall between them; the size is read without lockByte, which
            // addPurchase holds while start() takes this monitor.
            try {
                synchronized (ConsumeBillingThread.this) {
                    if (mPurchases.size() == 0) {
                        ConsumeBillingThread.this.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // runCount 0 to 2 keeps the current interval (5 after a reset); 3 to 5 gives 10 s, 6
            // to 8 gives 15 s, 9 and above 20 s. So with no outcome, the fourth pass (runCount 3)
            // sleeps 10 s.
            if (runCount > 2 && runCount <= 5) {
                timeInterval = 10;
            } else if (runCount > 5 && runCount <= 8) {
                timeInterval = 15;
            } else if (runCount > 8) {
                timeInterval = 20;
            }

            // At most one purchase is started per pass; the rest are skipped by continue.
            // Iterates a copy taken under the lock, so adds and removes on other threads do not
            // break the loop.
            ArrayList<Purchase> purchases;
            synchronized (lockByte) {
                purchases = new ArrayList<>(mPurchases);
            }
            for (final Purchase purchase : purchases) {
                // Only one purchase is processed at a time
                if (!TextUtils.isEmpty(currentSku)) {
                    continue;
                } else {
                    // The purchase's SKU becomes the in-flight marker; later entries in this pass,
                    // and later passes, skip until a callback clears it.
                    currentSku = purchase.getSku();
                }

                JSONObject jsonObject = ICC_GoogleBilling.generateGooglePayContent(purchase);
                // The returned id is passed to the script below, so the script's result reaches
                // this callback.
                String callbackId = ICC_SDK_T.getInstance().registerCallback(new ICC_Callback() {
                    @Override
                    public void result(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // A missing sdk_result reads as -3108, so only an explicit 0 goes on
                            // to consume; a JSONException only prints a trace and leaves
                            // currentSku set.
                            if (jsonObject.optInt("sdk_result", -3108) == 0) {
                                // 请求支付验证成功
                                ICC_SDK_T.getInstance().getHandler().post(new Runnable() {
                                    // Runs on the SDK handler's thread, not on the callback's
                                    // thread, so the consume starts from there.
                                    @Override
                                    public void run() {
                                        mPayDataMap.clear();
                                        mPayDataMap.put("icc_order", purchase.getDeveloperPayload());
                                        mPayDataMap.put("google_order", purchase.getOrderId());
                                        // If the start report refuses, or the client below is not
                                        // ready, nothing is consumed and the purchase stays
                                        // queued; currentSku is cleared so a later pass retries.
                                        if (!ICC_GoogleBilling.getInstance().flagStartAsync("consumePurchaseThreadRun",
                                                1200, mPayDataMap)) {
                                            currentSku = "";
                                            return;
                                        }
                                        if (!mBillingClient.isReady()) {
                                            currentSku = "";
                                            return;
                                        }

                                        // The token identifies the purchase to consume; the
                                        // developer payload is the same value reported as
                                        // icc_order.
                                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .setDeveloperPayload(purchase.getDeveloperPayload()).build();

                                        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                // The end report is sent for every response code,
                                                // before the outcome is checked.
                                                mPayDataMap.clear();
                                                mPayDataMap.put("purchase_token", TextUtils.isEmpty(purchaseToken) ? "" :
                                                        purchaseToken);
                                                mPayDataMap.put("google_order", (purchase == null) ? "" :
                                                        purchase.getOrderId());
                                                mPayDataMap.put("ret", String.format("type(%d) message(%s)",
                                                        billingResult.getResponseCode(), billingResult.getDebugMessage()));
                                                ICC_GoogleBilling.getInstance().flagEndAsync(1201, mPayDataMap);

                                                // Cleared on failure too, so a failed consume is
                                                // tried again on the next pass after a 5 s sleep.
                                                currentSku = "";
                                                runCount = 0;
                                                timeInterval = 5;

                                                // && short-circuits, so a non-OK response never
                                                // removes; an OK whose purchase was already removed
                                                // still logs as a failure.
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                                        && removePurchase(purchase)) {
                                                    ICC_Logger.debug(String.format(" Consume " +
                                                            "purchase (%s) success", purchase.getDeveloperPayload()));
                                                } else {
                                                    ICC_Logger.debug(String.format(" Consume purchase (%s) fail",
                                                            billingResult.getDebugMessage()));
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // 请求支付验证失败
                                currentSku = "";
                                // Rejection resets the backoff but leaves the purchase queued, so
                                // it is sent again on the next pass.
                                runCount = 0;
                                timeInterval = 5;
                                ICC_Logger.debug(String.format("googlePayMakeUp return (%s) ", json));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // JSONObject.quote turns the JSON into an escaped string literal for the script,
                // while callbackId is inserted as it is.
                ICC_SDK_T.getInstance().evalJavascript(String.format("window.MELRODOR_PASSPORT" +
                        ".googlePayMakeUp(%s, %s);", JSONObject.quote(jsonObject.toString()), callbackId));
            }

            ICC_Logger.debug(" ---- ConsumePurchaseThread sleep start ---- " + getPurchase().size());
            try {
                // Sleeps even while a request is still pending; 1000L keeps the product a long.
                Thread.sleep(timeInterval * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ICC_Logger.debug(" ---- ConsumePurchaseThread sleep end ---- " + getPurchase().size());
            // Only the callbacks reset this, so passes that wait on a pending request keep raising
            // the backoff.
            runCount++;
        }

        // Reached once getIsWorking returns false; purchases still queued are only logged by
        // count.
        ICC_Logger.debug(" ---- ConsumePurchaseThread End ---- " + getPurchase().size());
    }

    /**
     * Checks a Base64 SHA1withRSA signature over the UTF-8 bytes of content against a Base64 X.509
     * public key; bad input throws instead of returning false.
     */
    private boolean docheck(String content, String signature, String publicKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
        PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
        Signature sign = Signature.getInstance("SHA1WithRSA");
        sign.initVerify(pubKey);
        sign.update(content.getBytes("utf-8"));
        return sign.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
