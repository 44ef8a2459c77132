/*
 * Holds only a list of Shift values under the JSON key "items", the same list ShiftCollection has
 * without its "info" field.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "")
public class ShiftCollectionAllOf {

    public ShiftCollectionAllOf() { }

    @SerializedName("items")
    private List<Shift> items = null;


    /**
     * Get items
     *
     * @return items
     */
    @ApiModelProperty("")
    public List<Shift> getItems() {
        return items;
    }

    /**
     * Set items
     *
     * @param items items
     */
    public void setItems(List<Shift> items) {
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

        ShiftCollectionAllOf v = (ShiftCollectionAllOf) o;

        return (this.items == null ? v.items == null : this.items.equals(v.items));
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Null items give 17*31 = 527 and an empty list gives 528, since an empty List hashes to
        // 1, so null and empty stay distinct here as in equals.
        hash = hash * 31 + (this.items == null ? 0 : this.items.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class ShiftCollectionAllOf {\n");
        builder.append("  items: ").append(items).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
