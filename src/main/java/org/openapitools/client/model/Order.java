/*
 * Carries an order as a Gson-mapped bean, with each field bound to its JSON key by
 * @SerializedName. Renaming a Java field leaves the wire format alone, but changing an annotation
 * value changes it. The getters and setters pass values straight through. equals, hashCode and
 * toString each walk the same sixteen fields in declaration order.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

/**
 * A loading request sent to a loader vehicle (POST /order) and the stored order the server
 * returns. Every field is a nullable wrapper left null until set or read from JSON.
 */
@ApiModel(description = "")
public class Order {

    /**
     * Gson can use this no-argument constructor, so all fields start null and only keys present in
     * the JSON get set.
     */
    public Order() { }

    /**
     * A Boolean wrapper rather than boolean, so an unset value stays null and can be told apart
     * from false. Unboxing it in a caller while it is null throws NullPointerException.
     */
    @SerializedName("active")
    private Boolean active = null;

    /**
     * Date is mutable and is stored and returned by reference. On the wire it is ISO-8601 in UTC,
     * as ApiService's Gson writes it.
     */
    @SerializedName("dateTime")
    private Date dateTime = null;

    /**
     * A String although it holds a number: the caller passes String.valueOf of the pile's area id.
     */
    @SerializedName("loadingAreaId")
    private String loadingAreaId = null;

    /**
     * Follows the same nullable-Boolean rule as active.
     */
    @SerializedName("manual")
    private Boolean manual = null;

    /**
     * Integer for the same reason as active: null means unset, and auto-unboxing a null into int
     * throws.
     */
    @SerializedName("stateId")
    private Integer stateId = null;

    /**
     * Stays null unless set or read from JSON. equals treats two orders whose orderId is null as
     * matching on this field.
     */
    @SerializedName("orderId")
    private Integer orderId = null;

    @SerializedName("carReg")
    private String carReg = null;

    /**
     * The list is kept by reference, not copied: a change to it or to its products after
     * setProducts shows in this Order, and in its JSON if made before the post.
     */
    @SerializedName("products")
    private List<OrderProduct> products = null;

    /**
     * The loader vehicle the request goes to, not the sender's car (that is carReg).
     */
    @SerializedName("vehicleId")
    private Integer vehicleId = null;

    @SerializedName("customerId")
    private Integer customerId = null;

    /**
     * customerName through driverName are free text, and none is checked here for length or
     * format.
     */
    @SerializedName("customerName")
    private String customerName = null;

    @SerializedName("customerBillingAddress")
    private String customerBillingAddress = null;

    @SerializedName("customerBillingAddress2")
    private String customerBillingAddress2 = null;

    @SerializedName("customerPhone")
    private String customerPhone = null;

    @SerializedName("deliveryAddress")
    private String deliveryAddress = null;

    @SerializedName("driverName")
    private String driverName = null;

    @ApiModelProperty("")
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * A caller that changes the returned Date also changes this Order's equals and hashCode
     * results.
     */
    @ApiModelProperty("")
    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    @ApiModelProperty("")
    public String getLoadingAreaId() {
        return loadingAreaId;
    }

    public void setLoadingAreaId(String loadingAreaId) {
        this.loadingAreaId = loadingAreaId;
    }

    @ApiModelProperty("")
    public Boolean getManual() {
        return manual;
    }

    public void setManual(Boolean manual) {
        this.manual = manual;
    }

    @ApiModelProperty("")
    public Integer getStateId() {
        return stateId;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    @ApiModelProperty("")
    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    @ApiModelProperty("")
    public String getCarReg() {
        return carReg;
    }

    public void setCarReg(String carReg) {
        this.carReg = carReg;
    }

    /**
     * May return null when no products were set, so callers must check before iterating.
     */
    @ApiModelProperty("")
    public List<OrderProduct> getProducts() {
        return products;
    }

    /**
     * Passing null clears the products. Gson then omits the key, unless that Gson instance was
     * built with serializeNulls.
     */
    public void setProducts(List<OrderProduct> products) {
        this.products = products;
    }

    @ApiModelProperty("")
    public Integer getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Integer vehicleId) {
        this.vehicleId = vehicleId;
    }

    @ApiModelProperty("")
    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    @ApiModelProperty("")
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @ApiModelProperty("")
    public String getCustomerBillingAddress() {
        return customerBillingAddress;
    }

    public void setCustomerBillingAddress(String customerBillingAddress) {
        this.customerBillingAddress = customerBillingAddress;
    }

    @ApiModelProperty("")
    public String getCustomerBillingAddress2() {
        return customerBillingAddress2;
    }

    public void setCustomerBillingAddress2(String customerBillingAddress2) {
        this.customerBillingAddress2 = customerBillingAddress2;
    }

    @ApiModelProperty("")
    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    @ApiModelProperty("")
    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    @ApiModelProperty("")
    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * Because of the getClass test, an instance of a subclass never equals a plain Order, even
     * with identical fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The cast cannot fail here because the class check above has passed.
        Order v = (Order) o;

