/*
 * Supplies two device ids, one per getter, each worked out once per process on first use and then
 * cached. In enterprise mode both come from the DEVICE_CODE file under the user's home, and a
 * missing or unreadable file makes the getter throw. Otherwise each id is read from its own key in
 * the user preferences node; an absent or invalid value is replaced by a new SHA-256 hex of a
 * random UUID, which is written back so later runs reuse it.
 */
package com.syderix.sberai.util

import com.intellij.openapi.application.ApplicationNamesInfo
import com.syderix.sberai.service.settings.TellaVanProperties
import org.apache.commons.codec.digest.DigestUtils
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import java.util.prefs.Preferences
import java.util.regex.Pattern
import kotlin.streams.toList

object DeviceIdUtils {
    private const val PREFERENCES_NODE_NAME = "jarvis"
    private const val DEVICE_ID = "device_id"
    private const val NEW_DEVICE_ID = "new_device_id"

    /**
     * If the initializer throws, the lazy value stays unset, so each later call tries again.
     */
    private val cachedDeviceId: String by lazy {
        if (TellaVanProperties.isEnterprise()) {
            getEnterpriseDeviceCode() ?: error("Can't find enterprise device code")
        } else {
            val preferences = getPreferences()
            preferences.get(DEVICE_ID, null)
                ?.let { if (validate(it)) it else null }
                ?: generateDeviceId().also { preferences.put(DEVICE_ID, it) }
        }
    }

    /**
     * A separate preferences key from cachedDeviceId, so outside enterprise mode the two ids
     * differ, while in enterprise mode both equal the file contents.
     */
    private val cachedNdc: String by lazy {
        if (TellaVanProperties.isEnterprise()) {
            getEnterpriseDeviceCode() ?: error("Can't find enterprise device code")
        } else {
            val preferences = getPreferences()
            preferences.get(NEW_DEVICE_ID, null)
                ?.let { if (validate(it)) it else null }
                ?: generateDeviceId().also { preferences.put(NEW_DEVICE_ID, it) }
        }
    }

    @JvmStatic
    fun getDeviceId(): String = cachedDeviceId

    @JvmStatic
    fun getNdc(): String = cachedNdc

    /**
     * sha256Hex yields 64 hex characters, so generated ids always pass this check.
     */
    fun validate(id: String): Boolean {
        return Pattern.compile("[A-Za-z0-9-]{64}").matcher(id).matches()
    }

    /**
     * Uses the last word of the product name, e.g. "IntelliJ IDEA" gives
     * ~/.tellavan/idea/DEVICE_CODE.
     */
    fun getEnterpriseDeviceCodePath(): String {
        return ApplicationNamesInfo.getInstance().fullProductName
            .lowercase()
            .split(" ")
            .last()
            .let { System.getProperty("user.home") + "/.tellavan/$it/DEVICE_CODE" }
    }

    internal fun generateDeviceId(): String {
        return DigestUtils.sha256Hex(UUID.randomUUID().toString())
    }

    private fun getPreferences(): Preferences {
        // User preferences are kept per OS user, so every IDE run by that user shares these ids.
        return Preferences.userRoot().node(PREFERENCES_NODE_NAME)
    }

    /**
     * Any read error gives null. A multi-line file comes back as lines joined with ", ". This
     * value is not passed through validate.
     */
    private fun getEnterpriseDeviceCode(): String? {
        val path = getEnterpriseDeviceCodePath()
        return try {
            Files.lines(Paths.get(path))
                .toList()
                .joinToString()
        } catch (e: Exception) {
            null
        }
    }
}
