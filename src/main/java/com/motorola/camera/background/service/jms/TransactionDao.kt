package com.motorola.camera.background.service.jms

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Every call does blocking database I/O. The builder does not allow main-thread queries, so Room
 * rejects calls made on the main thread. In selectByClientIdJobId the integer arguments carry no
 * wildcards, so LIKE acts as equality on their text form. If several rows match, the single-object
 * queries return only the first. IN queries given an empty array match nothing and return an empty
 * list. update(Transaction) and delete(Transaction) match on the primary key and return 0 when no
 * row has that id. The two update(id, ...) overloads differ only by parameter type, so the
 * expiration must be passed as a Long and the state as a String. updateMsg rewrites only the
 * last-message columns and leaves the initial i* columns intact. insert aborts when a row with the
 * same id already exists.
 */
@Dao
interface TransactionDao {

  /**
   * Number of entries in the transaction table
   */
  @Query("SELECT COUNT(*) FROM transaction_table")
  fun count(): Int

  /**
   * Insert the transactions into the transaction table
   * @param transactions Transactions to be added to the table
   * @return The rowId of the added transaction. The rowId is an internal id which is not the same as a user defined Id.
   */
  @Insert
  fun insert(transactions: Transaction): Long

  /**
   * Update a transactions in the table. The requirement for this to succeed is that there is no primary key violation.
   * All other conditions are up to the user, and should be done on the transaction object itself.
   * @param transactions Transactions to be updated in the table
   * @return number of items affected. It should be 1
   */
  @Update
  fun update(transactions: Transaction) : Int

  /**
   * Delete the transaction from the transaction table
   * @param transaction Transactions to be deleted from the table
   * @return number of items deleted. If > 0 then some were deleted
   */
  @Delete
  fun delete(transaction: Transaction) : Int

  /**
   * Delete the transaction item from the table using the transaction Id
   * @param id the internal transaction Id of the transaction to be deleted
   * @return number of items deleted. If > 0 then some were deleted
   */
  @Query("DELETE FROM transaction_table WHERE id = :id")
  fun deleteById(id: Long) : Int

  /**
   * Select all transaction items from the table
   * @return all items added to the table
   */
  @Query("SELECT * FROM transaction_table")
  fun selectAll(): List<Transaction>

  /**
   * Delete all items from the table
   * @return number of items deleted. If > 0 then some were deleted
   */
  @Query("DELETE from transaction_table")
  fun deleteAll() : Int

  /**
   * Select the transaction item from the table using the transaction Id
   * @param id the internal transaction Id of the transaction to be selected
   * @return the selected transaction
   */
  @Query("SELECT * FROM transaction_table WHERE id = :id")
  fun selectById(id: Long): Transaction

  /**
   * Select the transaction item from the table using the clientId and jobId
   * (transaction Id)
   *
   * @param cId the clientId of the transaction to be selected
   * @param jId the jobId of the transaction to be selected
   * @return the selected transaction
   */
  @Query("SELECT * FROM transaction_table WHERE clientId LIKE :cId AND jobNum LIKE :jId ")
  fun selectByClientIdJobId(cId: Int, jId: Long) : Transaction

  /**
   * Select all transaction items from the table for clientIds
   * @param clientIds array of clientId-s
   *
   * @return the selected list of transactions
   */
  @Query("SELECT * FROM transaction_table WHERE clientId IN (:clientIds)")
  fun selectAllByClientIds(clientIds: IntArray) : List<Transaction>

  /**
   * Select the transaction item from the table using the co-processor id
   * @param coProcIds the array of co-processor ids
   * @return the selected list of transactions
   */
  @Query("SELECT * FROM transaction_table WHERE coProcId IN (:coProcIds)")
  fun selectByCoProcId(coProcIds: IntArray) : List<Transaction>

  /**
   * Update the message in the transaction item in the table using the internal transaction Id
   * @param id the transaction internal Id
   * @param callerId the id of the caller of the message
   * @param msgType the message type
   * @param msg the message
   * @param returnCode return code
   * @return number of items updated. If > 0 then some were updated
   */
  @Query("UPDATE transaction_table SET callerId = :callerId, msgType = :msgType, msg = :msg, returnCode = :returnCode WHERE id = :id")
  fun updateMsg(id: Long, callerId: Int, msgType: Int, msg: String, returnCode: Int) : Int

  /**
   * Update the mark for delete flag in the transaction item in the table using the internal transaction Id
   * @param id the transaction internal Id
   * @param markForDelete boolean indicating if the entry was processed but is left for postprocessing
   * @return number of items updated. If > 0 then some were updated
   */
  @Query("UPDATE transaction_table SET markForDelete = :markForDelete WHERE id = :id")
  fun updateMarkForDelete(id: Long, markForDelete: Boolean) : Int

  /**
   * Update the expiration time for the transaction item in the table using the internal transaction Id
   * @param id the transaction internal Id
   * @param timeExpiration expiration time in milliseconds
   * @return number of items updated. If > 0 then some were updated
   */
  @Query("UPDATE transaction_table SET timeExpiration = :timeExpiration WHERE id = :id")
  fun update(id: Long, timeExpiration: Long) : Int

  /**
   * Update the transaction state in the transaction item in the table using the internal transaction Id
   * @param id the transaction internal Id
   * @param state new transaction state
   * @return number of items updated. If > 0 then some were updated
   */
  @Query("UPDATE transaction_table SET state = :state WHERE id = :id")
  fun update(id: Long, state: String) : Int

  /**
   * Update the download retry count for a transaction item in the table using the internal transaction Id
   * @param id the transaction internal Id
   * @param retryCount current value of retry count
   * @return number of items updated. If > 0 then some were updated
   */
  @Query("UPDATE transaction_table SET retryCount = :retryCount WHERE id = :id")
  fun updateRetryCount(id: Long, retryCount: Int) : Int

}
