/*
 * Pairs an "info" string with a list of Work values under "items", the same shape ShiftCollection
 * has for Shift; Gson maps both keys, and equals, hashCode and toString all use the two fields.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "")
public class WorkCollection {

    public WorkCollection() { }

    @SerializedName("info")
    private String info = null;

    @SerializedName("items")
    private List<Work> items = null;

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
    public List<Work> getItems() {
        return items;
    }

    /**
     * Set items
     *
     * @param items items
     */
    public void setItems(List<Work> items) {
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

        WorkCollection v = (WorkCollection) o;

        // Lists compare in order, so the same Work items in a different sequence make two
        // collections unequal.
        return (this.info == null ? v.info == null : this.info.equals(v.info)) && 
            (this.items == null ? v.items == null : this.items.equals(v.items));
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // With info null and an empty list: 17*31 = 527, then 527*31 + 1 = 16338.
        hash = hash * 31 + (this.info == null ? 0 : this.info.hashCode());
        hash = hash * 31 + (this.items == null ? 0 : this.items.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class WorkCollection {\n");
        builder.append("  info: ").append(info).append("\n");
        builder.append("  items: ").append(items).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
