package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.RoomDatabase

/**
 * The SDK's Room database; Room.databaseBuilder finds MobileSdkDatabase_Impl beside it.
 */
abstract class MobileSdkDatabase : RoomDatabase() {
    /**
     * Each DAO is created once per database instance and then reused.
     */
    abstract fun keyDao(): KeyDao
    abstract fun reservationDao(): ReservationDao
}
