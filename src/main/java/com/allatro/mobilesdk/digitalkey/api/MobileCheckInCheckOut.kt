/*
 * Three top-level compile-time Long constants, each expressed in whole seconds.
 */
package com.allatro.mobilesdk.digitalkey.api

const val POLLING_INTERVAL_IN_SECONDS = 5L

const val MAX_DURATION_IN_SECONDS = 300L

const val LONG_TIMEOUT_IN_SECONDS = 60L
