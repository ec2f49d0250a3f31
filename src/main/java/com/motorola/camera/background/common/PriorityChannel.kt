package com.motorola.camera.background.common

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select

/**
 * Class that wraps regular Kotlin Channels, but has priority between them.
 *
 * This class adds the possibility of having channels with priorities. When using the
 * method receive() from this class, a select() method will be called, with higher priority
 * channels being the first on the select list.
 *
 * For example, lets say you have N different channels C0, C1, ..., Cn, with C0 having the highest
 * priority, and Cn the lowest. When using the method receive() from this class, you have
 * the guarantee that if there's a message on C0, it will be processed first. If not empty,
 * C1 does not pre-empt C0 but it comes next in the select() list, being the SECOND element
 * guaranteed to be processed. This goes all the way to Cn
 */
abstract class PriorityChannel<T>(
    // Channel<T> are created by the subclasses of this one,
    // nobody should create Channel using this constructor.
    protected val subschannels: List<Channel<T>>
): Channel<T> {

    /**
    subchannels should be created in order of priority,
    *
    */

    /**
     * Wrapper method that returns the value of the one of the incoming subchannels
     * that receives a value first, according to their priority.
     *
     * The `select` expression awaits multiple [suspending functions] simultaneously and
     * *selects* the first one that becomes available.
     *
     * See also:
     * * [Priority]: the list of priorities and their enumeration order.
     * * [dispatch] and [receive] methods for insertion and removal of message
     * from this Channel
     *
     * @return [T] The value received from one of the subchannels.
     */
    override suspend fun receive(): T {
        // select is biased: when several clauses are ready at once, the first one listed wins, so
        // list order is priority order with index 0 highest. Suspends until any subchannel has an
        // item.
        return select {
            // The index is discarded; only the iteration order of the list matters.
            for ((_, channel) in subschannels.withIndex()) {
                // If a subchannel is closed and empty, its clause completes with
                // ClosedReceiveChannelException, so receive throws even while lower-priority
                // subchannels still hold items.
                channel.onReceive { it }
            }
        }
    }

    /**
     * Dispatches a message to the appropriate Channel<T> according
     * to the incoming message [T].
     * @param item The message that will be processed by this channel
     */
    protected abstract suspend fun dispatch(item: T)
}
