/*
 * Carries one record keyed by "id" that links a user, a vehicle, a start and end time and four
 * nested lists, each field tied to a JSON key by Gson's SerializedName. Every field is read and
 * written through a plain accessor pair with no checks, so any mix of nulls is allowed. equals,
 * hashCode and toString all walk the same twelve fields in the same order, so a new field must be
 * added to all three for equal objects to keep hashing alike.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

@ApiModel(description = "")
public class Shift {

    public Shift() { }

    @SerializedName("id")
    private Integer id = null;

    @SerializedName("userId")
    private Integer userId = null;

    @SerializedName("userName")
    private String userName = null;

    @SerializedName("vehicleId")
    private Integer vehicleId = null;

    @SerializedName("startTime")
    private Date startTime = null;

    @SerializedName("endTime")
    private Date endTime = null;

    @SerializedName("endShift")
    private Boolean endShift = false;

    @SerializedName("orderId")
    private Integer orderId = null;

    @SerializedName("orders")
    private List<Order> orders = null;

    @SerializedName("shiftOrders")
    private List<ShiftOrder> shiftOrders = null;

    @SerializedName("breaks")
    private List<ModelBreak> breaks = null;

    @SerializedName("works")
    private List<Work> works = null;

    /**
     * Get id
     *
     * @return id
     */
    @ApiModelProperty("")
    public Integer getId() {
        return id;
    }

    /**
     * Set id
     *
     * @param id id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Get userId
     *
     * @return userId
     */
    @ApiModelProperty("")
    public Integer getUserId() {
        return userId;
    }

    /**
     * Set userId
     *
     * @param userId userId
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Get userName
     *
     * @return userName
     */
    @ApiModelProperty("")
    public String getUserName() {
        return userName;
    }

    /**
     * Set userName
     *
     * @param userName userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Get vehicleId
     *
     * @return vehicleId
     */
    @ApiModelProperty("")
    public Integer getVehicleId() {
        return vehicleId;
    }

    /**
     * Set vehicleId
     *
     * @param vehicleId vehicleId
     */
    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Get startTime
     *
     * @return startTime
     */
    @ApiModelProperty("")
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Set startTime
     *
     * @param startTime startTime
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Get endTime
     *
     * @return endTime
     */
    @ApiModelProperty("")
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Set endTime
     *
     * @param endTime endTime
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Get endShift
     *
     * @return endShift
     */
    @ApiModelProperty("")
    public Boolean getEndShift() {
        return endShift;
    }

    /**
     * Set endShift
     *
     * @param endShift endShift
     */
    public void setEndShift(Boolean endShift) {
        // Accepts null too, which replaces the false default and then counts as a distinct value
        // in equals and hashCode.
        this.endShift = endShift;
    }

    /**
     * Get orderId
     *
     * @return orderId
     */
    @ApiModelProperty("")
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
     * Get orders
     *
     * @return orders
     */
    @ApiModelProperty("")
    public List<Order> getOrders() {
        return orders;
    }

    /**
     * Set orders
     *
     * @param orders orders
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    /**
     * Get shiftOrders
     *
     * @return shiftOrders
     */
    @ApiModelProperty("")
    public List<ShiftOrder> getShiftOrders() {
        return shiftOrders;
    }

    /**
     * Set shiftOrders
     *
     * @param shiftOrders shiftOrders
     */
    public void setShiftOrders(List<ShiftOrder> shiftOrders) {
        this.shiftOrders = shiftOrders;
    }

    /**
     * Get breaks
     *
     * @return breaks
     */
    @ApiModelProperty("")
    public List<ModelBreak> getBreaks() {
        return breaks;
    }

    /**
     * Set breaks
     *
     * @param breaks breaks
     */
    public void setBreaks(List<ModelBreak> breaks) {
        this.breaks = breaks;
    }

    /**
     * Get works
     *
     * @return works
     */
    @ApiModelProperty("")
    public List<Work> getWorks() {
        return works;
    }

    /**
     * Set works
     *
     * @param works works
     */
    public void setWorks(List<Work> works) {
        this.works = works;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Shift even with the same field values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Shift v = (Shift) o;

        // Each term treats two nulls as equal and a null against a non-null as unequal, and the &&
        // chain stops at the first field that differs. Lists compare element by element in order,
        // so the same orders in another sequence make the objects unequal.
        return (this.id == null ? v.id == null : this.id.equals(v.id)) && 
            (this.userId == null ? v.userId == null : this.userId.equals(v.userId)) && 
            (this.userName == null ? v.userName == null : this.userName.equals(v.userName)) && 
            (this.vehicleId == null ? v.vehicleId == null : this.vehicleId.equals(v.vehicleId)) && 
            (this.startTime == null ? v.startTime == null : this.startTime.equals(v.startTime)) && 
            (this.endTime == null ? v.endTime == null : this.endTime.equals(v.endTime)) && 
            (this.endShift == null ? v.endShift == null : this.endShift.equals(v.endShift)) && 
            (this.orderId == null ? v.orderId == null : this.orderId.equals(v.orderId)) && 
            (this.orders == null ? v.orders == null : this.orders.equals(v.orders)) && 
            (this.shiftOrders == null ? v.shiftOrders == null : this.shiftOrders.equals(v.shiftOrders)) && 
            (this.breaks == null ? v.breaks == null : this.breaks.equals(v.breaks)) && 
            (this.works == null ? v.works == null : this.works.equals(v.works));
    }

    @Override
    public int hashCode() {
        // Folds each field in with the 31 multiplier in declaration order, letting int overflow
        // wrap; a null field adds 0, and the default endShift adds Boolean.FALSE's hash of 1237.
        int hash = 17;
        hash = hash * 31 + (this.id == null ? 0 : this.id.hashCode());
        hash = hash * 31 + (this.userId == null ? 0 : this.userId.hashCode());
        hash = hash * 31 + (this.userName == null ? 0 : this.userName.hashCode());
        hash = hash * 31 + (this.vehicleId == null ? 0 : this.vehicleId.hashCode());
        hash = hash * 31 + (this.startTime == null ? 0 : this.startTime.hashCode());
        hash = hash * 31 + (this.endTime == null ? 0 : this.endTime.hashCode());
        hash = hash * 31 + (this.endShift == null ? 0 : this.endShift.hashCode());
        hash = hash * 31 + (this.orderId == null ? 0 : this.orderId.hashCode());
        hash = hash * 31 + (this.orders == null ? 0 : this.orders.hashCode());
        hash = hash * 31 + (this.shiftOrders == null ? 0 : this.shiftOrders.hashCode());
        hash = hash * 31 + (this.breaks == null ? 0 : this.breaks.hashCode());
        hash = hash * 31 + (this.works == null ? 0 : this.works.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        // Prints every field on its own line, null ones as "null"; the list fields print through
        // the List's toString, which calls each element's toString, so nested objects appear as
        // embedded multi-line blocks.
        StringBuilder builder = new StringBuilder();
        builder.append("class Shift {\n");
        builder.append("  id: ").append(id).append("\n");
        builder.append("  userId: ").append(userId).append("\n");
        builder.append("  userName: ").append(userName).append("\n");
        builder.append("  vehicleId: ").append(vehicleId).append("\n");
        builder.append("  startTime: ").append(startTime).append("\n");
        builder.append("  endTime: ").append(endTime).append("\n");
        builder.append("  endShift: ").append(endShift).append("\n");
        builder.append("  orderId: ").append(orderId).append("\n");
        builder.append("  orders: ").append(orders).append("\n");
        builder.append("  shiftOrders: ").append(shiftOrders).append("\n");
        builder.append("  breaks: ").append(breaks).append("\n");
        builder.append("  works: ").append(works).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
