package com.motorola.camera.camerax_extensions

import android.view.Surface
import org.json.JSONException

/**
 * An interface with definition of Extension
 */
interface Extension {
    /**
     * To check the if the extension is supported.
     *
     * @return if the extension is supported
     */
    fun isSupported(): Boolean
 
    /**
     * To get the configuration of the extension.
     * @return A Json string containing the extension configuration
     */
    @Throws(JSONException::class)
    fun getExtensionConfig(): String

    /**
     * To prepare for a stream.
     * @param streamType  The type of stream
     * @return True if the extension can proceed.
     */
    fun initialize(streamType: Int): Boolean

    /**
     * To release the resources associated with a stream.
     * @param streamType The type of stream
     */
    fun deinitialize(streamType: Int)

    /**
     * To build a request.
     *  @param inputResult The last capture result
     *  @param streamType The type of stream
     * @returns A Json string containing the key-value pairs of capture request/parameters to be applied,
     * or null on errors.
     */
    @Throws(JSONException::class)
    fun buildRequest(inputResult: String, streamType: Int): String?

    /** To process a stream.
     * @param streamType The type of stream
     * @param results   The last capture results
     * @return True if the operation is fully completed. False if requiring more buffer from the Extension.
     */
    fun processStream(results: String, streamType: Int): Boolean

    /**
     * To configure a new output surface.
     * @param surface  The surface to be configured
     * @param streamType The type of stream
     * @return The output surface for the extension, or null when it has none
     */
    fun configureStream(surface: Surface, streamType: Int): Surface?
}
