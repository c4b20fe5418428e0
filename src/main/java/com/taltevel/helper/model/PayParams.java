/*
 * Order of one purchase; amount and goodsNum are numbers held as text.
 */
package com.taltevel.helper.model;

public class PayParams {
    /**
     * Amount and goodsNum stay as text and are neither parsed nor checked here, so any code that
     * needs numbers must parse them and handle bad text itself.
     */
    private final String amount;
    private final String attach;
    private final String productName;
    private final String productId;
    private final String productDesc;
    private final String goodsNum;

    /**
     * All six parameters are Strings, so a swapped pair still compiles; the order is amount,
     * attach, name, id, description, count.
     */
    public PayParams(String amount, String attach, String productName, String productId, String productDesc, String goodsNum) {
        this.amount = amount;
        this.attach = attach;
        this.productName = productName;
        this.productId = productId;
        this.productDesc = productDesc;
        this.goodsNum = goodsNum;
    }

    public String getAmount() {
        return amount;
    }

    public String getAttach() {
        return attach;
    }

    public String getProductId() {
        return productId;
    }

    public String getGoodsNum() {
        return goodsNum;
    }

    @Override
    public String toString() {
        return "PayParams{amount=" + amount + ", attach=" + attach + ", productName=" + productName + ", productId=" + productId
                + ", productDesc=" + productDesc + ", goodsNum=" + goodsNum + "}";
    }
}
