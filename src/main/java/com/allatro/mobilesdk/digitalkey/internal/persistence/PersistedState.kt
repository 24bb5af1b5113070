/*
 * Models a task's lifecycle as a closed set of states, each tagged with a string in the serialized
 * state field. Started also records a start time and a task id.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.google.gson.annotations.SerializedName

sealed class PersistedState(@SerializedName("state") protected val state: String) {

    object NotStarted : PersistedState(NOT_STARTED)
    data class Started(@SerializedName("startTime") val startTime: Long, @SerializedName("taskId") val taskId: String) : PersistedState(STARTED)
    object Completed : PersistedState(COMPLETED)
    object Error : PersistedState(ERROR)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        /**
         * Equality needs the same concrete class and the same tag, not the same instance.
         */
        if (javaClass != other?.javaClass) return false
        return state == (other as PersistedState).state
    }

    override fun hashCode(): Int {
        return state.hashCode()
    }

    companion object {
        const val NOT_STARTED = "NotStarted"
        const val STARTED = "Started"
        const val COMPLETED = "Completed"
        const val ERROR = "Error"
    }
}
