/*
 * Holds one Room database with the beacon and network event tables and hands out a single
 * process-wide instance through getInstance.
 */
package com.example.ibeaconsample.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 앱 Room 데이터베이스 (비콘 이벤트, 네트워크 이벤트)
 */
@Database(
    entities = [BeaconEventEntity::class, NetworkEventEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    abstract fun networkEventDao(): NetworkEventDao

    companion object {
        private const val DATABASE_NAME = "ibeacon_database"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * 싱글톤 인스턴스 반환
         */
        fun getInstance(context: Context): AppDatabase {
            // Checked again inside the lock so two threads racing past the first check build only
            // one database. The application context keeps the instance from holding an activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                ).build().also { INSTANCE = it }
            }
        }
    }
}
