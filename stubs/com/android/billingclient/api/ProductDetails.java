// Stand-in for the Play Billing library's ProductDetails class, used because the real store cannot be had here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final String jsonString;
    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    /**
     * Accepts any JSON object; the Play Billing class throws IllegalArgumentException when
     * productId or type is empty, while here those getters then return empty strings.
     */
    public ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        this.oneTimePurchaseOfferDetails = offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    @Override
    public String toString() {
        return jsonString;
    }

    public static class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }
    }
}
