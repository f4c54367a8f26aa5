/*
 * Reads the plugin configuration once, on first use, and serves service URLs, timeouts, intervals,
 * profiler options and the distribution from it. Loading layers three sources:
 * config/jarvis.properties under the plugin directory, then an on-prem URL file that blanks the
 * URL keys and sets only the unified URL, then JVM system properties, which override both. The
 * distribution is cached apart from the properties in a volatile field and can be switched at
 * runtime.
 */
package com.syderix.sberai.service.settings

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFileManager
import com.syderix.sberai.client.config.model.Urls
import com.syderix.sberai.util.extention.getBoolean
import com.syderix.sberai.util.extention.getDuration
import com.syderix.sberai.util.extention.getFloat
import com.syderix.sberai.util.extention.getLong
import com.syderix.sberai.util.extention.getPattern
import com.syderix.sberai.util.openapi.PluginUtils
import java.io.IOException
import java.nio.file.Path
import java.time.Duration
import java.util.Properties
import kotlin.io.path.bufferedReader

object TellaVanProperties {
    private const val UNIFIED_URL_PROPERTY = "jarvis.plugin.url"

    private const val URL_PROPERTY = "jarvis.model.url"
    private const val LOGS_URL_PROPERTY = "jarvis.logs.url"

    private const val AUTH_URL_PROPERTY = "jarvis.auth.url"
    private const val AUTH_V2_URL_PROPERTY = "jarvis.auth_v2.url"
    private const val SIGN_IN_URL_PROPERTY = "jarvis.sign_in.url"
    private const val CHAT_URL_PROPERTY = "jarvis.chat.url"
    private const val AGENT_URL_PROPERTY = "jarvis.agent.url"
    private const val TESTCASE_URL_PROPERTY = "jarvis.testcase.url"
    private const val LANDING_URL_PROPERTY = "jarvis.landing.url"

    private const val UPDATER_URL_PROPERTY = "jarvis.updater.url"

    private const val INFERENCE_LOAD_URL_PROPERTY = "jarvis.inference-load.url"

    private const val DISTRIBUTION = "tellavan.distribution"

    private val logger: Logger = Logger.getInstance(TellaVanProperties::class.java)
    /**
     * The keys the on-prem override clears; keys not listed here, such as the distribution and
     * timeouts, keep their file values.
     */
    private val urlPropertyNames = setOf(
        UNIFIED_URL_PROPERTY,
        URL_PROPERTY,
        LOGS_URL_PROPERTY,
        INFERENCE_LOAD_URL_PROPERTY,
        AUTH_URL_PROPERTY,
        AUTH_V2_URL_PROPERTY,
        SIGN_IN_URL_PROPERTY,
        CHAT_URL_PROPERTY,
        AGENT_URL_PROPERTY,
        TESTCASE_URL_PROPERTY,
        LANDING_URL_PROPERTY,
        UPDATER_URL_PROPERTY,
    )


    /**
     * UNKNOWN means not yet resolved: getDistribution reads the property while this holds UNKNOWN,
     * so setDistribution(UNKNOWN) forces a fresh lookup.
     */
    @Volatile
    private var cachedDistribution: TellaVanDistribution = TellaVanDistribution.UNKNOWN

    private const val PROPERTIES_FILE_NAME = "jarvis.properties"
    private const val CONNECTION_REQUEST_TIMEOUT_MS = "jarvis.connection-request-timeout-ms"
    private const val CONNECT_TIMEOUT_MS = "jarvis.connect-timeout-ms"
    private const val METRICS_COLLECT_DELAY = "jarvis.metrics.collect-delay"
    private const val METRICS_SEND_INTERVAL = "jarvis.metrics.send-interval"
    private const val LOGGER_WORKER_DELAY = "jarvis.logger.worker.delay"
    private const val WEB_PAGE_CACHE_INTERVAL = "jarvis.web.page-cache-interval"
    /**
     * Lazy, so the files are read once, on the first access from any getter; later edits to them
     * are not seen by this object.
     */
    private val properties by lazy { loadProperties() }

    /**
     * Absent keys become empty strings.
     */
    fun getDefaultUrls(): Urls = Urls(
        accountAuth = properties.getProperty(AUTH_V2_URL_PROPERTY) ?: "",
        accountSignIn = properties.getProperty(SIGN_IN_URL_PROPERTY) ?: "",
        landing = properties.getProperty(LANDING_URL_PROPERTY) ?: "",
        auth = properties.getProperty(AUTH_URL_PROPERTY) ?: "",
        logger = properties.getProperty(LOGS_URL_PROPERTY) ?: "",
        load = properties.getProperty(INFERENCE_LOAD_URL_PROPERTY) ?: "",
        model = properties.getProperty(URL_PROPERTY) ?: "",
        chat = properties.getProperty(CHAT_URL_PROPERTY) ?: "",
        agent = properties.getProperty(AGENT_URL_PROPERTY) ?: "",
        testSuite = properties.getProperty(TESTCASE_URL_PROPERTY) ?: "",
        updater = properties.getProperty(UPDATER_URL_PROPERTY) ?: "",
    )

    /**
     * Logs the value on every read, and yields an empty string when neither the file, the on-prem
     * override nor a system property sets it.
     */
    val unifiedUrl: String
        get() {
            return (properties.getProperty(UNIFIED_URL_PROPERTY) ?: "").also {
                logger.info("Using url: $it")
            }
        }

