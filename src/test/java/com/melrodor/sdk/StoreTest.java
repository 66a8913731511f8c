/*
 * Robolectric tests of the Google Play billing paths: product details sent to the game, price
 * lookups, payments started from the page, and the consume service that settles owned purchases.
 * setUp fills BillingClient's static catalogue with the single product gold_1 and clears owned and
 * next purchases, then starts a UdpListener and boots the activity. Game answers are read from the
 * Unity messages, page events from the last WebView script, and report packets from the listener
 * by their code. Only gold_1 is in the catalogue, and the store answers a payment as unpaid unless
 * nextPurchase is set.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.talnovan.silkroadonline.Game;
import com.talnovan.silkroadonline.UdpListener;
import com.talnovan.silkroadonline.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The store stand-in answers unpaid; these tests fill its catalogue or set a paid purchase. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private UdpListener udp;

    @Before
    public void setUp() throws Exception {
        // These are static, so each test resets them before the activity connects to the store.
        BillingClient.catalogue = new ArrayList<>(Collections.singletonList(new ProductDetails(
                "{\"productId\":\"gold_1\",\"type\":\"inapp\",\"title\":\"Gold\",\"name\":\"Gold\",\"description\":\"A bag of gold\","
                        + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\"}}")));
        BillingClient.ownedPurchases = new ArrayList<>();
        BillingClient.nextPurchase = null;
        // The listener is created before the activity boots, ready for the first report packet.
        udp = new UdpListener();
        controller = Game.start();
        activity = controller.get();
        Game.answerConfig(activity, "{}");
    }

    @After
    public void tearDown() throws Exception {
        Game.stop(controller);
        udp.close();
    }

    private static Purchase purchase(String orderId, String token) throws Exception {
        // Purchase state 1 for gold_1 with account id T1, matching the tradeNo payFromThePage
        // sends; the signature is "sig-" plus the token.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":1,\"productId\":\"gold_1\",\"obfuscatedAccountId\":\"T1\"}", "sig-" + token);
    }

    private static String itemPriceMessage() {
        // Keeps the last price message (the prefix is spelled getItemPrict as the game sends it)
        // and returns null if none came.
        String last = null;
        for (String message : Game.unityMessages()) {
            if (message.startsWith("MainGame getItemPrict ")) {
                last = message.substring("MainGame getItemPrict ".length());
            }
        }
        return last;
    }

    @Test
    public void itemDetailsReachTheGameOnceTheStoreIsConnected() throws Exception {
        // Called before any idle, the store is not yet connected, so the game gets the retry
        // message instead of details.
        activity.GetSkuDetailJson("gold_1,gold_2");
        assertEquals("Google Play Service is not connected, wait and try again", itemPriceMessage());

        Game.idle();
        activity.GetSkuDetailJson("gold_1,gold_2");
        Game.idle();
        JSONObject details = new JSONObject(itemPriceMessage());
        // gold_2 is not in the catalogue, so only gold_1 appears.
        assertEquals(1, details.length());
        JSONObject gold = details.getJSONObject("gold_1");
        assertEquals("$1.99", gold.getString("price"));
        assertEquals(1990000, gold.getLong("price_amount_micros"));
        assertEquals("USD", gold.getString("price_currency_code"));
        assertEquals("Gold", gold.getString("title"));

        String[] answer = new String[1];
        // An empty product array is answered through the callback with -3108 before any store
        // query.
        ICC_SDK.getInstance().getSkuDetailJson(new String[0], resultJSON -> answer[0] = resultJSON);
        assertEquals(-3108, new JSONObject(answer[0]).getInt("sdk_result"));
        assertEquals("The product list is empty", new JSONObject(answer[0]).getString("sdk_message"));
    }

    @Test
    public void priceOfAQueriedProductAndOfAnUnknownOne() throws Exception {
        // Creating the billing instance and idling connects the store; a product not yet queried
        // gives an error naming it.
        ICC_Billing.getInstance(activity);
        Game.idle();
        assertTrue(new JSONObject(activity.getPriceProperty("gold_1")).getString("error").contains("gold_1"));
        activity.GetSkuDetailJson("gold_1");
        Game.idle();

        // The amount comes from priceAmountMicros: 1990000 / 1000000 = 1.99.
        assertEquals("{\"priceAmount\":\"1.99\",\"priceCurrencyCode\":\"USD\",\"error\":\"\"}", activity.getPriceProperty("gold_1"));
        // A product the store never returned gets empty amount and currency and an error naming
        // it.
        JSONObject unknown = new JSONObject(activity.getPriceProperty("silver"));
        assertEquals("", unknown.getString("priceAmount"));
        assertEquals("", unknown.getString("priceCurrencyCode"));
        assertTrue(unknown.getString("error").contains("silver"));
    }

    private JSONObject payFromThePage(String productId) throws Exception {
        ICC_Billing.getInstance(activity);
        Game.idle();
        ICC_SDKCallbacks bridge = (ICC_SDKCallbacks) shadowOf(Game.webView(activity)).getJavascriptInterface("MELRODOR_NATIVE");
        // Pays through the bridge as the page would, with tradeNo T1, and returns the "d" of the
        // google_result event.
        bridge.pay(new JSONObject().put("productIdentifier", productId).put("tradeNo", "T1").toString());
        Game.idle();
        return AccountPageTest.eventDetail(Game.lastScript(activity), "google_result").getJSONObject("d");
    }

    @Test
    public void unpaidPurchaseEndsCancelled() throws Exception {
        // With no nextPurchase the store answers unpaid, reported as a user cancel.
        JSONObject event = payFromThePage("gold_1");
        assertEquals("1", event.getString("type"));
        assertEquals("User canceled the purchase", event.getString("msg"));

        // Report code 1100 carries the product and order at the start; 1101 carries the outcome as
        // "type(1) message(...)".
        JSONObject start = udp.next(1100);
        assertEquals("gold_1", start.getString("pid"));
        assertEquals("T1", start.getString("icc_order"));
        assertEquals("type(1) message(User canceled the purchase)", udp.next(1101).getString("ret"));
    }

    @Test
    public void productTheStoreLacksFailsTheQuery() throws Exception {
        // diamond is not in the catalogue, so the product query fails before any purchase.
        JSONObject event = payFromThePage("diamond");
        assertEquals("1", event.getString("type"));
        assertEquals("The product query failed", event.getString("msg"));
    }

    @Test
    public void paidPurchaseIsSentToThePageAndToTheConsumeService() throws Exception {
        // A paid purchase is sent to the page as type 0 with its data, signature and tradeNo,
        // reported under 1101 with its order, and kept in the consume service.
        BillingClient.nextPurchase = purchase("GPA.1", "tok-1");
        JSONObject event = payFromThePage("gold_1");

        assertEquals("0", event.getString("type"));
        JSONObject content = new JSONObject(event.getString("msg"));
        assertEquals("GPA.1", content.getJSONObject("inapp_purchase_data").getString("orderId"));
        assertEquals("sig-tok-1", content.getString("inapp_data_signature"));
        assertEquals("T1", content.getString("tradeNo"));
        assertEquals("GPA.1", udp.next(1101).getString("google_order"));
        assertEquals(1, ICC_BillingConsumeService.getInstance().getPurchase().size());
    }

    @Test
    public void consumeServiceConsumesWhatThePageConfirms() throws Exception {
        Purchase owned = purchase("GPA.2", "tok-2");
        // The store lists this purchase as owned when the billing instance connects.
        BillingClient.ownedPurchases.add(owned);
        ICC_Billing.getInstance(activity);
        Game.idle();
        ICC_BillingConsumeService service = ICC_BillingConsumeService.getInstance();
        service.addPurchase(purchase("GPA.2", "tok-2"));
        assertEquals(1, service.getPurchase().size());

        // The page is asked to confirm the purchase through googlePayMakeUp(, carrying tradeNo T1
        // from the purchase's account id.
        String makeUp = Game.awaitScript(activity, "googlePayMakeUp(");
        assertTrue(makeUp, makeUp.contains("\"tradeNo\":\"T1\""));
        ShadowLog.clear();
        // A result of -1 leaves the purchase held and periodIndex at 0.
        Game.answer(activity, makeUp, "{\"sdk_result\":-1}");
        assertEquals(1, service.getPurchase().size());
        assertEquals(0, Game.field(service, "periodIndex"));

        // Pausing and resuming leads to a new googlePayMakeUp( request; a result of 0 consumes the
        // purchase, emptying both the service and the store's owned list.
        controller.pause().resume();
        Game.idle();
        String again = Game.awaitScript(activity, "googlePayMakeUp(", makeUp);
        Game.answer(activity, again, "{\"sdk_result\":0}");
        Game.idle();
        assertTrue(service.getPurchase().isEmpty());
        assertTrue(BillingClient.ownedPurchases.isEmpty());
    }
}
