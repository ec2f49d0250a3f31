/*
 * Lists known processes with a numeric id, a display name and a client type, and resolves ids back
 * to entries. Every lookup goes through one id map, so a null or unregistered id gives null or
 * false rather than throwing.
 */
package com.motorola.camera.background.common

/**
 * Enumeration of processes that can be/are registered with ProcessManagerService
 */
enum class RegisteredProcDef(val id: Int, val givenName: String, val type: ClientType, var instance : Int = 0) {
    /**
     * UNKNOWN is a real entry with id -1, so fromId(-1) returns it and idExists(-1) is true.
     */
    UNKNOWN(-1, "Unknown", ClientType.CLIENT_BOTH),
    PROCESS_MANAGER_SERVICE(0, "ProcessManager_Service", ClientType.CLIENT_BOTH),
    CAMERA_APP(1, "Camera2_App", ClientType.CLIENT_BOTH),
    SAVE_IMAGE_SERVICE(2, "SaveImage_Service", ClientType.CLIENT_BOTH),
    POST_PROCESS_SERVICE(3, "PostProcess_Service", ClientType.COPROC);

    companion object {
        private val map = values().associateBy(RegisteredProcDef::id)
        fun fromId(id: Int?) = id?.let { map[it] }

        fun getClientType(id: Int?): ClientType? {
            val procDef : RegisteredProcDef? = fromId(id)
            if (procDef != null)
            {
                return procDef.type
            } else {
                return null
            }
        }

        fun idExists(id: Int?): Boolean {
            return id?.let{ map[it] } != null
        }
    }
}