    fun isEnterprise(): Boolean = getDistribution().isEnterprise()

    val defaultUpdaterUrl get() = properties.getProperty(UPDATER_URL_PROPERTY) ?: ""

    /**
     * Defaults are 100 ms here and 500 ms for connectTimeoutMs; each getter reads the loaded
     * properties on every access.
     */
    val connectionRequestTimeoutMs: Long
        get() {
            return properties.getLong(CONNECTION_REQUEST_TIMEOUT_MS, 100)
        }

    val connectTimeoutMs: Long
        get() {
            return properties.getLong(CONNECT_TIMEOUT_MS, 500)
        }

    /**
     * Defaults: 30 s collect delay, 5 min send interval, 10 s logger delay, 1 min page cache
     * interval.
     */
    val metricsCollectDelay: Duration
        get() {
            return properties.getDuration(METRICS_COLLECT_DELAY, Duration.ofSeconds(30))
        }

    val metricsSendInterval: Duration
        get() {
            return properties.getDuration(METRICS_SEND_INTERVAL, Duration.ofMinutes(5))
        }

    val loggerWorkerDelay: Duration
        get() {
            return properties.getDuration(LOGGER_WORKER_DELAY, Duration.ofSeconds(10))
        }

    val webPageCacheInterval: Duration
        get() {
            return properties.getDuration(WEB_PAGE_CACHE_INTERVAL, Duration.ofMinutes(1))
        }

    /**
     * Profiler options take their fallbacks from the caller, except sending enabled, whose value
     * when unset is left to getBoolean.
     */
    fun getProfilerClassNamePattern(defaultValue: String): java.util.regex.Pattern = properties.getPattern("jarvis.profiler.class-name-pattern", defaultValue)
    fun getProfilerPollInterval(defaultValue: Long): Long = properties.getLong("jarvis.profiler.poll-interval-ms", defaultValue)
    fun getProfilerCpuUsageThreshold(defaultValue: Float): Float = properties.getFloat("jarvis.profiler.cpu-usage-threshold", defaultValue)
    fun getProfilerSendingEnabled(): Boolean = properties.getBoolean("jarvis.profiler.sending.enabled")

    /**
     * While the cache holds UNKNOWN, the property is upper-cased and matched to an enum constant,
     * so "ext" becomes EXT; an absent key or a name with no constant, such as "foo", falls back to
     * EXT.
     */
    fun getDistribution(): TellaVanDistribution {
        val distribution = cachedDistribution
        if (distribution == TellaVanDistribution.UNKNOWN) {
            synchronized(this) {
                properties.getProperty(DISTRIBUTION)?.let {
                    cachedDistribution = runCatching {
                        TellaVanDistribution.valueOf(it.uppercase())
                    }.getOrDefault(TellaVanDistribution.EXT)
                } ?: run {
                    cachedDistribution = TellaVanDistribution.EXT
                }
            }
        }
        return cachedDistribution
    }

    /**
     * Only a changed value is written and logged; it alters getDistribution and isEnterprise
     * results but not the loaded URLs.
     */
    fun setDistribution(value: TellaVanDistribution) {
        val current = cachedDistribution
        if (current != value) {
            cachedDistribution = value
            logger.info("Distribution switched to $cachedDistribution")
        }
    }

    /**
     * The order sets precedence: each later step overwrites keys set by earlier ones.
     */
    private fun loadProperties(): Properties {
        val props = Properties()
        try {
            val path = getPropertiesFile()
            path.bufferedReader().use { it.use(props::load) }
        } catch (e: IOException) {
            // A missing or unreadable file is not fatal; loading goes on with an empty set so the
            // on-prem and system property steps still apply.
            logger.warn("Unable to load properties from \"${getPropertiesFile()}\"!", e)
        }
        // Example: if parameters/URL holds a non-blank address, every URL key becomes empty and
        // only jarvis.plugin.url gets that address, so getDefaultUrls returns empty fields unless
        // system properties set them.
        onPremUrl()?.let {
            logger.info("Found ON PREM url: $it, overriding defaults...")
            urlPropertyNames.forEach { name ->
                props[name] = ""
            }
            props[UNIFIED_URL_PROPERTY] = it
        }
        // Applied last, so a -D option on the JVM overrides both the file and the on-prem URL for
        // the same key.
        props.putAll(System.getProperties())
        logger.info("Distribution: ${props.getProperty(DISTRIBUTION)?.uppercase()}")
        return props
    }

    /**
     * Returns null when the file is missing, blank or fails to load. Surrounding whitespace is
     * trimmed from the text.
     */
    private fun onPremUrl(): String? {
        return try {
            val vfs = VirtualFileManager.getInstance()
            // A nonexistent file gives null here; any exception from the VFS lookup or read is
            // turned into null the same way.
            val vFile = vfs.findFileByNioPath(onPremUrlFile) ?: return null
            VfsUtilCore.loadText(vFile).trim().ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Resolved through the plugin descriptor on each use; both the properties file and the on-prem
     * URL file sit beneath this directory.
     */
    private val pluginPath get() = PluginUtils.tellaVanPluginDescriptor.get().pluginPath
    private fun getPropertiesFile(): Path {
        return pluginPath.resolve("config/$PROPERTIES_FILE_NAME")
    }

    private val onPremUrlFile get() = pluginPath.resolve("parameters/URL")
}
