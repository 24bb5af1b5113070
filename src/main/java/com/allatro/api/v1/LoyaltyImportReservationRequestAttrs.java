/*
 * Holds the attributes of a loyalty import request: Gson maps loyaltyNumber and lastName to the
 * loyalty_number and last_name JSON keys, and both stay null until a setter is called.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The guest's loyalty number and last name.
 */
public class LoyaltyImportReservationRequestAttrs {
    @SerializedName("loyalty_number")
    private String loyaltyNumber;

    @SerializedName("last_name")
    private String lastName;

    public String getLoyaltyNumber() {
        return loyaltyNumber;
    }

    public void setLoyaltyNumber(String loyaltyNumber) {
        this.loyaltyNumber = loyaltyNumber;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
