/*
 * Decides dev mode from a JVM system property or from a file existing in the user's home config
 * folder. It also reads that file as Java properties to get extra feature names. The file's
 * existence is checked once and kept for the service's lifetime. Its contents are loaded through a
 * TtlValue with a seven-second duration.
 */
package com.syderix.sberai.service.settings.provider

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.syderix.sberai.util.TtlValue
import com.syderix.sberai.util.extention.getString
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Properties

@Service
class DevModeProvider {
    private val devModeFile by lazy {
        File(System.getProperty("user.home") + "/.config/tellavan-dev-mode")
    }
    /**
     * Evaluated once on first use, so creating or deleting the file later does not change dev mode
     * or loading for this service instance.
     */
    private val devModeFileExists by lazy {
        devModeFile.exists()
    }

    /**
     * A missing file yields empty Properties; an IOException is logged and whatever was loaded so
     * far is returned instead of throwing.
     */
    private val delegate = TtlValue(Duration.ofSeconds(7)) {
        val props = Properties()
        try {
            if (devModeFileExists) {
                devModeFile.bufferedReader().use { props.load(it) }
            }
        } catch (e: IOException) {
            logger.warn("Unable to read properties!", e)
        }
        props
    }

    private val properties by delegate

    fun isDevModeEnabled(): Boolean {
        // Either -Dtellavan.dev.mode=true or the mere presence of the file enables dev mode. The
        // file's contents do not matter.
        return java.lang.Boolean.getBoolean(DEV_MODE_PROPERTY) || devModeFileExists
    }

    fun additionalFutures(): List<String> {
        val string = properties.getString("additional-features")
        // The split does not trim, so "a, b" gives "a" and " b"; a missing key gives an empty
        // list.
        return string?.split(",") ?: emptyList()
    }

    companion object {
        private const val DEV_MODE_PROPERTY = "tellavan.dev.mode"
        private val logger = Logger.getInstance(DevModeProvider::class.java)

        fun isDevMode(): Boolean {
            return service<DevModeProvider>().isDevModeEnabled()
        }
    }
}