        // All sixteen fields must match, each null only against null. products compares element by
        // element in order.
        return (this.active == null ? v.active == null : this.active.equals(v.active)) && 
            (this.dateTime == null ? v.dateTime == null : this.dateTime.equals(v.dateTime)) && 
            (this.loadingAreaId == null ? v.loadingAreaId == null : this.loadingAreaId.equals(v.loadingAreaId)) && 
            (this.manual == null ? v.manual == null : this.manual.equals(v.manual)) && 
            (this.stateId == null ? v.stateId == null : this.stateId.equals(v.stateId)) && 
            (this.orderId == null ? v.orderId == null : this.orderId.equals(v.orderId)) && 
            (this.carReg == null ? v.carReg == null : this.carReg.equals(v.carReg)) && 
            (this.products == null ? v.products == null : this.products.equals(v.products)) && 
            (this.vehicleId == null ? v.vehicleId == null : this.vehicleId.equals(v.vehicleId)) && 
            (this.customerId == null ? v.customerId == null : this.customerId.equals(v.customerId)) && 
            (this.customerName == null ? v.customerName == null : this.customerName.equals(v.customerName)) && 
            (this.customerBillingAddress == null ? v.customerBillingAddress == null : this.customerBillingAddress.equals(v.customerBillingAddress)) && 
            (this.customerBillingAddress2 == null ? v.customerBillingAddress2 == null : this.customerBillingAddress2.equals(v.customerBillingAddress2)) && 
            (this.customerPhone == null ? v.customerPhone == null : this.customerPhone.equals(v.customerPhone)) && 
            (this.deliveryAddress == null ? v.deliveryAddress == null : this.deliveryAddress.equals(v.deliveryAddress)) && 
            (this.driverName == null ? v.driverName == null : this.driverName.equals(v.driverName));
    }

    /**
     * Uses the same fields as equals, so equal orders always get equal hashes. Every field can
     * change, so an Order must not be changed while it is a HashMap key or HashSet member, or it
     * will no longer be found.
     */
    @Override
    public int hashCode() {
        // Fields fold in declaration order, each step hash*31 + field hash, with null as 0.
        int hash = 17;
        // Worked step: with active = Boolean.TRUE, whose hash is 1231, this gives 17 * 31 + 1231 =
        // 1758. With active null it gives 527.
        hash = hash * 31 + (this.active == null ? 0 : this.active.hashCode());
        hash = hash * 31 + (this.dateTime == null ? 0 : this.dateTime.hashCode());
        hash = hash * 31 + (this.loadingAreaId == null ? 0 : this.loadingAreaId.hashCode());
        hash = hash * 31 + (this.manual == null ? 0 : this.manual.hashCode());
        hash = hash * 31 + (this.stateId == null ? 0 : this.stateId.hashCode());
        hash = hash * 31 + (this.orderId == null ? 0 : this.orderId.hashCode());
        hash = hash * 31 + (this.carReg == null ? 0 : this.carReg.hashCode());
        // List.hashCode folds in each OrderProduct's hash in list order, so reordering the
        // products changes the result.
        hash = hash * 31 + (this.products == null ? 0 : this.products.hashCode());
        hash = hash * 31 + (this.vehicleId == null ? 0 : this.vehicleId.hashCode());
        hash = hash * 31 + (this.customerId == null ? 0 : this.customerId.hashCode());
        hash = hash * 31 + (this.customerName == null ? 0 : this.customerName.hashCode());
        hash = hash * 31 + (this.customerBillingAddress == null ? 0 : this.customerBillingAddress.hashCode());
        hash = hash * 31 + (this.customerBillingAddress2 == null ? 0 : this.customerBillingAddress2.hashCode());
        hash = hash * 31 + (this.customerPhone == null ? 0 : this.customerPhone.hashCode());
        hash = hash * 31 + (this.deliveryAddress == null ? 0 : this.deliveryAddress.hashCode());
        hash = hash * 31 + (this.driverName == null ? 0 : this.driverName.hashCode());
        // Intermediate values overflow int and wrap around. The wrapped value is still the same
        // for the same fields, which is all hashing needs.
        return hash;
    }


    /**
     * Lists each field on its own line, indented two spaces, between a header line and a closing
     * brace.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class Order {\n");
        // A null field is appended as the text null, since StringBuilder.append writes "null" for
        // a null reference.
        builder.append("  active: ").append(active).append("\n");
        // Date.toString formats in the device's default time zone, so this line can differ from
        // the UTC ISO-8601 value sent on the wire.
        builder.append("  dateTime: ").append(dateTime).append("\n");
        builder.append("  loadingAreaId: ").append(loadingAreaId).append("\n");
        builder.append("  manual: ").append(manual).append("\n");
        builder.append("  stateId: ").append(stateId).append("\n");
        builder.append("  orderId: ").append(orderId).append("\n");
        builder.append("  carReg: ").append(carReg).append("\n");
        // Prints via List.toString, which puts the elements in brackets and uses each
        // OrderProduct's toString.
        builder.append("  products: ").append(products).append("\n");
        builder.append("  vehicleId: ").append(vehicleId).append("\n");
        builder.append("  customerId: ").append(customerId).append("\n");
        builder.append("  customerName: ").append(customerName).append("\n");
        builder.append("  customerBillingAddress: ").append(customerBillingAddress).append("\n");
        builder.append("  customerBillingAddress2: ").append(customerBillingAddress2).append("\n");
        builder.append("  customerPhone: ").append(customerPhone).append("\n");
        builder.append("  deliveryAddress: ").append(deliveryAddress).append("\n");
        builder.append("  driverName: ").append(driverName).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
