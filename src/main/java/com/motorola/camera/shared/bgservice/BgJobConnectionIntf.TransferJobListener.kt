package com.motorola.camera.shared.bgservice

/**
 * Declares no members, so implementers need add no methods.
 */
interface TransferJobListener {
}
