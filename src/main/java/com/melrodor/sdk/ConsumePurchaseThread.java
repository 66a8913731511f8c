/*
 * Consumes purchases kept in a retry queue, one at a time, through IabHelper, each after
 * window.MELRODOR_PASSPORT.googlePayMakeUp approves it. The singleton is created with an
 * IabHelper; addPurchase and addPurchases queue purchases by order id and wake the worker thread.
 * run waits on an empty queue and sends the first purchase when currentSku is empty. It then
 * sleeps 5 to 20 seconds depending on runCount. The JavaScript callback posts the consume to the
 * SDK handler, and the consume listener reports the outcome, clears currentSku, resets the backoff
 * and removes the purchase only on success.
 */
package com.melrodor.sdk;

import android.text.TextUtils;
import android.util.Base64;

import com.melrodor.sdk.util.BaseThread;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.google.IabHelper;
import com.melrodor.sdk.util.google.IabResult;
import com.melrodor.sdk.util.google.Purchase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
@SuppressWarnings("all")
public class ConsumePurchaseThread extends BaseThread {
    /**
     * Created once by getInstance(IabHelper) and returned to every later caller.
     */
    private static ConsumePurchaseThread instance = null;
    private IabHelper mHelper;

    private ConsumePurchaseThread(IabHelper helper) {
        super(true);
        mHelper = helper;
    }

    /**
     * Throws an Error before the helper-taking overload has run, instead of returning null.
     */
    public static ConsumePurchaseThread getInstance() {
        if (null == instance) {
            throw new Error("First call must use ConsumePurchaseThread.getInstance(IabHelper mHelper)");
        }
        return instance;
    }

    /**
     * After the first call, the helper argument is ignored and the first helper is kept.
     */
    public static ConsumePurchaseThread getInstance(IabHelper helper) {
        if (null == instance) {
            instance = new ConsumePurchaseThread(helper);
        }
        return getInstance();
    }

    /**
     * Static lock guarding mPurchases; the zero-length array is never read.
     */
    protected static byte[] lockByte = new byte[0];
    protected ArrayList<Purchase> mPurchases = new ArrayList<>();
    /**
     * Sleep in seconds between passes, from 5 after a reset up to 20.
     */
    protected int timeInterval = 5;

    /**
     * An order id already queued is logged and skipped, but the thread is still started and
     * notified, which makes run do another pass.
     */
    public void addPurchase(Purchase purchase) {
        synchronized (lockByte) {
            boolean exist = false;
            for (Purchase p : mPurchases) {
                if (p.getOrderId().equals(purchase.getOrderId())) {
                    exist = true;
                    ICC_Logger.debug("ConsumePurchaseThread already have Purchase : " + purchase.getOriginalJson());
                }
            }
            if (!exist) {
                ICC_Logger.debug(" ConsumePurchaseThread addPurchase : " + purchase.getOriginalJson());
                mPurchases.add(purchase);
            }
            // Safe to call repeatedly, because start returns early while the thread is alive.
            start();
        }

        // Wakes run if it waits on an empty queue; taking this monitor is required for notify.
        synchronized (ConsumePurchaseThread.this) {
            ConsumePurchaseThread.this.notify();
        }
    }

    /**
     * Holds lockByte for the whole batch; each nested addPurchase re-enters the same monitor.
     */
    public void addPurchases(ArrayList<Purchase> purchases) {
        synchronized (lockByte) {
            for (Purchase purchase : purchases) {
                addPurchase(purchase);
            }
        }
    }

    /**
     * Relies on Purchase.equals; returns false if the purchase was already removed.
     */
    public boolean removePurchase(Purchase purchase) {
        synchronized (lockByte) {
            return mPurchases.remove(purchase);
        }
    }

    /**
     * Hands out the live list, not a copy.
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
     * Non-empty while one purchase awaits its check or its consume; cleared on every outcome path
     * except a JSONException.
     */
    protected String currentSku;

