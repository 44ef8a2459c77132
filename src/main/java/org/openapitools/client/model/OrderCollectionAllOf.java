/*
 * Holds a single list of Order values that Gson reads from and writes to the JSON key "items";
 * equality, hashing and printing all depend on that one list.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "")
public class OrderCollectionAllOf {

    public OrderCollectionAllOf() { }

    @SerializedName("items")
    private List<Order> items = null;


    /**
     * Get items
     *
     * @return items
     */
    @ApiModelProperty("")
    public List<Order> getItems() {
        return items;
    }

    /**
     * Set items
     *
     * @param items items
     */
    public void setItems(List<Order> items) {
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrderCollectionAllOf v = (OrderCollectionAllOf) o;

        return (this.items == null ? v.items == null : this.items.equals(v.items));
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // A null list adds 0, giving 17*31 = 527, while an empty list adds its hash of 1, giving
        // 528; equals also keeps null and empty apart.
        hash = hash * 31 + (this.items == null ? 0 : this.items.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class OrderCollectionAllOf {\n");
        builder.append("  items: ").append(items).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
