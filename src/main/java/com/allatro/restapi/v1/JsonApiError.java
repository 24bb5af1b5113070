package com.allatro.restapi.v1;

import com.google.gson.annotations.SerializedName;

/**
 * An error body of the API: either a plain {"message": ...} or a JSON:API {"errors": [...]}
 * document, whose first error's detail (or else title) is the message.
 */
final class JsonApiError {
    @SerializedName("message")
    private String message;

    @SerializedName("errors")
    private Error[] errors;

    String message() {
        // An empty message counts as absent and falls back to the errors array.
        if (message != null && !message.isEmpty()) return message;
        // Returns null when there is neither a message nor a first error.
        if (errors == null || errors.length == 0 || errors[0] == null) return null;
        // Only the first error is read. An empty detail falls back to title, which may itself be
        // null.
        return errors[0].detail != null && !errors[0].detail.isEmpty() ? errors[0].detail : errors[0].title;
    }

    private static final class Error {
        @SerializedName("title")
        String title;

        @SerializedName("detail")
        String detail;
    }
}
