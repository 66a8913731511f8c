/*
 * Connects the SDK to Google Play Billing through one lazily created ICC_Billing that owns a
 * BillingManager and receives all of its callbacks. When the billing client finishes setup, the
 * instance marks itself initialized, passes the manager to ICC_BillingConsumeService and queries
 * existing purchases, and each result is forwarded to that service. getSkuDetailJson and pay both
 * use the ProductDetails query: the first caches details for later price lookups, and the second
 * queries one product and then launches the billing flow. Purchase outcomes become events through
 * dispatchEvent, and the shared mPayDataMap is reported through UdpThread as event 1100 at launch
 * and 1101 at the end. flagStartAsync and flagEndAsync record the name of the current operation
 * under mAsyncInProgressLock.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melrodor.sdk.google.BillingManager;
import com.melrodor.sdk.google.ProductDetail;
import com.melrodor.sdk.util.UdpThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BillingManager.Callback so that the BillingManager built in the constructor delivers
 * its setup, purchase, consume and query results to this same object.
 */
class ICC_Billing extends ICC_FunctionBase implements BillingManager.Callback {

    private static final String TAG = "MELRODOR " + "ICC_Billing";

    /**
     * Set by getInstance(Activity) and cleared by destroy, so getInstance() returns null before
     * the first creation and after destroy.
     */
    protected static ICC_Billing _instance;

    /**
     * 支付流程中上报的数据，在下次支付或支付结束时清空
     */
    protected static Map<String, Object> mPayDataMap = new LinkedHashMap<>();

    private Activity mActivity;
    /**
     * BillingManager 并不是单例
     */
    private BillingManager mBillingManager;

    private boolean isServiceConnected;

    /**
     * google play商品详细信息的缓存
     */
    protected Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Filled by getProductInfo6_0 and keyed by product id; entries are added or replaced but never
     * removed, so a price stays available after later queries that omit it.
     */
    protected Map<String, ProductDetails> productDetailMap = new HashMap<>();


    /**
     * The billing connection completes asynchronously, so isInit() stays false until
     * onBillingClientSetupFinished runs setIsInit(true).
     */
    protected ICC_Billing(Activity activity) {
        super("google_result");
        mActivity = activity;
        mBillingManager = new BillingManager(activity, this);
    }

    /**
     * The activity is used only when the instance is first created, and later calls ignore the
     * argument; the class-level lock ensures that at most one instance is built when threads race.
     */
    public static synchronized ICC_Billing getInstance(Activity activity) {
        if (null == _instance) {
            Log.i(TAG, String.format("Initialization(Activity:%s)", activity));
            _instance = new ICC_Billing(activity);
        }
        return getInstance();
    }

    public static synchronized ICC_Billing getInstance() {
        return _instance;
    }

    @Override
    public void onBillingClientSetupFinished() {
        isServiceConnected = true;
        setIsInit(true);
        // The consume service receives the manager before queryPurchases runs, so the no-argument
        // getInstance() used in onQueryPurchaseFinished and onConsumeFinished refers to a service
        // already built with this manager.
        ICC_BillingConsumeService.getInstance(mBillingManager);
        queryPurchases();
    }


    /**
     * Resets the shared map and, when a purchase list is given, stores the order id of its first
     * element; ret reads, for example, "type(1) message(User canceled the purchase)". flagEndAsync
     * then reports the map as event 1101 and clears the operation name.
     */
    private void onPurchaseEnd(int resultCode, String resultMessage, List<Purchase> purchases) {
        mPayDataMap.clear();
        if (purchases != null) {
            Purchase purchase = purchases.get(0);
            mPayDataMap.put("google_order", purchase.getOrderId());
        }
        mPayDataMap.put("ret", String.format("type(%d) message(%s)", resultCode, resultMessage));
        flagEndAsync(1101, mPayDataMap);
    }

