package com.allatro.api.v1.ticket;

import android.os.Parcelable;

import com.google.gson.JsonElement;

import java.util.List;

/**
 * The value of a ticket form field: a string, a number, a list of keyed quantities or raw JSON.
 * FormFieldDefaultValues makes them; each kind answers the views it supports and throws
 * UnsupportedOperationException for the others.
 */
public interface DefaultValue extends Parcelable {
    /**
     * Callers pick the view from the field's kind; a mismatched view throws rather than returning
     * a default.
     */
    List<KeyedValue> asTypeQuantity();

    int asInt();

    String asString();

    boolean asBoolean();

    List<String> asSelectedKeys();

    JsonElement raw();
}
