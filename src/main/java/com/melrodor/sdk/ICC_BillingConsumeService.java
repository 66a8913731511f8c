/*
 * Keeps a queue of Google Play purchases still to be consumed and retries them on a background
 * thread with a growing wait. addPurchase adds each order once by order id, starts the thread and
 * wakes it; run() then sleeps, reports one purchase to the web page through a googlePayMakeUp
 * script, and registers this object as the callback. The page's reply reaches result(): a zero
 * sdk_result posts consumeAsync to the SDK handler, and any other code resets the backoff.
 * onConsumeFinished drops the purchase when the consume succeeds. The list is shared under
 * lockByte, while consumingPurchaseBean and periodIndex are shared with the callback threads.
 */
package com.melrodor.sdk;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melrodor.sdk.google.BillingManager;
import com.melrodor.sdk.util.BaseThread;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_BillingConsumeService extends BaseThread implements ICC_Callback {
    private final String TAG = "MELRODOR " + "ICC_BillingConsumeService";
    private static ICC_BillingConsumeService instance;

    /**
     * Seconds to sleep before each pass of run(). periodIndex moves one step per pass and stops at
     * the last entry, so waits go 5,5,5,10,... and then stay at 20.
     */
    private static int[] PERIODS = new int[]{5, 5, 5, 10, 10, 10, 15, 15, 15, 20, 20, 20};

    /**
     * A zero-length array used only as the monitor for mPurchases.
     */
    protected static byte[] lockByte = new byte[0];

    protected ArrayList<Purchase> mPurchases = new ArrayList();

    private BillingManager mBillingManager;

    /**
     * Index into PERIODS. Both result() on a non-zero code and onConsumeFinished set it back to 0.
     */
    private int periodIndex = 0;

    /**
     * The purchase currently being reported to the page, or null. It is cleared by result() on
     * failure and by onConsumeFinished, which makes the next pass build a fresh bean.
     */
    private ConsumingPurchaseBean consumingPurchaseBean;

    class ConsumingPurchaseBean {
        /**
         * Countdown of passes. run() decrements it once per pass and resends the report when it
         * reaches 6, 3 or 0.
         */
        public int consumingCount = 9;
        public String orderId;
        public Purchase purchase;

        public ConsumingPurchaseBean(Purchase purchase) {
            this.orderId = purchase.getOrderId();
            this.purchase = purchase;
        }
    }

    /**
     * Returns null and logs an error until the BillingManager overload has created the instance.
     */
    public static ICC_BillingConsumeService getInstance() {
        if (instance == null)
            ICC_Logger.error("First call must use ICC_BillingConsumeService.getInstance(BillingManager billingManager)");
        return instance;
    }

    public static ICC_BillingConsumeService getInstance(BillingManager billingManager) {
        if (instance == null)
            instance = new ICC_BillingConsumeService(billingManager);
        return getInstance();
    }

    private ICC_BillingConsumeService(BillingManager billingManager) {
        super(true);
        this.mBillingManager = billingManager;
    }

    /**
     * Returns the shared list itself, not a copy; run() only reads its size for logging.
     */
    public ArrayList<Purchase> getPurchase() {
        synchronized (lockByte) {
            return mPurchases;
        }
    }

    public void addPurchases(ArrayList<Purchase> purchases) {
        synchronized (lockByte) {
            for (Purchase purchase : purchases) {
                addPurchase(purchase);
            }
        }
    }

    public void addPurchase(Purchase purchase) {
        synchronized (lockByte) {
            boolean isContain = false;
            for (Purchase oldPurchase : mPurchases) {
                // Duplicates are matched by order id alone, so a second Purchase with the same id
                // is logged and dropped.
                if (oldPurchase.getOrderId().equals(purchase.getOrderId())) {
                    isContain = true;
                    Log.d(TAG, "ICC_BillingConsumeService already have Purchase : " + purchase.getOriginalJson());
                }
            }
            if (!isContain) {
                Log.d(TAG, "ICC_BillingConsumeService add Purchase : " + purchase.getOriginalJson());
                mPurchases.add(purchase);
            }
            // Called even for a duplicate; start() returns at once while the thread is alive.
            start();
        }
        synchronized (this) {
            // Wakes run() if it is blocked in wait() on this same monitor because the list was
            // empty.
            this.notify();
        }
    }

    public boolean removePurchase(Purchase purchase) {
        synchronized (lockByte) {
            return mPurchases.remove(purchase);
        }
    }

    /**
     * Guards Thread.start() so that repeated addPurchase calls do not start the thread a second
     * time.
     */
    public synchronized void start() {
        if (isAlive())
            return;
        super.start();
    }

    /**
     * Runs the runner on a one-thread executor and waits up to the last PERIODS value (20
     * seconds), logging success, timeout or failure. shutdown() does not interrupt a task that is
     * still running after the timeout.
     */
    private void methodTimeOut(Runnable runner) {
        // 创建一个Callable任务，执行传入的操作
        Callable<String> task = new Callable<String>() {
            @Override
            public String call() throws Exception {
                runner.run();
                return "函数执行完成";
            }
        };
        // 创建ExecutorService线程池
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // 提交任务到线程池并获取Future对象
        Future<String> future = executor.submit(task);
        try {
            // 超时时间取最长的轮询间隔
            future.get(PERIODS[PERIODS.length - 1], TimeUnit.SECONDS);
            // 如果方法在指定时间内返回，执行下面的代码
            Log.w(TAG, " methodTimeOut 成功返回 ");
        } catch (TimeoutException e) {
            //A time out has occurred
            Log.w(TAG, " methodTimeOut 超时 " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, " methodTimeOut 处理失败," + e.getMessage());
        } finally {
            // 关闭线程池，释放资源
            executor.shutdown();
        }
    }

    @Override
    public void run() {
        super.run();
        // Loops for as long as getIsWorking() returns true.
        while (getIsWorking()) {
            // Blocks until addPurchase notifies. An interrupt is only logged and the loop goes on.
            // The check and wait() hold the monitor that addPurchase notifies under, so its notify
            // cannot fall between them; the size is read without lockByte, which addPurchase holds
            // while start() takes this monitor.
            try {
                synchronized (this) {
                    if (mPurchases.size() == 0) {
                        wait();
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "ICC_BillingConsumeService run error : " + e.getMessage());
            }

            try {
                // Example: the first pass sleeps 5 s and the fourth sleeps 10 s; from the twelfth
                // pass on it sleeps 20 s until a reset.
                Thread.sleep(PERIODS[periodIndex] * 1000);
                Log.i(TAG, "ICC_BillingConsumeService run begin , Purchase list size: " + getPurchase().size() + " ,waited " + PERIODS[periodIndex] + " seconds");
                periodIndex = Math.min(periodIndex + 1, PERIODS.length - 1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only one purchase is handled per pass. A freshly built bean is already decremented
            // on the next element, and the break ends the pass.
            // Iterates a copy taken under the lock, so adds and removes on other threads do not
            // break the loop.
            ArrayList<Purchase> purchases;
            synchronized (lockByte) {
                purchases = new ArrayList<>(mPurchases);
            }
            for (Purchase purchase : purchases) {
                // A bean counts as exhausted once consumingCount is below 0; in that case the else
                // branch replaces it.
                if (consumingPurchaseBean != null && consumingPurchaseBean.consumingCount >= 0) {
                    consumingPurchaseBean.consumingCount--;
                    int reqInterval = 3;
                    // Trace: the count goes 8, 7, 6 (resend), 5, 4, 3 (resend), 2, 1, 0 (resend),
                    // -1. Java's % gives -1 for -1, so nothing is sent then, and the following
                    // pass builds a new bean.
                    int count = consumingPurchaseBean.consumingCount % reqInterval;
                    Log.i(TAG, "ICC_BillingConsumeService consumingCount: " + consumingPurchaseBean.consumingCount + " ,periodIndex: " + periodIndex);

                    if (count == 0)
                        ICC_SDK_T.getInstance().evalJavascript(
                            String.format("window.MELRODOR_PASSPORT.googlePayMakeUp('%s', %s);",
                                    ICC_Billing.generateGooglePayContent(consumingPurchaseBean.purchase).toString(),
                                    ICC_SDK_T.getInstance().registerCallback(this)
                            )
                        );
                    // Ends the pass after one decrement, whether or not a report went out.
                    break;
                } else {
                    // Built from the current element, which is the first purchase in the copy
                    // whenever the bean was null or exhausted.
                    consumingPurchaseBean = new ConsumingPurchaseBean(purchase);
                    Log.i(TAG, "ICC_BillingConsumeService consumingCount: " + consumingPurchaseBean.consumingCount + " ,periodIndex: " + periodIndex);

                    ICC_SDK_T.getInstance().evalJavascript(
                            String.format("window.MELRODOR_PASSPORT.googlePayMakeUp('%s', %s);",
                                    ICC_Billing.generateGooglePayContent(consumingPurchaseBean.purchase).toString(),
                                    ICC_SDK_T.getInstance().registerCallback(this)
                            )
                    );
                }
            }
        }
        Log.i(TAG, "ICC_BillingConsumeService Stop");
    }

    @Override
    public void result(String json) {
        try {
            JSONObject js = new JSONObject(json);
            // A reply without sdk_result reads as -3108, so it takes the failure branch like any
            // other non-zero code.
            int resultCode = js.optInt("sdk_result", -3108);
            if (resultCode == 0) {
                // The consume runs on the SDK handler's thread rather than on the caller's.
                ICC_SDK_T.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the runnable runs, because onConsumeFinished or a
                        // failed result may have cleared the bean after the post.
                        if (consumingPurchaseBean != null)
                            mBillingManager.consumeAsync(consumingPurchaseBean.purchase);
                    }
                });
            } else {
                // Restarts the backoff at 5 seconds, and the next pass reports the first queued
                // purchase anew.
                periodIndex = 0;
                consumingPurchaseBean = null;
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * An OK response removes the purchase. Otherwise it stays listed and is retried. Either
     * way the backoff and the bean reset.
     */
    public void onConsumeFinished(BillingResult billingResult, String purchaseToken, Purchase purchase) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            removePurchase(purchase);
            try {
                Log.i(TAG, String.format("Consume purchase(%s) success", new JSONObject(purchase.getOriginalJson()).optString("obfuscatedAccountId")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Log.i(TAG, String.format("Consume purchase(%s) fail , result(%s) code(%d)",
                        new JSONObject(purchase.getOriginalJson()).optString("obfuscatedAccountId"),
                        billingResult.getDebugMessage(),
                        billingResult.getResponseCode()
                        ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reset on both outcomes, so a failed consume goes back to the start of the
        // report-and-wait cycle.
        periodIndex = 0;
        consumingPurchaseBean = null;
    }
}