    @Override
    public void onPurchaseSuccess(BillingResult billingResult, List<Purchase> purchases) {
        onPurchaseEnd(billingResult.getResponseCode(), billingResult.getDebugMessage(), purchases);
        JSONObject googlePayContent;
        for (Purchase purchase : purchases) {

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                googlePayContent = generateGooglePayContent(purchase);
                dispatchEvent(generateContent(billingResult.getResponseCode(), googlePayContent.toString()));
                queryPurchases(); // callback
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                dispatchEvent(generateContent(billingResult.getResponseCode(), billingResult.getDebugMessage()));
            }
        }

    }

    @Override
    public void onPurchaseCancel() {
        // Code 1 is used both in the 1101 report and in the dispatched event.
        onPurchaseEnd(1, "User canceled the purchase", null);
        dispatchEvent(generateContent(1, "User canceled the purchase"));
    }

    @Override
    public void onPurchaseFail(String msg) {
        // The 1101 report records type 2, while the dispatched event carries code 1 together with
        // the same message.
        onPurchaseEnd(2, msg, null);
        dispatchEvent(generateContent(1, msg));
    }

    /**
     * 消耗的消息回调
     *
     * @param billingResult
     * @param purchaseToken
     * @param purchase
     */
    @Override
    public void onConsumeFinished(BillingResult billingResult, String purchaseToken, Purchase purchase) {
        // Consume results are handled entirely by the consume service.
        ICC_BillingConsumeService.getInstance().onConsumeFinished(billingResult, purchaseToken, purchase);
    }

    @Override
    public void onAcknowledgeFinished(BillingResult billingResult, Purchase purchase) {
    }

    /**
     * 通过queryPurchases方法获得的历史商品信息，在callback的回调
     *
     * @param purchase
     */
    @Override
    public void onQueryPurchaseFinished(Purchase purchase) {
        // Every purchase found by queryPurchasesAsync is queued on the consume service, which was
        // created in onBillingClientSetupFinished.
        ICC_BillingConsumeService.getInstance().addPurchase(purchase);
    }

    @Override
    public void onError(String msg) {
        Log.i(TAG, msg);
    }


    /* 客户端主动调用 */
    /**
     * 根据商品id获取缓存的价格信息
     *
     * @param productId
     */
    @Override
    public PriceProperty getPriceProperty(String productId) {
        // The result always comes from getPriceProperty6_0, so a product is found only if an
        // earlier getSkuDetailJson call cached it in productDetailMap.
        if (mBillingManager.isSupportNewQueryProductApi(productId)) { // 6.0版本以上
            return getPriceProperty6_0(productId);
        } else {
            return getPriceProperty6_0(productId);
        }
    }

    /**
     * Reads only the SKU cache; on a miss it returns success=false with a message that the product
     * is not in the list or that getSkuDetailJson has not been called yet.
     */
    public PriceProperty getPriceProperty4_0(String productId) {
        PriceProperty property = new PriceProperty();

        if (!skuDetailsMap.containsKey(productId)) {
            property.setSuccess(false);
            property.setMessage("商品列表中未包含" + productId + "商品,或暂未调用getSkuDetailJson接口查询");
            return property;
        }
        SkuDetails skuDetails = skuDetailsMap.get(productId);
        property.setSuccess(true);
        property.setTitle(skuDetails.getTitle());
        property.setDescription(skuDetails.getDescription());
        property.setPriceAmountMicros(skuDetails.getPriceAmountMicros());
        property.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
        Log.i(TAG, "4.0 " + property.toString());
        return property;
    }

    /**
     * The price comes from the one-time purchase offer, in micros, which is the amount times
     * 1,000,000, so a price of 0.99 is 990000. It shares the miss message with the 4.0 variant.
     */
    public PriceProperty getPriceProperty6_0(String productId) {
        PriceProperty property = new PriceProperty();
        if (!productDetailMap.containsKey(productId)) {
            property.setSuccess(false);
            property.setMessage("商品列表中未包含" + productId + "商品,或暂未调用getSkuDetailJson接口查询");
            return property;
        }
        ProductDetails skuDetails = productDetailMap.get(productId);
        property.setSuccess(true);
        property.setTitle(skuDetails.getTitle());
        property.setDescription(skuDetails.getDescription());
        property.setPriceAmountMicros(skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());

        property.setPriceCurrencyCode(skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        Log.i(TAG, "6.0 " + property.toString());

        return property;
    }


    /**
     * 查询商品详情并缓存
     *
     * @param productDataList
     * @param callback
     */
    @Override
    public void getSkuDetailJson(String[] productDataList, ICC_Callback callback) {
        // Three checks run in order — not initialized, empty list, busy — and each answers through
        // the callback with -3108. Only the busy check starts an operation, which the query
        // listener ends.
        if (!isInit()) {
            callback.result(generateCallbackContent(-3108, "Google Play Service is not connected, wait and try again"));
            return;
        }

        if (productDataList.length == 0) {
            callback.result(generateCallbackContent(-3108, "The product list is empty"));
            return;
        }

        if (!flagStartAsync("getSkuDetailJson")) {
            callback.result(generateCallbackContent(-3108, "another async operation is in progress , please wait..."));
            return;
        }

        // Only the first product id is passed to the API check; either branch queries through
        // getProductInfo6_0.
        if (mBillingManager.isSupportNewQueryProductApi(productDataList[0])) { //6.0版本以上
            getProductInfo6_0(productDataList, callback);
        } else {
            getProductInfo6_0(productDataList, callback);
        }
    }


    /**
     * Queries every id as an INAPP SKU in one request, returns a JSON object keyed by SKU that
     * holds each raw store JSON, and caches each SkuDetails for getPriceProperty4_0.
     */
    private void getProductInfo4_0(String[] productDataList, final ICC_Callback callback) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(productDataList))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingManager.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                flagEndAsync();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    JSONObject jsonObject = new JSONObject();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        try {
                            jsonObject.putOpt(skuDetails.getSku(), new JSONObject(skuDetails.getOriginalJson()));
                            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    callback.result(generateCallbackContent(0, jsonObject));
                } else {
                    callback.result(generateCallbackContent(-3108, "The product list query failed"));
                }
            }
        });
    }

    /**
     * Builds one INAPP product entry per id and sends a single query. Ids the store does not
     * return are absent from the result. A product whose conversion throws JSONException is left
     * out of both the JSON and the cache, while the other products are still returned with code 0.
     */
    private void getProductInfo6_0(String[] productDataList, final ICC_Callback callback) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String pid : productDataList) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(pid)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        mBillingManager.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                // The operation started in getSkuDetailJson ends here, before the result is
                // checked, so a failed query also releases it.
                flagEndAsync();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    JSONObject jsonObject = new JSONObject();
                    for (ProductDetails skuDetails : list) {
                        try {
                            ProductDetail productDetail = new ProductDetail();
                            JSONObject json = productDetail.getVersion6_0SkuDetailsJson(skuDetails);
                            jsonObject.putOpt(skuDetails.getProductId(), json);
                            productDetailMap.put(skuDetails.getProductId(), skuDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    callback.result(generateCallbackContent(0, jsonObject));
                } else {
                    callback.result(generateCallbackContent(-3108, "The product list query failed"));
                }
            }
        });
    }


    /**
     * 开启pay流程，根据pay流程里面的队列顺序去执行指令
     *
     * @param payData
     */
    @Override
    public void pay(String payData) {
        // When not initialized, an event with code 1 is dispatched; malformed payData JSON is
        // rethrown to the caller as a RuntimeException.
        if (!isInit()) {
            dispatchEvent(generateContent(1, "Google Play Service is not connected, wait and try again"));
            return;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(payData);
            pay(jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The queryBeforePay operation covers the product lookup; its listener in pay6_0 ends it and
     * then starts a separate pay operation.
     */
    private void pay(final JSONObject payData) {
        if (!flagStartAsync("queryBeforePay")) {
            dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
            return;
        }

        pay6_0(payData);
    }

    /**
     * Looks up the single productIdentifier as an INAPP SKU and launches the flow with the first
     * SkuDetails returned, following the same reporting steps as pay6_0.
     */
    private void pay4_0(final JSONObject payData) {
        List<String> skuList = new ArrayList<>();
        skuList.add(payData.optString("productIdentifier"));
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingManager.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                flagEndAsync();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() != 0) {

                    mPayDataMap.clear();
                    mPayDataMap.put("pid", payData.optString("productIdentifier"));
                    mPayDataMap.put("icc_order", payData.optString("tradeNo"));
                    if (!flagStartAsync("pay", 1100, mPayDataMap)) {
                        dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
                        return;
                    }
                    // 获取到商品信息之后，发起购买。
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .setObfuscatedAccountId(payData.optString("tradeNo")) // 设置用户信息
                            .build();

                    mBillingManager.launchBillingFlow(billingFlowParams);
                } else {
                    dispatchEvent(generateContent(1, "The product query failed"));
                }
            }
        });
    }

    /**
     * Queries only payData.productIdentifier. An empty or failed result dispatches "The product
     * query failed" with code 1.
     */
    private void pay6_0(final JSONObject payData) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(payData.optString("productIdentifier"))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        mBillingManager.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                flagEndAsync();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && productDetailsList.size() != 0) {

                    // The map is rebuilt for this payment and sent as event 1100 when the pay
                    // operation starts, before the flow launches; onPurchaseEnd later clears it
                    // again for event 1101.
                    mPayDataMap.clear();
                    mPayDataMap.put("pid", payData.optString("productIdentifier"));
                    mPayDataMap.put("icc_order", payData.optString("tradeNo"));
                    if (!flagStartAsync("pay", 1100, mPayDataMap)) {
                        dispatchEvent(generateContent(1, "another async operation is in progress , please wait..."));
                        return;
                    }

                    List<BillingFlowParams.ProductDetailsParams> prdDetailParams = new ArrayList<>();
                    prdDetailParams.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetailsList.get(0))
                                    .build()
                    );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(prdDetailParams)
                            .setObfuscatedAccountId(payData.optString("tradeNo"))
                            .build();


                    //Launch the purchase flow.
                    mBillingManager.launchBillingFlow(billingFlowParams);
                } else {
                    dispatchEvent(generateContent(1, "The product query failed"));
                }
            }
        });

    }


    /**
     * The operation is ended right after the asynchronous query is issued; results arrive later
     * through onQueryPurchaseFinished. If flagStartAsync refuses, no query is sent.
     */
    public void queryPurchases() {
        if (!flagStartAsync("queryPurchases")) {
            return;
        }
        mBillingManager.queryPurchasesAsync("inapp");
        flagEndAsync();
    }

    // 生成google pay的content
    static JSONObject generateGooglePayContent(Purchase purchase) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("inapp_purchase_data", new JSONObject(purchase.getOriginalJson()));
            jsonObject.put("inapp_data_signature", purchase.getSignature());
            jsonObject.put("tradeNo", new JSONObject(purchase.getOriginalJson()).optString("obfuscatedAccountId"));// 用用户信息作为参数购买
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void login() {
    }

    /**
     * Queries purchases again each time the host resumes, so that purchases completed while away
     * reach the consume service.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        queryPurchases();
    }

    /**
     * Stops the consume service if it exists and drops the singleton; the next
     * getInstance(activity) builds a new instance with a new BillingManager, which must report
     * setup again before isInit() is true.
     */
    public void destroy() {
        if (ICC_BillingConsumeService.getInstance() != null) {
            ICC_BillingConsumeService.getInstance().setIsWorking(false);
        }

        _instance = null;
    }

    boolean flagStartAsync(String operation) {
        // Passes event type 0, so nothing is reported.
        return flagStartAsync(operation, 0, null);
    }

    boolean flagStartAsync(String operation, int eventType) {
        return flagStartAsync(operation, eventType, null);
    }

    /**
     * Under the lock, returns false while mAsyncInProgress is set; otherwise it records the
     * operation name and, only when eventType is nonzero and map is non-null, sends the map
     * through UdpThread before returning true.
     */
    boolean flagStartAsync(String operation, int eventType, Map<String, Object> map) {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                Log.w(TAG, String.format("Can't start async operation (%s) because another async operation (%s) is in progress", operation, mAsyncOperation));
                return false;
            }
            mAsyncOperation = operation;
            Log.i(TAG, String.format("Starting async operation (%s)", operation));
            if (eventType != 0 && map != null) {
                UdpThread.getInstance().send(eventType, map);
            }
            return true;
        }
    }


    void flagEndAsync() {
        flagEndAsync(0, null);
    }

    void flagEndAsync(int eventType) {
        flagEndAsync(eventType, null);
    }

    /**
     * Clears the operation name under the same lock and optionally reports, using the same
     * nonzero-type and non-null-map rule as flagStartAsync; it leaves mAsyncInProgress unchanged.
     */
    void flagEndAsync(int eventType, Map<String, Object> map) {
        synchronized (mAsyncInProgressLock) {
            Log.i(TAG, String.format("Ending async operation (%s)", mAsyncOperation));
            mAsyncOperation = "";
            if (eventType != 0 && map != null) {
                UdpThread.getInstance().send(eventType, map);
            }
        }
    }

    /**
     * Guards mAsyncOperation and mAsyncInProgress so that the start and end calls made from
     * billing callbacks and from callers see a consistent state.
     */
    public final Object mAsyncInProgressLock = new Object();
    String mAsyncOperation = "";
    boolean mAsyncInProgress = false;

}
