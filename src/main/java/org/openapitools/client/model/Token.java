/*
 * Carries two strings, "jwt" and "firebase", mapped to JSON keys by Gson and kept exactly as
 * received, without parsing or checks.
 */
package org.openapitools.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "")
public class Token {

    public Token() { }

    @SerializedName("jwt")
    private String jwt = null;

    @SerializedName("firebase")
    private String firebase = null;

    /**
     * Get jwt
     *
     * @return jwt
     */
    @ApiModelProperty(required = true, value = "")
    public String getJwt() {
        return jwt;
    }

    /**
     * Set jwt
     *
     * @param jwt jwt
     */
    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    /**
     * Get firebase
     *
     * @return firebase
     */
    @ApiModelProperty("")
    public String getFirebase() {
        return firebase;
    }

    /**
     * Set firebase
     *
     * @param firebase firebase
     */
    public void setFirebase(String firebase) {
        this.firebase = firebase;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Token v = (Token) o;

        return (this.jwt == null ? v.jwt == null : this.jwt.equals(v.jwt)) && 
            (this.firebase == null ? v.firebase == null : this.firebase.equals(v.firebase));
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Two null fields give 17*31*31 = 16337; otherwise String.hashCode of each value is folded
        // in, jwt first.
        hash = hash * 31 + (this.jwt == null ? 0 : this.jwt.hashCode());
        hash = hash * 31 + (this.firebase == null ? 0 : this.firebase.hashCode());
        return hash;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("class Token {\n");
        // Both strings are printed verbatim, so the full token text appears wherever this object's
        // toString output is written.
        builder.append("  jwt: ").append(jwt).append("\n");
        builder.append("  firebase: ").append(firebase).append("\n");
        builder.append("}\n");
        return builder.toString();
    }
}
