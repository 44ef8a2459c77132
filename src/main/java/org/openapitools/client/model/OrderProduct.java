package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

/**
 * One product row of an Order: amount, product id and pile id. Not the same class as
 * fi.dallatra.ape.order.OrderProduct, which is the local order row it is built from.
 */
@ApiModel(description = "")
public class OrderProduct {

    public OrderProduct() { }

    /**
     * BigDecimal equality includes scale, so 2.5 and 2.50 differ in equals and hashCode.
     */
    @SerializedName("amount")
    private BigDecimal amount = null;

    @SerializedName("productId")
    private Integer productId = null;

    /**
     * The pile (monttu) the product is taken from. All products of one request share it.
     */
    @SerializedName("pileId")
    private String pileId = null;

    @ApiModelProperty("")
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @ApiModelProperty("")
    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    @ApiModelProperty("")
    public String getPileId() {
        return pileId;
    }

    public void setPileId(String pileId) {
        this.pileId = pileId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrderProduct v = (OrderProduct) o;

        // All three must match. A null amount equals only a null amount.
        return (this.amount == null ? v.amount == null : this.amount.equals(v.amount)) && 
            (this.productId == null ? v.productId == null : this.productId.equals(v.productId)) && 
            (this.pileId == null ? v.pileId == null : this.pileId.equals(v.pileId));
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = hash * 31 + (this.amount == null ? 0 : this.amount.hashCode());
        hash = hash * 31 + (this.productId == null ? 0 : this.productId.hashCode());
        hash = hash * 31 + (this.pileId == null ? 0 : this.pileId.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class OrderProduct {\n");
        builder.append("  amount: ").append(amount).append("\n");
        builder.append("  productId: ").append(productId).append("\n");
        builder.append("  pileId: ").append(pileId).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
