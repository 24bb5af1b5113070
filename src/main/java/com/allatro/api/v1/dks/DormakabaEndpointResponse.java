/*
 * Gson fills dormakabaToken from the token key of the Dormakaba registration answer, and it stays
 * null if that key is absent.
 */
package com.allatro.api.v1.dks;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a Dormakaba endpoint registration.
 */
public class DormakabaEndpointResponse {
    @SerializedName("token")
    private String dormakabaToken;

    public String getDormakabaToken() {
        return dormakabaToken;
    }

    public void setDormakabaToken(String dormakabaToken) {
        this.dormakabaToken = dormakabaToken;
    }
}
