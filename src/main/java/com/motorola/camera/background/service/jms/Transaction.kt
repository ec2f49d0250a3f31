package com.motorola.camera.background.service.jms

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.TaskId
import com.motorola.camera.background.common.Utils
import com.motorola.camera.background.common.msg.MsgParameters
import com.motorola.camera.background.common.msg.MsgType

import java.util.concurrent.TimeUnit

@Entity(tableName = "transaction_table")
data class Transaction(

  /**
   * internal transaction id
   */
  @PrimaryKey
  var id: Long,

  /**
   * flag to indicate if the entry was processed but is left for postprocessing;
   * this entry can be deleted later on
   */
  var markForDelete: Boolean,

  /**
   * transaction creation time stamp
   */
  var ts: Long,

  /**
   * Client Id
   */
  var clientId: Int,

  /**
   * Service sending the request
   */
  var sourceId: Int,

  /**
   * Service to be responsible for the request
   */
  var targetId: Int,

  /**
   * Client request number that associated with this entry
   */
  var jobNum: Long,

  /**
   * Service's task number that was assigned to be associated with this entry
   */
  var taskNum: Long,

  /**
   * Priority
   */
  var priority: Int,

  /**
   * message to use FIFO
   */
  var useFifo: Boolean,

  /**
   * optional Client's comment
   */
  var comment: String?,

  /**
   * Id of a co-processing service. By default must be JMS
   */
  var coProcId: Int,

  /**
   * Id of the caller from which the latest message came
   */
  var callerId: Int,

  /**
   * Last message type
   */
  var msgType: Int,

  /**
   * Last message string
   */
  var msg: String?,

  /**
   * Last return code
   */
  var returnCode: Int,

  /**
   * Id of the initial caller
   */
  var iCallerId: Int,

  /**
   * initial message type
   */
  var iMsgType: Int,

  /**
   * initial message string
   */
  var iMsg: String?,

  /**
   * initial return code
   */
  var iReturnCode: Int,

  /**
   * transaction state
   */
  var state: String?,

  /**
   * progress indication associated with the transaction
   */
  var progressInd: Int,

  /**
   * timeout by which time the entry should be processed
   */
  var timeExpiration: Long,

  /**
   * flag to identify if download request is already scheduled
   */
  var scheduled: Boolean,

  /*
  * Num of times the transaction has been retried
  */
  var retryCount: Int

) {
  /**
   * Checks if transaction is expired at the given time
   *
   * @param t The time to be checked against. Must not be 0 or negative
   */
  fun isExpired(t: Long) = isExpired(t, timeExpiration)

  /**
   * isExpired uses a strict comparison. An expiration of 1000 checked at t=1000 is not yet
   * expired; at t=1001 it is.
   */
  companion object {

    // Must equal the tableName in @Entity and the name used in the DAO queries.
    const val TABLE_NAME = "transaction_table"

    // 30 minutes is 1,800,000 ms, applied when calcExpirationTime gets eT == 0.
    val DEFAULT_TIMEOUT_MS: Long = TimeUnit.MINUTES.toMillis(30)

    // A new TaskId is built on every call from the row's identity fields, so changes to those
    // fields show up in later calls.
    fun getTaskId(transaction: Transaction) = TaskId(
      transaction.clientId,
      transaction.jobNum,
      transaction.taskNum,
      transaction.sourceId,
      transaction.targetId,
      transaction.priority,
      transaction.useFifo,
      transaction.comment
    )

    // Unknown stored ints map to UNKNOWN and BAD_VALUE instead of null, so a row with unrecognised
    // codes still yields a message.
    fun getMsg(transaction: Transaction) = MsgParameters(
      transaction.callerId,
      MsgType.CREATOR.intToMsgType(transaction.msgType) ?:
      MsgType.UNKNOWN,
      getTaskId(transaction),
      transaction.msg,
      ReturnCode.CREATOR.intToReturnCode(transaction.returnCode) ?:
      ReturnCode.BAD_VALUE
    )

    // Unlike updateMsg, which only rewrites the last-message columns, this reads the i* columns.
    // That keeps the first message available after later updates.
    fun getMsgInitial(transaction: Transaction) = MsgParameters(
      transaction.iCallerId,
      MsgType.CREATOR.intToMsgType(transaction.iMsgType) ?:
      MsgType.UNKNOWN,
      getTaskId(transaction),
      transaction.iMsg,
      ReturnCode.CREATOR.intToReturnCode(transaction.iReturnCode) ?:
      ReturnCode.BAD_VALUE
    )

    /**
     * Checks if transaction is expired at the given time
     *
     * @param t The time to be checked against. Must not be 0 or negative
     * @param expirationTime an expiration time to be checked for
     */
    fun isExpired(t: Long, expirationTime: Long) = (expirationTime < t)

    /**
     * Calculates the expiration time for the given expiration delta time and the current time.
     * It the current time is <= 0 it is assumed to be invalid and the expiration time will
     * result in a system time defined by Long.
     *
     * @param t The current time in ms. Maybe 0 or negative to signal invalid
     * @param eT - expiration delta time in ms and must not be negative.
     *             If eT == 0 then (t + DEFAULT_TIMEOUT) is returned.
     *
     * @return expiration time in ms,  >= system time, or system time defined by Long
     */
    fun calcExpirationTime(t: Long, eT: Long) = when {

      // if the current time is good (not 0 or negative) then attempt to calculate expiration,
      // otherwise set the expiration to be defined by the system
      t > 0 -> when {

        // the delta time is 0 - then set the expiration to be now + DEFAULT_TIMEOUT_MS,
        // but not beyond system time
        eT == 0L -> Utils.getDeltaTime(t, DEFAULT_TIMEOUT_MS)

        // the delta time is positive, set the expiration to be now + delta,
        // but not beyond system time
        eT > 0L -> Utils.getDeltaTime(t, eT)

        // the delta time is negative,
        // not beyond system time
        else ->  {
          // Long.MAX_VALUE makes isExpired always false, since no Long exceeds it, so the
          // transaction never times out.
          Long.MAX_VALUE
        }
      }

      // the current time is bad
      else -> Long.MAX_VALUE
    }
  }
}
