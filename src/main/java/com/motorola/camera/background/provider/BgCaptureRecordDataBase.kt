/*
 * Builds one shared Room database for capture records on first use and exposes its DAO.
 */
package com.motorola.camera.background.provider

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [BgCaptureRecord::class], version = 2, exportSchema = false)
abstract class BgCaptureRecordDataBase : RoomDatabase() {

    abstract fun captureRecordDao(): BgCaptureRecordDao

    companion object {

        // For Singleton instantiation
        @Volatile private var instance: BgCaptureRecordDataBase? = null

        /**
         * The volatile read skips locking once built; the second check stops two threads both
         * building.
         */
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }

        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context.applicationContext,
                BgCaptureRecordDataBase::class.java, "bgCaptureRecord_table.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
