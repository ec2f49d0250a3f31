package com.motorola.camera.background.coprocessor

import com.motorola.camera.background.common.Priority
import com.motorola.camera.background.common.ReturnCode
import com.motorola.camera.background.common.msg.IBgMsgIntf

/**
 * Interface to the Co-processor Base Service.
 */
interface CoProcServiceIntf {

    /**
     * Message entry point of the service. Unlike PostProcClient.msgIntf(), the return type is
     * non-null, so every implementation must supply an interface.
     */
    fun msgIntf(): IBgMsgIntf

    /**
     * Register a Client for this Service.
     *
     * @param client The AIDL interface for the client session.
     * @param clientId The ID of the client.
     * @param name Name of the client connecting.
     * @return the ID assigned to the registered Client.
     */
    fun registerClient(client: IBgMsgIntf, clientId: Int, name: String): Int

    /**
     * Unregister a Client with this Service.
     */
    fun unregisterClient(clientId: Int)

    /**
     * Retrieves the Priority of a client.
     *
     * @param clientId The ID assigned to the client.
     * @return Client's priority.
     */
    fun getPriority(clientId: Int): Priority

    /**
     * Sets the priority of the client.
     *
     * @param clientId The ID assigned to the client.
     * @param priority The priority value.
     */
    fun setPriority(clientId: Int, priority: Priority)

    /**
     * @return The Process ID assigned to the Co-processor Service if applicable.
     */
    fun getPid(): Int

    /**
     * Initialize the service for use.
     */
    fun initialize(device: String, staticConfig: ByteArray): ReturnCode

    /**
     * Deinitialize the service.
     */
    fun deinitialize()
}
