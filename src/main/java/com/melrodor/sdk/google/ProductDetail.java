/*
 * Converts a Play Billing ProductDetails object into a JSONObject keyed with SkuDetails-style
 * field names, adding a skuDetailsToken pulled out of the object's string form.
 */
package com.melrodor.sdk.google;

import com.android.billingclient.api.ProductDetails;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetail {


     /**
      * Price fields come from getOneTimePurchaseOfferDetails, so this expects a one-time (INAPP)
      * product. putOpt leaves out keys whose value is null.
      */
     public JSONObject getVersion6_0SkuDetailsJson(ProductDetails productDetails) throws JSONException {
        JSONObject json=new JSONObject();
        json.putOpt("productId",productDetails.getProductId());
        json.putOpt("type",productDetails.getProductType());
        json.putOpt("title",productDetails.getTitle());
        json.putOpt("name",productDetails.getName());
        json.putOpt("description",productDetails.getDescription());
        json.putOpt("price",productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        json.putOpt("price_amount_micros",productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        json.putOpt("price_currency_code",productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
        // The token is not read through a getter; it is scraped from the toString text by
        // getSkuDetailsToken.
        json.putOpt("skuDetailsToken",getSkuDetailsToken(productDetails.toString()));
        return json;
    }

    /**
     * The lazy group stops at the first closing quote, e.g. text containing
     * "skuDetailsToken":"abc","x" gives abc. Only the first match is used, and no match gives "".
     */
    public String getSkuDetailsToken(String skuDetails) {
        Pattern p = Pattern.compile("\"skuDetailsToken\":\"(.*?)\"");
        Matcher m = p.matcher(skuDetails);
        if (m.find()) {
            return m.group(1);
        } else {
            return "";
        }
    }
}
