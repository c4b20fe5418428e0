/*
 * Result of a completed payment.
 */
package com.taltevel.helper.callback;

public class PayInfo {
    /**
     * The amount is text, as in PayParams, so no numeric format is imposed here.
     */
    private final String productId;
    private final String amount;
    private final String orderId;

    public PayInfo(String productId, String amount, String orderId) {
        this.productId = productId;
        this.amount = amount;
        this.orderId = orderId;
    }

    /**
     * String concatenation prints a null field as null.
     */
    @Override
    public String toString() {
        return "PayInfo{productId=" + productId + ", amount=" + amount + ", orderId=" + orderId + "}";
    }
}
