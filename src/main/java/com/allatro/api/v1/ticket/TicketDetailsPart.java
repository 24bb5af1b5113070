/*
 * Pairs a form field's key with its DefaultValue for a ticket request or response. The value's
 * JSON is read and written by the DefaultValue adapter that KcsticketApiJson registers, not by
 * plain field reflection.
 */
package com.allatro.api.v1.ticket;

import com.google.gson.annotations.SerializedName;

/**
 * One filled-in field of a ticket: the field's key and its value.
 */
public class TicketDetailsPart {
    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private DefaultValue value;

    public TicketDetailsPart() {
    }

    public TicketDetailsPart(String key, DefaultValue value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public DefaultValue getValue() {
        return value;
    }

    public void setValue(DefaultValue value) {
        this.value = value;
    }
}
