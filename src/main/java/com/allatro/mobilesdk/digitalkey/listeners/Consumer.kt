package com.allatro.mobilesdk.digitalkey.listeners

/**
 * Callback that receives one value.
 */
fun interface Consumer<T> {
    /**
     * A fun interface with one abstract method, so a Kotlin or Java lambda can stand for a
     * Consumer.
     */
    fun accept(value: T)
}
