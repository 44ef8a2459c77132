package org.openapitools.client.model;

import io.swagger.annotations.ApiModel;

/**
 * A break of a Shift. The app reads no property of it, so none is mapped; Gson skips every
 * key of a break object in JSON.
 */
@ApiModel(description = "")
public class ModelBreak {

    public ModelBreak() { }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // With no fields every ModelBreak equals every other.
        return true;
    }

    @Override
    public int hashCode() {
        return 17;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class ModelBreak {\n");
        builder.append("}\n");
        return builder.toString();
    }
}
