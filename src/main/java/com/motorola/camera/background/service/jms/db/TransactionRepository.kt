package com.motorola.camera.background.service.jms.db

import android.content.Context

import com.motorola.camera.background.service.jms.Transaction
import com.motorola.camera.background.service.jms.TransactionDao
import com.motorola.camera.background.service.jms.TransactionDataBase

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class TransactionRepository (context: Context?) {
    /**
     * Null when no context is given; every call then does nothing, and the suspend queries return
     * null.
     */
    private val mDao: TransactionDao? =
        context?.let { TransactionDataBase.getInstance(it) }?.transactionDao()

    // Writes are launched in the background; the returned value does not reflect the database result.
    fun insert(transaction: Transaction, id: Long): Long {
        GlobalScope.launch {
            // The id is set inside the coroutine, so the caller's object may not carry it yet when
            // this returns.
            transaction.id = id
            mDao?.insert(transaction)
        }
        return id
    }

    fun update(transaction: Transaction):Int {
        // Each write runs in its own coroutine, so two writes issued back to back have no ordering
        // fixed by this class.
        GlobalScope.launch {
            mDao?.update(transaction)
        }
        return 0
    }

    fun updateState(key: Long, state: String?):Int {
        GlobalScope.launch {
            // A null state is stored as "unknown" rather than null.
            mDao?.update(key, state ?: "unknown")
        }
        return 0
    }

    fun updateTimeExpiration(key: Long, expirationTime:Long):Int {
        GlobalScope.launch {
            mDao?.update(key, expirationTime)
        }
        return 0
    }

    fun updateRetryCount(key: Long, count:Int):Int {
        GlobalScope.launch {
            mDao?.updateRetryCount(key, count)
        }
        return 0
    }

    fun updateMarkForDelete(key: Long, markForDelete: Boolean): Int {
        GlobalScope.launch {
            mDao?.updateMarkForDelete(key, markForDelete)
        }
        return 0
    }

    fun updateMsg(key: Long, callerId: Int, msgType: Int, msg: String, returnCode: Int):Int {
        GlobalScope.launch {
            mDao?.updateMsg(key, callerId, msgType, msg, returnCode)
        }
        return 0
    }

    suspend fun selectAll(): List<Transaction>? {
        // Unlike the writes, callers suspend here until the query result is available.
        return GlobalScope.async {
            mDao?.selectAll()
        }.await()
    }

    suspend fun selectById(id:Long): Transaction? {
        return GlobalScope.async {
            mDao?.selectById(id)
        }.await()
    }

    suspend fun selectByCoProcId(coProcId:Int): List<Transaction>? {
        return GlobalScope.async {
            mDao?.selectByCoProcId(intArrayOf(coProcId))
        }.await()
    }

    suspend fun deleteById(id:Long):Int? {
        return GlobalScope.async {
            mDao?.deleteById(id)
        }.await()
    }

    fun deleteAll():Int {
        GlobalScope.launch {
            mDao?.deleteAll()
        }
        return 0
    }

    suspend fun count(): Int? {
        return GlobalScope.async {
            mDao?.count()
        }.await()
    }
}
