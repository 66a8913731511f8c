/*
 * Wraps an in-app billing helper as a process-wide singleton that sets up billing, queries product
 * prices, launches purchases and hands owned purchases to ConsumePurchaseThread for consumption.
 * Setup runs asynchronously from the constructor. When it succeeds, the instance is marked
 * initialised, the consume thread is created with the helper, and purchases left over from earlier
 * sessions are queued. Each inventory query and purchase flow is wrapped in the
 * flagStartAsync/flagEndAsync pair, so at most one runs at a time and a second caller gets an
 * error instead of waiting. Purchase progress is also reported as UDP messages 1100 and 1101.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.UdpThread;
import com.melrodor.sdk.util.google.IabHelper;
import com.melrodor.sdk.util.google.IabResult;
import com.melrodor.sdk.util.google.Inventory;
import com.melrodor.sdk.util.google.Purchase;
import com.melrodor.sdk.util.google.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
class ICC_GooglePay extends ICC_FunctionBase {
    /**
     * Activity used to build the helper and to show the Play services dialogs; it is held for the
     * singleton's whole lifetime.
     */
    private Activity mActivity;

    /**
     * Set by getInstance(Activity) and cleared by destroy(), so a later getInstance(Activity)
     * builds a fresh instance.
     */
    protected static ICC_GooglePay _instance;

    private IabHelper mHelper;

    /**
     * Filled only by getSkuDetailJson and read by getPriceProperty; a product is absent until a
     * detail query has returned it.
     */
    protected Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Guards mAsyncInProgress and mAsyncOperation, which are touched both by callers and by
     * billing callbacks.
     */
    public final Object mAsyncInProgressLock = new Object();

    /**
     * True from a successful flagStartAsync until the next flagEndAsync; while it stays true every
     * new operation is refused.
     */
    boolean mAsyncInProgress = false;

    /**
     * Name of the running operation, used only in log messages; empty when idle.
     */
    String mAsyncOperation = "";

    /**
     * Reused for the fields of each UDP pay message; it is cleared and refilled before every send,
     * so it holds only the latest message.
     */
    Map<String,Object> mPayDataMap = new LinkedHashMap<>();

    protected ICC_GooglePay(Activity activity) {
        super("google_result");
        mActivity = activity;
        JSONObject jsonObject = ICC_SDK_T.getInstance().getGooglePlayConfig();

        // A missing public_key falls back to an empty string rather than throwing.
        mHelper = new IabHelper(mActivity, jsonObject.optString("public_key", ""));
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if(mHelper != null && !result.isFailure()) {
                    ICC_Logger.debug(String.format("ICC_GooglePay setup success : %d <> %s", result.getResponse(), result.getMessage()));
                    // Only set on success; on failure isInit stays false and pay() later retries
                    // setup with a new helper.
                    setIsInit(true);

                    // Creates the consume thread singleton bound to this helper; the later
                    // addPurchase calls reach it through the no-argument getInstance.
                    ConsumePurchaseThread.getInstance(mHelper);

                    // Queues purchases still owned from earlier sessions as soon as billing is
                    // ready.
                    startReplacementOrder();
                }else {
                    ICC_Logger.debug(String.format("ICC_GooglePay setup fail : %d <> %s", result.getResponse(), result.getMessage()));
                }
            }
        });
    }

    /**
     * Never creates an instance, so it returns null before getInstance(Activity) or after
     * destroy().
     */
    public synchronized static ICC_GooglePay getInstance(){
        return ICC_GooglePay._instance;
    }

    /**
     * Only the first activity passed is kept; later calls with another activity return the
     * existing instance unchanged.
     */
    public synchronized static ICC_GooglePay getInstance(Activity activity){
        if (_instance == null){
            ICC_Logger.info(String.format("ICC_GooglePay Initialization(Activity:%s)", activity));
            _instance = new ICC_GooglePay(activity);
        }
        return ICC_GooglePay.getInstance();
    }

    /**
     * Reads only the cached details and never queries the store. Example: after
     * getSkuDetailJson(["a"]) returns details for "a", getPriceProperty("a") succeeds, while
     * getPriceProperty("b") returns success false with a message rather than null.
     */
    public PriceProperty getPriceProperty(String productIdentifier){
        PriceProperty priceProperty = new PriceProperty();

        // The map is created at construction, so this branch matters only if the field is later
        // reassigned to null.
        if (skuDetailsMap == null){
            priceProperty.setSuccess(false);
            priceProperty.setMessage("暂未获取到 google play 中相关数据");
            return priceProperty;
        }
        if (!skuDetailsMap.containsKey(productIdentifier)){
            priceProperty.setSuccess(false);
            priceProperty.setMessage("商品列表中未包含" + productIdentifier + "商品");
            return priceProperty;
        }

        SkuDetails skuDetails = skuDetailsMap.get(productIdentifier);

        priceProperty.setSuccess(true);
        // The amount is in micros, millionths of the currency unit, as the billing details report
        // it.
        priceProperty.setPriceAmountMicros(skuDetails.getPriceAmountMicros());
        priceProperty.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
        ICC_Logger.info(priceProperty.toString());
        return priceProperty;
    }

    /**
     * Reports details as a JSON object keyed by product id with code 0, and caches each
     * SkuDetails. Failed init, an empty list, a busy guard and a failed query each report code
     * -3108 with a message.
     */
    public void getSkuDetailJson(final String[] productIdentifiers, final ICC_Callback callback){
        if (mHelper == null || !isInit()){
            callback.result(generateCallbackContent(-3108,"Google Pay init is failed"));
            return;
        }

        // Copied into a List because queryInventoryAsync takes item ids as a List.
        List<String> productIdentifiersList = new ArrayList<>();
        for (String productIdentifier:productIdentifiers){
            productIdentifiersList.add(productIdentifier);
        }

        if (productIdentifiersList.size() == 0){
            callback.result(generateCallbackContent(-3108,"The product list is empty"));
            return;
        }
        try {
            // Refused rather than queued when another billing operation holds the guard.
            if (!flagStartAsync("getSkuDetailJson")){
                callback.result(generateCallbackContent(-3108,"another async operation is in progress , please wait..."));
                return;
            }
            // true requests item details for these ids; null means no subscription ids.
            mHelper.queryInventoryAsync(true, productIdentifiersList, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()){
                        // The guard is released before the callback runs, so the callback may
                        // start another operation.
                        flagEndAsync();
                        callback.result(generateCallbackContent(-3108,"The product list query failed"));
                    }else {
                        flagEndAsync();
                        JSONObject skuDetailJsonObject = new JSONObject();
                        Set<? extends Map.Entry<String, ?>> skuMap = inv.getSkuMap().entrySet();
                        Iterator<? extends Map.Entry<String, ?>> it = skuMap.iterator();
                        while (it.hasNext()){
                            Map.Entry<String, ?> entry = it.next();
                            String sku = entry.getKey().toString();
                            SkuDetails skuDetails = inv.getSkuDetails(sku);
                            // Only entries that carry details are reported and cached.
                            if (skuDetails != null){
                                try {
                                    skuDetailJsonObject.putOpt(sku,skuDetails.getSkuDetail());
                                    skuDetailsMap.put(sku,skuDetails);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Still code 0 with an empty object if none of the requested products had
                        // details.
                        callback.result(generateCallbackContent(0,skuDetailJsonObject));
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }


    }

    /**
     * Does nothing when billing is not ready or another operation holds the guard.
     */
    public void startReplacementOrder(){
        if (mHelper == null || !isInit()){
            return;
        }
        try {

            if (!flagStartAsync("startReplacementOrder"))return;

            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()){
                        flagEndAsync();
                    }else {
                        flagEndAsync();
                        // Every owned purchase in the inventory is queued for consumption.
                        Set<? extends Map.Entry<String, ?>> purchaseMap = inv.getPurchaseMap().entrySet();
                        Iterator<? extends Map.Entry<String, ?>> it = purchaseMap.iterator();
                        while (it.hasNext()){
                            Map.Entry<String, ?> entry = it.next();
                            String sku = entry.getKey().toString();
                            Purchase purchase = inv.getPurchase(sku);
                            if (purchase != null){
                                ConsumePurchaseThread.getInstance().addPurchase(purchase);
                            }
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a JSON string with productIdentifier and tradeNo; malformed input throws JSONException
     * before any billing work. If billing is not ready, it builds a new helper and reruns setup,
     * continuing to the private pay only from the setup callback.
     */
    public void pay(String data) throws JSONException {
        final JSONObject param = new JSONObject(data);
        if (mHelper == null || !isInit()){
            JSONObject googlePlayConfig = ICC_SDK_T.getInstance().getGooglePlayConfig();
            // Replaces mHelper; setup is asynchronous, so this method returns before the purchase
            // starts.
            mHelper = new IabHelper(mActivity, googlePlayConfig.optString("public_key", ""));
            mHelper.enableDebugLogging(true);
            mHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if(mHelper != null && !result.isFailure()) {
                        ICC_Logger.debug(String.format("ICC_GooglePay setup success : %d <> %s", result.getResponse(), result.getMessage()));

                        setIsInit(true);
                        ConsumePurchaseThread.getInstance(mHelper);

                        pay(param);
                    }else {
                       // A second setup failure is reported as event code 2.
                       dispatchEvent(generateContent(2,"google pay not init,please check"));
                    }
                }

            });
        }else {
            pay(param);
        }
    }

    /**
     * Checks ownership first. An already owned product is queued for consumption and the caller is
     * told to wait, instead of a second purchase being launched. Otherwise it launches the
     * purchase flow with tradeNo as extra data. Events use code 1 for busy or query failure and
     * the billing response code for the purchase result.
     */
    private void pay(final JSONObject param){
        if (!isInit()){
            dispatchEvent(generateContent(2,"google pay init timeout,please check"));
            return;
        }
        try {

            if (!flagStartAsync("queryBeforePay")){
                dispatchEvent(generateContent(1,"another async operation is in progress , please wait..."));
                return;
            }

            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isFailure()){
                        flagEndAsync();
                        dispatchEvent(generateContent(1,"query inventory fail"));
                    }else {
                        // The guard is released here and claimed again below for the purchase flow
                        // as a separate operation.
                        flagEndAsync();
                        Purchase purchase = inv.getPurchase(param.optString("productIdentifier"));
                        if (purchase != null){
                            dispatchEvent(generateContent(1,"please waiting for the currency to the account"));
                            ConsumePurchaseThread.getInstance().addPurchase(purchase);
                        }else {


                            try {
                                // Fields for UDP message 1100, sent by flagStartAsync only if the
                                // guard is acquired.
                                mPayDataMap.clear();
                                mPayDataMap.put("pid",param.optString("productIdentifier"));
                                mPayDataMap.put("icc_order",param.optString("tradeNo"));
                                if (!flagStartAsync("pay",1100,mPayDataMap)){
                                    dispatchEvent(generateContent(1,"another async operation is in progress , please wait..."));
                                    return;
                                }
                                // The result comes back through onActivityResult, which forwards
                                // it to the helper; 9002 is the request code that ties it to this
                                // listener.
                                mHelper.launchPurchaseFlow(ICC_SDK_T.getInstance().getHtmlActivity(), param.optString("productIdentifier"), 9002,
                                        new IabHelper.OnIabPurchaseFinishedListener() {
                                            @Override
                                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                                // Message 1101 carries the store order id, empty
                                                // when info is null, and the response code and
                                                // message; it is sent when the guard is released.
                                                mPayDataMap.clear();
                                                mPayDataMap.put("google_order",info == null ? "" : info.getOrderId());
                                                mPayDataMap.put("ret",String.format("type(%d) message(%s)",result.getResponse(),result.getMessage()));
                                                flagEndAsync(1101,mPayDataMap);
                                                if (result.isSuccess()){
                                                    JSONObject jsonObject = generateGooglePayContent(info);

                                                    // On success the event carries the purchase JSON,
                                                    // its signature and the tradeNo, and the purchase is
                                                    // then queued for consumption.
                                                    dispatchEvent(generateContent(result.getResponse(), jsonObject.toString()));
                                                    ConsumePurchaseThread.getInstance().addPurchase(info);
                                                }else {
                                                    dispatchEvent(generateContent(result.getResponse(), result.getMessage()));
                                                }
                                            }
                                        },param.optString("tradeNo"));
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the success payload from the parsed purchase JSON, its signature, and the developer
     * payload reported as tradeNo. Returns null if the stored purchase JSON cannot be parsed.
     */
    static JSONObject generateGooglePayContent(Purchase info){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("inapp_purchase_data",new JSONObject(info.getOriginalJson()));
            jsonObject.put("inapp_data_signature",info.getSignature());
            jsonObject.put("tradeNo",info.getDeveloperPayload());
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The host activity must forward its results here; the purchase listener is reached only
     * through this call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null){
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stops the consume thread's work and drops the singleton.
     */
    public void destroy() {
        if (ConsumePurchaseThread.getInstance() != null){
            ConsumePurchaseThread.getInstance().setIsWorking(false);
        }
        ICC_GooglePay._instance = null;
    }


    /**
     * Message id 0 and null data mean no UDP message is sent.
     */
    boolean flagStartAsync(String operation) {
        return flagStartAsync(operation, 0,null);
    }

    boolean flagStartAsync(String operation, int messageId) {
        return flagStartAsync(operation,messageId,null);
    }

    /**
     * Claims the single async slot inside the lock, or returns false with no side effects if it is
     * taken. A UDP message is sent only for a nonzero id with non-null data, after the slot is
     * claimed.
     */
    boolean flagStartAsync(String operation, int messageId, Map<String,Object> data) {
        synchronized(mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                ICC_Logger.debug(String.format("ICC_GooglePay Can't start async operation (%s) because another async operation (%s) is in progress", operation, mAsyncOperation));
                return false;
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
            ICC_Logger.debug(String.format("ICC_GooglePay Starting async operation (%s)", operation));
            if (messageId != 0 && data != null)UdpThread.getInstance().send(messageId,data);
            return true;
        }
    }

    void flagEndAsync() {
        flagEndAsync(0,null);
    }

    void flagEndAsync(int messageId) {
        flagEndAsync(messageId,null);
    }

    /**
     * Releases the slot unconditionally, even if nothing was running.
     */
    void flagEndAsync(int messageId,Map<String,Object> data) {
        synchronized(mAsyncInProgressLock) {
            ICC_Logger.debug(String.format("ICC_GooglePay Ending async operation (%s)", mAsyncOperation));
            mAsyncOperation = "";
            mAsyncInProgress = false;
            if (messageId != 0 && data != null)UdpThread.getInstance().send(messageId,data);
        }
    }

    /**
     * On a user-recoverable error it also shows the platform's resolution dialog before returning
     * false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity, 1002/*PLAY_SERVICES_RESOLUTION_REQUEST*/).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Same check through GoogleApiAvailability, with its own dialog request code.
     */
    boolean checkPlayServices1() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this.mActivity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this.mActivity, result,/*PLAY_SERVICES_RESOLUTION_REQUEST*/2404 ).show();
            }

            return false;
        }
        return true;
    }
}
