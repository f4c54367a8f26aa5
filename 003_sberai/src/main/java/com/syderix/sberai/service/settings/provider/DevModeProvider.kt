/*
 * Dev mode is switched on whenever a marker file exists under the user's home config directory,
 * and that same file is read as Java properties for extra flags such as updates. The companion
 * looks up the application-level instance of this service.
 */
package com.syderix.sberai.service.settings.provider

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

import java.io.File
import java.io.IOException
import java.util.Properties

@Service
class DevModeProvider {
    private val devModeFile: File by lazy { File("${System.getProperty("user.home")}/.config/tellavan-dev-mode") }

    fun isDevModeEnabled(): Boolean {
        return devModeFile.exists()
    }

    fun isUpdatesEnabled(): Boolean {
        val properties = loadProperties()
        // Only the exact value "true" counts; a missing file, a missing key or a read error all
        // give false.
        return "true" == properties?.get("updates")
    }

    private fun loadProperties(): Properties? {
        return if (isDevModeEnabled()) {
            Properties().apply {
                try {
                    File(devModeFile.path).reader().buffered().use { this.load(it) }
                } catch (ex: IOException) {
                    // Because apply is inline, this returns from loadProperties itself, so any
                    // properties loaded before the error are discarded.
                    return null
                }
            }
        } else {
            null
        }
    }

    companion object {
        fun isDevMode(): Boolean {
            return ApplicationManager.getApplication().getService(DevModeProvider::class.java)
                ?.isDevModeEnabled()
                ?: throw RuntimeException(
                    "Cannot find service ${DevModeProvider::class.java.name}" +
                            " (classloader=${DevModeProvider::class.java.classLoader})"
                )
        }
    }
}
