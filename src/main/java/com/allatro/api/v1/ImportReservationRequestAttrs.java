/*
 * Holds the two strings that ImportReservationRequestData sends as its attributes, under the JSON
 * names import_code and last_name; neither is checked here, so an empty or null value goes out as
 * it is.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The guest's confirmation number and last name.
 */
public class ImportReservationRequestAttrs {
    @SerializedName("import_code")
    private String importCode;

    @SerializedName("last_name")
    private String lastName;

    public String getImportCode() {
        return importCode;
    }

    public void setImportCode(String importCode) {
        this.importCode = importCode;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
