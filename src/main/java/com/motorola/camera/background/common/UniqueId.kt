/*
 * Makes random ids: a UUID string, or a non-negative Long built from that string's hash code with
 * its minus sign removed.
 */
package com.motorola.camera.background.common

import java.util.UUID

class UniqueId {
    companion object {
        fun generateUniqueId(): Long {
            return convertHexStrToLong(generateUniqueIdHexStr())
        }

        fun generateUniqueIdHexStr(): String {
            return UUID.randomUUID().toString()
        }

        fun convertHexStrToLong(randomUUID: String): Long {
            return randomUUID.hashCode().toString().replace("-", "").toLong()
        }
    }
}
