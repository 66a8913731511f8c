/*
 * Wraps the Play Billing client as a lazily created singleton that connects on construction,
 * fetches in-app product details, starts purchases and hands finished purchases to
 * ConsumeBillingThread, reporting outcomes through dispatchEvent or an ICC_Callback. A single flag
 * guarded by mAsyncInProgressLock lets only one billing operation run at a time; each operation
 * claims it with flagStartAsync and releases it with flagEndAsync. A purchase runs pay(String),
 * then a detail query for the one product, then launchBillingFlow, and ends in onPurchasesUpdated,
 * which releases the flag and re-runs queryPurchases. Start and end of the purchase step also send
 * analytics data through UdpThread.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melrodor.sdk.util.HookUtil;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.UdpThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ICC_GoogleBilling extends ICC_FunctionBase implements PurchasesUpdatedListener {
    private Activity mActivity;// 注意静态持有可能会导致内存泄漏


    /**
     * Built once per instance; a new client exists only after destroy clears _instance and
     * getInstance(Activity) constructs again.
     */
    private BillingClient mBillingClient;
    protected static ICC_GoogleBilling _instance;
    /**
     * Filled only by getSkuDetailJson responses and read by getPriceProperty, so prices are known
     * only for products queried that way.
     */
    protected Map<String, SkuDetails> skuDetailsMap = new HashMap<>();


    protected ICC_GoogleBilling(Activity activity) {
        super("google_result");
        this.mActivity = activity;

        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connecting here means callers cannot use the instance until onBillingSetupFinished
        // reports OK and sets the init flag.
        startConnectionToBillingClient();
    }

    public static synchronized ICC_GoogleBilling getInstance() {
        return _instance;
    }

    /**
     * The activity is used only on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static synchronized ICC_GoogleBilling getInstance(Activity activity) {
        if (_instance == null) {
            ICC_Logger.info(String.format("ICC_GoogleBilling Initialization(Activity:%s)", activity));
            _instance = new ICC_GoogleBilling(activity);
        }

        return getInstance();
    }

    private void startConnectionToBillingClient() {
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                ICC_Logger.debug(String.format("ICC_GoogleBilling Connection: result(%s) code(%d)", connected ? "success" : "fail", billingResult.getResponseCode()));
                if (connected) {
                    // Marks the client ready before queryPurchases runs, since queryPurchases
                    // returns at once while the flag is false.
                    setIsInit(true);
                    // ConsumeBillingThread is set up with the connected client before
                    // queryPurchases hands it purchases through the no-argument getInstance.
                    ConsumeBillingThread.getInstance(mBillingClient);
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here; a later pay(String) call is what restarts the
                // connection.
                setIsInit(false);
            }
        });
    }

    /**
     * 价格相关参数
     */
    public PriceProperty getPriceProperty(String sku) {
        PriceProperty priceProperty = new PriceProperty();
        // Each early return leaves success false with a message, so callers should check success
        // before reading the amount.
        if (skuDetailsMap == null) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("暂未获取到 google play 中相关数据");
            return priceProperty;
        }
        if (!skuDetailsMap.containsKey(sku)) {
            priceProperty.setSuccess(false);
            priceProperty.setMessage("商品列表中未包含" + sku + "商品");
            return priceProperty;
        }
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        priceProperty.setSuccess(true);
        // The amount is in micros, one millionth of a currency unit: a price of 0.99 USD is
        // reported as 990000 with code USD.
        priceProperty.setPriceAmountMicros(skuDetails.getPriceAmountMicros());
        priceProperty.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());

        ICC_Logger.info(priceProperty.toString());
        return priceProperty;
    }

    /********************************************************************************************************************************/
    /***********************                             对外方法                                 *********************************/
    /***************************************************************************************************************************/

    /**
     * 查询skuDetail
     *
     * @param skuIds 商品列表
     */
    public void getSkuDetailJson(String[] skuIds, ICC_Callback callback) {

        // Every failure path reports code -3108 with a different message, so callers tell the
        // causes apart only by the text.
        if (!isInit()) {
            callback.result(generateCallbackContent(-3108, "Google Play init is failed"));
            return;
        }

        List<String> skuList = new ArrayList<>();
        for (String sku : skuIds) {
            skuList.add(sku);
        }

        if (skuList.size() == 0) {
            callback.result(generateCallbackContent(-3108, "The product list is empty"));
            return;
        }

        // Claims the shared async flag; the listener releases it first thing so a failed query
        // does not leave it held.
        if (!flagStartAsync("getSkuDetailJson")) {
            callback.result(generateCallbackContent(-3108, "another async operation is in progress , please wait..."));
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        flagEndAsync();

                        BillingResult result = billingResult;
                        // A null list is treated the same as a non-OK response.
                        boolean response = result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null;
                        if (!response) {
                            callback.result(generateCallbackContent(-3108, "The product list query failed"));
                            return;
                        }


                        //sku 商品列表转化 json 回调
                        JSONObject jsonObject = new JSONObject();

                        for (SkuDetails skuDetails : skuDetailsList) {
                            //放入回调结果
                            try {
                                // The JSON maps each sku to its raw details string; if putOpt
                                // throws, that sku is left out of both the JSON and the cache.
                                jsonObject.putOpt(skuDetails.getSku(), skuDetails.getOriginalJson());
                                //放入本地
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                        // Code 0 signals success even when some skus were not returned by Google
                        // Play.
                        callback.result(generateCallbackContent(0, jsonObject));
                    }
                });
    }

    /**
     * 发起支付.
     *
     * @param content 订单数据
     * @throws JSONException
     */
    public void pay(String content) throws JSONException {
        // The content is parsed before the connection check, so malformed JSON throws even while
        // disconnected.
        JSONObject jsonObject = new JSONObject(content);

        if (!isInit()) {
            // The order is not queued: the caller gets code 1 and must call pay again once the
            // reconnect succeeds.
            dispatchEvent(generateContent(1, "Google Play is not connected , Please wait and check ..."));
            startConnectionToBillingClient();
        } else {
            pay(jsonObject);
        }
    }

    /**
     * 支付之前查询接口
     */
    private void pay(JSONObject jsonObject) {
        // Two separate flag claims are made: this one covers only the detail query and is released
        // in the callback, then the pay claim stays held until onPurchasesUpdated.
        if (!flagStartAsync("queryBeforePay")) {
            dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
            return;
        }

        List<String> skuList = new ArrayList<>();
        // Only one product is queried, taken from productIdentifier; a missing key queries an
        // empty sku id.
        skuList.add(jsonObject.optString("productIdentifier"));
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                flagEndAsync();
                //返回失败直接回调
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    dispatchEvent(generateContent(1, "query sku fail"));
                    return;
                }

                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    return;
                }

                //放入上下文信息 准备hook客户端
                mPayDataMap.clear();
                // mPayDataMap is shared with onPurchasesUpdated and cleared by each user, so its
                // contents only describe the latest step; here it carries the product and tradeNo
                // to UdpThread with type 1100.
                mPayDataMap.put("pid", jsonObject.optString("productIdentifier"));
                mPayDataMap.put("icc_order", jsonObject.optString("tradeNo"));
                if (!flagStartAsync("pay", 1100, mPayDataMap)) {
                    dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
                    return;
                }

                //hook 设置googleplay的payload 然后再去调用pay
                //发起支付
                HookUtil.doSetPayloadToBillingClient(mBillingClient, jsonObject.optString("tradeNo"));
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                // The flow is launched on the activity held by ICC_SDK_T, not on mActivity.
                mBillingClient.launchBillingFlow(ICC_SDK_T.getInstance().getHtmlActivity(), billingFlowParams);
                //结果在 onPurchasesUpdated 中返回
            }
        });
    }

    /**
     * 埋点日志
     */
    Map<String, Object> mPayDataMap = new LinkedHashMap<String, Object>();

    /**
     * 查询是否存在未消耗订单并执行消耗
     */
    public void queryPurchases() {
        // Silently skipped when not connected or when another operation holds the flag, including
        // while a purchase flow is open.
        if (!isInit())
            return;

        if (!flagStartAsync("queryPurchases")) {
            return;
        }
        // This queryPurchases call is synchronous, so the flag is claimed and released within this
        // one method.
        Purchase.PurchasesResult queryAlreadyPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (queryAlreadyPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : queryAlreadyPurchasesResult.getPurchasesList()) {
                // Only PURCHASED items are passed on; pending ones are left for a later query once
                // their state changes.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    ConsumeBillingThread.getInstance().addPurchase(purchase);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                }
            }
        }
        flagEndAsync();
    }


    /**
     * 支付回调
     *
     * @param billingResult 结果
     * @param purchases     订单
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Runs for every purchase update, so it releases the flag held since pay and sends type
        // 1101 with the Google order id and result text.
        mPayDataMap.clear();
        // Only the first purchase's order id is recorded; a null list records an empty string.
        mPayDataMap.put("google_order", purchases == null ? "" : purchases.get(0).getOrderId());
        mPayDataMap.put("ret", String.format("type(%d) message(%s)", billingResult.getResponseCode(), billingResult.getDebugMessage()));
        // Releasing the flag before the switch lets the queryPurchases call below actually run
        // instead of being refused.
        flagEndAsync(1101, mPayDataMap);

        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    dispatchEvent(generateContent(billingResult.getResponseCode(), "purchases is null >> " + billingResult.getDebugMessage()));
                } else {
                    for (Purchase purchase : purchases) {
                        //消耗订单状态1
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // The event body is the JSON built by generateGooglePayContent: raw
                            // purchase data, its signature and the tradeNo.
                            JSONObject googlePayContent = generateGooglePayContent(purchase);
                            //上传结果
                            dispatchEvent(generateContent(billingResult.getResponseCode(), googlePayContent.toString()));
                            // Re-queries after each PURCHASED item so ConsumeBillingThread
                            // receives the new purchase through the same path as ones found on
                            // resume.
                            queryPurchases();
                        }
                        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            // Pending purchases report the OK code with only the debug message, so
                            // callers must not treat code 0 alone as a completed payment.
                            dispatchEvent(generateContent(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                dispatchEvent(generateContent(billingResult.getResponseCode(), "purchase cancel >> " + billingResult.getDebugMessage()));
                break;
            default:
                dispatchEvent(generateContent(billingResult.getResponseCode(), "other purchase fail >> " + billingResult.getDebugMessage()));
        }
    }

    /**
     * 生成订单数据、签名与 tradeNo 的 json，解析失败返回 null
     */
    static JSONObject generateGooglePayContent(Purchase purchase) {

        try {
            JSONObject jsonObject = new JSONObject();
            // The purchase JSON is nested as an object rather than a string; if it cannot be
            // parsed the method returns null.
            jsonObject.putOpt("inapp_purchase_data", new JSONObject(purchase.getOriginalJson()));
            jsonObject.put("inapp_data_signature", purchase.getSignature());
            jsonObject.put("tradeNo", purchase.getDeveloperPayload());
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * activity回调
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * 前后台切换
     */
    public void onResume() {
        // Returning from the Play purchase screen also resumes the activity, and queryPurchases is
        // refused then while the pay flag is still held.
        ICC_Logger.info(" ----------------------------ICC_GoogleBilling onResume");
        /**
         * google play 特性 去检索订单
         */
        queryPurchases();
    }

    public void destroy() { // 释放单例对象中被引用的与实例生命周期不一致的对象；把静态变量指向null；
        // Stops ConsumeBillingThread through its flag; the billing client connection itself is not
        // ended here.
        if (ConsumeBillingThread.getInstance() != null) {
            ConsumeBillingThread.getInstance().setIsWorking(false);
        }
        // Clearing the static reference lets the next getInstance(Activity) build a fresh client
        // and connection.
        _instance = null;
    }

    private boolean checkPlayServices() {

        // Returns true only when Play services report SUCCESS; a user-recoverable error also shows
        // Google's dialog with its request code, other errors just return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity, 1002).show();

            }

            return false;

        }

        return true;

    }

    boolean checkPlayServices1() {
        // Same check as checkPlayServices through the GoogleApiAvailability singleton, with a
        // different request code for the dialog.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(mActivity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(mActivity, result, 2404).show();
            }
            return false;
        }
        return true;
    }

    /**
     * 异步锁
     */

    public final Object mAsyncInProgressLock = new Object();
    /**
     * The lock guards mAsyncInProgress and mAsyncOperation together so the test and set of the
     * flag happen as one step.
     */
    boolean flagStartAsync(String operation) {
        return flagStartAsync(operation, 0, null);
    }
    boolean flagStartAsync(String operation, int type) {
        return flagStartAsync(operation, type, null);
    }

    String mAsyncOperation = "";
    /**
     * Returns false without changing state if an operation is already running; the name of the
     * running one is logged so conflicts can be traced.
     */
    boolean flagStartAsync(String operation, int type, Map<String, Object> datas) {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                ICC_Logger.debug(String.format("ICC_GoogleBilling Can't start async operation (%s) because another async operation (%s) is in progress", operation, mAsyncOperation));
                return false;
            }

            mAsyncOperation = operation;
            mAsyncInProgress = true;
            ICC_Logger.debug(String.format("ICC_GoogleBilling Starting async operation (%s)", operation));

            //发送消息
            if (type != 0 && datas != null) {
                UdpThread.getInstance().send(type, datas);
            }
        }
        return true;
    }

    void flagEndAsync() {
        flagEndAsync(0);
    }
    void flagEndAsync(int type) {
        flagEndAsync(type, null);
    }

    /**
     * Ends whatever operation is recorded, without checking which one; every caller therefore
     * releases the flag for all operations.
     */
    void flagEndAsync(int type, Map<String, Object> datas) {
        synchronized(mAsyncInProgressLock) {
            ICC_Logger.debug(String.format("ICC_GooglePay Ending async operation (%s)", mAsyncOperation));
            mAsyncOperation = "";
            mAsyncInProgress = false;

            //发送消息
            if (type != 0 && datas != null) {
                UdpThread.getInstance().send(type, datas);
            }
        }
    }
    /**
     * Read and written only inside blocks synchronized on mAsyncInProgressLock.
     */
    boolean mAsyncInProgress = false;
}
