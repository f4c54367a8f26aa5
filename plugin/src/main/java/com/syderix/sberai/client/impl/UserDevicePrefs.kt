package com.syderix.sberai.client.impl

import java.util.UUID
import java.util.prefs.Preferences
import java.util.regex.Pattern

import org.apache.commons.codec.digest.DigestUtils

/**
 * Singleton object keeping user and device preferences.
 */
internal object UserDevicePrefs {
    /**
     * All values live under this node of the per-user preferences root, so they persist across
     * runs for the same OS user.
     */
    private const val PREFERENCES_NODE_NAME = "jarvis"
    private const val USER_ID = "user_id"
    private const val DEVICE_ID = "device_id"
    private const val NEW_DEVICE_ID = "new_device_id"
    val userName: String = System.getProperty("user.name")

    /** Stored device id; a new one is generated and stored when missing or invalid. */
    val deviceId: String by lazy {
        getPrefs().run {
            get(DEVICE_ID, null)?.takeIf { validate(it) }
                ?: generateDeviceId().also { put(DEVICE_ID, it) }
        }
    }

    /** Stored new device id; a new one is generated and stored when missing or invalid. */
    val ndc: String by lazy {
        getPrefs().run {
            (get(NEW_DEVICE_ID, null)?.takeIf { validate(it) })
                ?: generateDeviceId().also { put(NEW_DEVICE_ID, it) }
        }
    }

    /**
     * Reads go to the preferences store on every access.
     */
    var userId: String? = null
        get() = getPrefs().get(USER_ID, null)
        set(value) {
            // Null is ignored, so the stored id can be replaced but never cleared here.
            if (value != null) {
                getPrefs().put(USER_ID, value)
                field = value
            }
        }

    private fun getPrefs(): Preferences {
        return Preferences.userRoot().node(PREFERENCES_NODE_NAME)
    }

    private fun validate(id: String): Boolean {
        return Pattern.compile("[A-Za-z0-9-]{64}").matcher(id).matches()
    }

    /**
     * SHA-256 hex is always 64 lowercase hex chars, so a generated id passes validate.
     */
    private fun generateDeviceId(): String {
        return DigestUtils.sha256Hex(UUID.randomUUID().toString())
    }
}
