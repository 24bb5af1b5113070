/*
 * Carries the seconds left on the unlock countdown as a DigitalKeyFragmentModel.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

data class UnlockTimerStatus(val secondsRemaining: Long) : DigitalKeyFragmentModel()
