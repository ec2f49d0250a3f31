/*
 * Holds one shared Room database of FileData rows, obtained through getInstance, whose rows are
 * reached via fileDataDao.
 */
package com.motorola.camera.background.provider.filedatacontract

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [FileData::class], version = 1, exportSchema = false)
abstract class FileDataDatabase : RoomDatabase() {
    abstract fun fileDataDao(): FileDataDao

    companion object {

        @Volatile
        private var INSTANCE: FileDataDatabase? = null

        fun getInstance(context: Context): FileDataDatabase {
            return INSTANCE ?: synchronized(this) {
                // Rechecked under the lock so two threads that both saw null don't both build one.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        /**
         * The application context keeps an Activity from being held; a schema upgrade without a
         * migration wipes stored rows.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(
                context.applicationContext,
                FileDataDatabase::class.java,
                "fileData_table.db"
            ).fallbackToDestructiveMigration().build()
    }
}
