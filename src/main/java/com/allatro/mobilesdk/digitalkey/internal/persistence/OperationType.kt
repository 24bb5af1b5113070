/*
 * The two operations whose task state is persisted per reservation.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

enum class OperationType {
    CHECK_IN,
    CHECK_OUT
}
