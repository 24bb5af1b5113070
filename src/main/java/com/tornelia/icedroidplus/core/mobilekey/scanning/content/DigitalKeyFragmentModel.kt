package com.tornelia.icedroidplus.core.mobilekey.scanning.content

/**
 * A state that the lock-opening host hands to its screens.
 */
abstract class DigitalKeyFragmentModel
