/*
 * Links three integer ids, "shiftId", "orderId" and "loadingAreaId", mapped to JSON by Gson, and
 * compares and hashes instances by all three. Instances start empty and are filled through
 * setters, with no checks between the fields.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "")
public class ShiftOrder {

    public ShiftOrder() { }

    @SerializedName("shiftId")
    private Integer shiftId = null;

    @SerializedName("orderId")
    private Integer orderId = null;

    @SerializedName("loadingAreaId")
    private Integer loadingAreaId = null;

    /**
     * Get shiftId
     *
     * @return shiftId
     */
    @ApiModelProperty(required = true, value = "")
    public Integer getShiftId() {
        return shiftId;
    }

    /**
     * Set shiftId
     *
     * @param shiftId shiftId
     */
    public void setShiftId(Integer shiftId) {
        this.shiftId = shiftId;
    }

    /**
     * Get orderId
     *
     * @return orderId
     */
    @ApiModelProperty(required = true, value = "")
    public Integer getOrderId() {
        return orderId;
    }

    /**
     * Set orderId
     *
     * @param orderId orderId
     */
    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    /**
     * Get loadingAreaId
     *
     * @return loadingAreaId
     */
    @ApiModelProperty(required = true, value = "")
    public Integer getLoadingAreaId() {
        return loadingAreaId;
    }

    /**
     * Set loadingAreaId
     *
     * @param loadingAreaId loadingAreaId
     */
    public void setLoadingAreaId(Integer loadingAreaId) {
        this.loadingAreaId = loadingAreaId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ShiftOrder v = (ShiftOrder) o;

        // Integer.equals compares values, so two separately parsed ids of 1000 match here even
        // where == on the boxed objects would fail.
        return (this.shiftId == null ? v.shiftId == null : this.shiftId.equals(v.shiftId)) && 
            (this.orderId == null ? v.orderId == null : this.orderId.equals(v.orderId)) && 
            (this.loadingAreaId == null ? v.loadingAreaId == null : this.loadingAreaId.equals(v.loadingAreaId));
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // All three null gives 17*31*31*31 = 506447; ids 1, 2 and 3 give ((527+1)*31+2)*31+3 =
        // 507473.
        hash = hash * 31 + (this.shiftId == null ? 0 : this.shiftId.hashCode());
        hash = hash * 31 + (this.orderId == null ? 0 : this.orderId.hashCode());
        hash = hash * 31 + (this.loadingAreaId == null ? 0 : this.loadingAreaId.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class ShiftOrder {\n");
        builder.append("  shiftId: ").append(shiftId).append("\n");
        builder.append("  orderId: ").append(orderId).append("\n");
        builder.append("  loadingAreaId: ").append(loadingAreaId).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
