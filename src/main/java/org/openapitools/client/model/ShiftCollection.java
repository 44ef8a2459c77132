/*
 * Wraps a list of Shift values with an "info" string, both mapped to JSON by Gson; equals and
 * hashCode combine the two fields in the same order, so equal objects always hash alike.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "")
public class ShiftCollection {

    public ShiftCollection() { }

    @SerializedName("info")
    private String info = null;

    @SerializedName("items")
    private List<Shift> items = null;

    /**
     * Get info
     *
     * @return info
     */
    @ApiModelProperty("")
    public String getInfo() {
        return info;
    }

    /**
     * Set info
     *
     * @param info info
     */
    public void setInfo(String info) {
        this.info = info;
    }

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

        ShiftCollection v = (ShiftCollection) o;

        return (this.info == null ? v.info == null : this.info.equals(v.info)) && 
            (this.items == null ? v.items == null : this.items.equals(v.items));
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // With both fields null the result is 17*31*31 = 16337; info is folded first, so swapping
        // which field holds a value changes the hash.
        hash = hash * 31 + (this.info == null ? 0 : this.info.hashCode());
        hash = hash * 31 + (this.items == null ? 0 : this.items.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class ShiftCollection {\n");
        builder.append("  info: ").append(info).append("\n");
        builder.append("  items: ").append(items).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
