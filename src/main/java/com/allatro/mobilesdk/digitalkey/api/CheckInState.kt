package com.allatro.mobilesdk.digitalkey.api

/**
 * Enum portraits possible flow of check-in and processing of response from server
 */
enum class CheckInState {
    /** Check-in has not been requested yet */
    NOT_STARTED,

    /** Represents when the request is ongoing for a short time */
    IN_PROGRESS,

    /** Represents when the request is ongoing for a long time */
    IN_PROGRESS_FOR_LONG_TIME,

    /** Represents when the user will successfully check-in into reservation */
    SUCCESS,

    /** Represents when the user will unsuccessfully check-in into reservation */
    ERROR,
}
