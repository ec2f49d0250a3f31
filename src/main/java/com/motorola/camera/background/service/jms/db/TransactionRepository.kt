/*
 * Wraps a transaction DAO from a shared database instance and sends every access through one IO
 * dispatcher limited to a single task at a time. Mutating methods launch fire-and-forget
 * coroutines in GlobalScope and return a placeholder at once. Select, deleteById and count suspend
 * until their queued work finishes and return its result.
 */
package com.motorola.camera.background.service.jms.db

import android.content.Context

import com.motorola.camera.background.service.jms.Transaction
import com.motorola.camera.background.service.jms.TransactionDao
import com.motorola.camera.background.service.jms.TransactionDataBase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class TransactionRepository (context: Context?) {
    /**
     * A null context leaves mDao null, so every DAO call is skipped: writes still return their
     * placeholder and reads return null.
     */
    private val mDao: TransactionDao? =
        context?.let { TransactionDataBase.getInstance(it) }?.transactionDao()

    // Every call runs here one at a time, in the order the calls are made.
    private val mDispatcher = Dispatchers.IO.limitedParallelism(1)

    // Writes are launched in the background; the returned value does not reflect the database result.
    fun insert(transaction: Transaction, id: Long): Long {
        // The id is set before the insert is launched, so the caller's object carries it on return.
        transaction.id = id
        GlobalScope.launch(mDispatcher) {
            mDao?.insert(transaction)
        }
        return id
    }

    fun update(transaction: Transaction):Int {
        // Writes issued back to back land in the order they were issued.
        GlobalScope.launch(mDispatcher) {
            mDao?.update(transaction)
        }
        // 0 is returned no matter how many rows the update touches.
        return 0
    }

    fun updateState(key: Long, state: String?):Int {
        GlobalScope.launch(mDispatcher) {
            // A null state is stored as the literal "unknown", so updateState(5, null) writes
            // "unknown" for key 5.
            mDao?.update(key, state ?: "unknown")
        }
        return 0
    }

    fun updateTimeExpiration(key: Long, expirationTime:Long):Int {
        GlobalScope.launch(mDispatcher) {
            mDao?.update(key, expirationTime)
        }
        return 0
    }

    fun updateRetryCount(key: Long, count:Int):Int {
        GlobalScope.launch(mDispatcher) {
            mDao?.updateRetryCount(key, count)
        }
        return 0
    }

    fun updateMarkForDelete(key: Long, markForDelete: Boolean): Int {
        GlobalScope.launch(mDispatcher) {
            mDao?.updateMarkForDelete(key, markForDelete)
        }
        return 0
    }

    fun updateMsg(key: Long, callerId: Int, msgType: Int, msg: String, returnCode: Int):Int {
        GlobalScope.launch(mDispatcher) {
            mDao?.updateMsg(key, callerId, msgType, msg, returnCode)
        }
        return 0
    }

    suspend fun selectAll(): List<Transaction>? {
        // async then await suspends the caller until the query has run on mDispatcher, then hands
        // back its result, or null when mDao is null.
        return GlobalScope.async(mDispatcher) {
            mDao?.selectAll()
        }.await()
    }

    suspend fun selectById(id:Long): Transaction? {
        return GlobalScope.async(mDispatcher) {
            mDao?.selectById(id)
        }.await()
    }

    suspend fun selectByCoProcId(coProcId:Int): List<Transaction>? {
        return GlobalScope.async(mDispatcher) {
            // The single id is wrapped in a one-element array, so 7 becomes [7], because the DAO
            // query takes an IntArray.
            mDao?.selectByCoProcId(intArrayOf(coProcId))
        }.await()
    }

    suspend fun deleteById(id:Long):Int? {
        return GlobalScope.async(mDispatcher) {
            mDao?.deleteById(id)
        }.await()
    }

    /**
     * Unlike deleteById, this does not wait, so the 0 says nothing about the rows removed.
     */
    fun deleteAll():Int {
        GlobalScope.launch(mDispatcher) {
            mDao?.deleteAll()
        }
        return 0
    }

    suspend fun count(): Int? {
        return GlobalScope.async(mDispatcher) {
            mDao?.count()
        }.await()
    }
}
