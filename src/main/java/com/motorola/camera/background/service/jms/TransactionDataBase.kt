/*
 * Keeps one Room database per process for the transaction table and hands out its DAO. getInstance
 * builds it lazily under double-checked locking, and schema version changes drop the data instead
 * of migrating it.
 */
package com.motorola.camera.background.service.jms

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Transaction::class], version = 3, exportSchema = false)
abstract class TransactionDataBase : RoomDatabase() {
  abstract fun transactionDao(): TransactionDao

  companion object {

    // For Singleton instantiation
    @Volatile
    private var instance : TransactionDataBase ?= null

    fun getInstance(ctx: Context): TransactionDataBase{
      if (instance == null) {
        synchronized(this){
          // The second check stops a thread that waited on the lock from building another
          // instance.
          if (instance == null) {
            instance = buildDatabase(ctx)
          }
        }
      }
      return instance!!
    }

    private fun buildDatabase(ctx: Context): TransactionDataBase {
      // The application context lets the long-lived singleton avoid holding a shorter-lived
      // context.
      return Room.databaseBuilder(ctx.applicationContext,
        TransactionDataBase::class.java, "transaction_table.db")
        .fallbackToDestructiveMigration()
        .build()
    }
  }
}
