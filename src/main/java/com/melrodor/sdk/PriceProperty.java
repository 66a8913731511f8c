/*
 * Holds the outcome of a store price lookup: a success flag with a message, the product's title
 * and description, and the price as whole micros with its currency code. The text fields start as
 * "" rather than null. The amount becomes a decimal string only when it is read.
 */
package com.melrodor.sdk;

import java.math.BigDecimal;

/**
 * Price of a store product. The amount is kept in micros, one millionth of a currency unit.
 */
public class PriceProperty {

    private boolean success;
    private String message = "";
    private String title = "";
    private String description = "";
    /**
     * A long, so large amounts in micros fit. It stays 0 until set.
     */
    private long priceAmountMicros;
    private String priceCurrencyCode = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    /**
     * The amount in currency units, e.g. 1990000 micros gives "1.99".
     */
    public String getPriceAmount() {
        // valueOf(micros, 6) moves the decimal point six places. stripTrailingZeros then drops the
        // extra zeros, and toPlainString avoids exponent form. For example, 10000000 becomes
        // 10.000000, strips to 1E+1, and prints as "10"; 0 prints as "0".
        return BigDecimal.valueOf(priceAmountMicros, 6).stripTrailingZeros().toPlainString();
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    @Override
    public String toString() {
        // Shows the amount in raw micros rather than through getPriceAmount.
        return String.format("PriceProperty(success:%s message:%s title:%s description:%s priceAmountMicros:%d priceCurrencyCode:%s)",
                success, message, title, description, priceAmountMicros, priceCurrencyCode);
    }
}
