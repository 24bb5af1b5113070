/*
 * Error raised when a key is requested for a lock type that has no configured key creator factory.
 */
package com.allatro.mobilesdk.digitalkey.internal

class NotSupportedKeyType internal constructor(allatroLockType: AllatroLockType) :
        IllegalStateException("Key type `$allatroLockType` is not supported. Please, pass a correspondent key creator factory at SDK init")