    /**
     * Passes since the last callback reset, used to pick timeInterval.
     */
    private int runCount = 0;
    /**
     * Shared by the start and end reports, which clear it before filling it.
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
                synchronized (ConsumePurchaseThread.this) {
                    if (mPurchases.size() == 0) {
                        ConsumePurchaseThread.this.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Example: after a reset, runCount 0 to 2 sleeps 5 s, 3 to 5 sleeps 10 s, 6 to 8
            // sleeps 15 s, and from 9 on each pass sleeps 20 s.
            if (runCount > 2 && runCount <= 5) {
                timeInterval = 10;
            } else if (runCount > 5 && runCount <= 8) {
                timeInterval = 15;
            } else if (runCount > 8) {
                timeInterval = 20;
            }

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
                    // Marks this purchase as in flight, so the other entries in the copy are
                    // skipped by continue.
                    currentSku = purchase.getSku();
                }

                JSONObject jsonObject = ICC_GooglePay.generateGooglePayContent(purchase);
                // callbackId links the script's reply to this callback.
                String callbackId = ICC_SDK_T.getInstance().registerCallback(new ICC_Callback() {
                    @Override
                    public void result(String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // sdk_result defaults to -3108 when absent, so a reply without it
                            // counts as a rejection.
                            if (jsonObject.optInt("sdk_result", -3108) == 0) {
                                // 请求支付验证成功
                                ICC_SDK_T.getInstance().getHandler().post(new Runnable() {
                                    // Posted so the consume starts on the SDK handler's thread.
                                    @Override
                                    public void run() {
                                        try {
                                            mPayDataMap.clear();
                                            mPayDataMap.put("icc_order", purchase.getDeveloperPayload());
                                            mPayDataMap.put("google_order", purchase.getOrderId());

                                            // A refused start report skips the consume; the
                                            // purchase stays queued and currentSku is cleared so a
                                            // later pass retries.
                                            if (!ICC_GooglePay.getInstance().flagStartAsync("consumePurchaseThreadRun",
                                                    1200, mPayDataMap)) {
                                                currentSku = "";
                                                return;
                                            }
                                            // IabHelper runs one async operation at a time. If
                                            // another is running, the exception below is caught,
                                            // the purchase stays queued and currentSku is cleared.
                                            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                                @Override
                                                public void onConsumeFinished(Purchase consumedPurchase, IabResult result) {
                                                    // consumedPurchase may be null, which gives an empty
                                                    // google_order in the report.
                                                    mPayDataMap.clear();
                                                    mPayDataMap.put("google_order", (consumedPurchase == null) ? "" :
                                                            consumedPurchase.getOrderId());
                                                    mPayDataMap.put("ret", String.format("type(%d) message(%s)",
                                                            result.getResponse(), result.getMessage()));
                                                    ICC_GooglePay.getInstance().flagEndAsync(1201, mPayDataMap);

                                                    // Reset on both success and failure, so the next
                                                    // pass retries failures after 5 s.
                                                    currentSku = "";
                                                    runCount = 0;
                                                    timeInterval = 5;

                                                    // removePurchase is reached only when
                                                    // result.isSuccess() is true; a false return still
                                                    // logs a failure.
                                                    if (result.isSuccess() && removePurchase(purchase)) {
                                                        ICC_Logger.debug(String.format(" Consume " +
                                                                "purchase (%s) success", purchase.getDeveloperPayload()));
                                                    } else {
                                                        ICC_Logger.debug(String.format(" Consume purchase (%s) fail",
                                                                result.getMessage()));
                                                    }
                                                }
                                            });
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            e.printStackTrace();
                                            // The backoff is left as it is here, so retries keep
                                            // slowing until some other path resets it.
                                            currentSku = "";
                                        }
                                    }
                                });
                            } else {
                                // 请求支付验证失败
                                currentSku = "";
                                // A rejection keeps the purchase queued and restarts the backoff
                                // at 5 s.
                                runCount = 0;
                                timeInterval = 5;
                                ICC_Logger.debug(String.format("googlePayMakeUp return (%s) ", json));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The payload is quoted as an escaped script string; callbackId is inserted
                // without quoting.
                ICC_SDK_T.getInstance().evalJavascript(String.format("window.MELRODOR_PASSPORT" +
                        ".googlePayMakeUp(%s, %s);", JSONObject.quote(jsonObject.toString()), callbackId));
            }

            ICC_Logger.debug(" ---- ConsumePurchaseThread sleep start ---- " + getPurchase().size());
            try {
                // timeInterval * 1000L converts seconds to the milliseconds sleep expects; 20
                // gives 20000.
                Thread.sleep(timeInterval * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ICC_Logger.debug(" ---- ConsumePurchaseThread sleep end ---- " + getPurchase().size());
            // Counts every pass, including ones where a request was still pending.
            runCount++;
        }

        // Logged after getIsWorking turns false, with the number of purchases still queued.
        ICC_Logger.debug(" ---- ConsumePurchaseThread End ---- " + getPurchase().size());
    }

    /**
     * Verifies a Base64 SHA1withRSA signature over content's UTF-8 bytes using a Base64 X.509 RSA
     * public key, and propagates any decoding or key exception.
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
