package com.syderix.sberai.metrics.gitai

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.serviceContainer.NonInjectable
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.util.ObjectMapperUtils
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.service.logging.model.telemetry.GitAiStatusPayload
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.model.Feature
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Clock
import java.util.Base64
import java.util.LinkedHashSet
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps git-ai pointed at our events endpoint and authenticated with the IDE's access token.
 *
 * Works on two files under `~/.git-ai`: `internal/credentials`, written directly, and
 * `config.json`, changed only through the git-ai CLI.
 *
 * Every credentials write is atomic, so a half-written credentials file is never observable.
 */
@Service
class GitAiCredentialsWriter @NonInjectable constructor(
    private val paths: GitAiPaths,
    private val clock: Clock,
    private val accessToken: () -> String,
    private val targetUrl: () -> String,
    private val cli: () -> GitAiCli,
    private val enabled: () -> Boolean,
    private val active: () -> Boolean,
) : Disposable {

    @Suppress("UNUSED")
    constructor() : this(
        paths = GitAiPaths.default,
        clock = Clock.systemUTC(),
        accessToken = { TellaVanClientService.client.auth().getAccessToken() },
        targetUrl = { AppUrls.urls.events },
        cli = { service<GitAiCli>() },
        enabled = { Feature.GIT_AI.isEnabled() },
        active = { GitAiAvailability.getInstance().isActive },
    ) {
        // With a concurrency of one, scheduled ticks and those queued by reconcileNow run one at a
        // time. The unsynchronised fields below rely on that.
        scheduler = AppExecutorUtil.createBoundedScheduledExecutorService("GitAiCredentials", 1).also {
            it.scheduleWithFixedDelay(::scheduledTick, TICK_INTERVAL_SECONDS, TICK_INTERVAL_SECONDS, TimeUnit.SECONDS)
        }
    }

    /**
     * Stays null when built through the injectable constructor, so no tick is ever scheduled
     * there.
     */
    private var scheduler: ScheduledExecutorService? = null
    private var lastToken: String? = null
    private var seenStatus: GitAiStatusPayload? = null
    private var sentStatus: GitAiStatusPayload? = null
    private var keyringLogged = false

    // Keys already put back, tracked by name rather than by value; each key is attempted only once.
    private val configAttempted = LinkedHashSet<String>()

    // The endpoint confirmed to match git-ai's config, together with the invalidation generation
    // it was confirmed in. A later invalidation makes the confirmation stale.
    private class Confirmation(val generation: Long, val endpoint: String)

    private val confirmed = AtomicReference<Confirmation>()
    private val invalidations = AtomicLong()

    /**
     * Whether git-ai is confirmed to point at the current endpoint, with no invalidation since the
     * confirmation was made.
     */
    internal fun isEndpointOurs(): Boolean {
        // Without a confirmation git-ai is not considered ours.
        val confirmation = confirmed.get() ?: return false
        // A changed endpoint also makes the confirmation stale, even when no invalidation
        // happened.
        return confirmation.generation == invalidations.get() &&
            confirmation.endpoint == targetUrl().trim()
    }

    /** Makes the current confirmation stale until a later tick confirms the endpoint again. */
    internal fun invalidateEndpoint() {
        invalidations.incrementAndGet()
    }

    /** Runs a tick now instead of waiting for the next scheduled one. */
    internal fun reconcileNow() {
        // Without a scheduler this does nothing. After dispose the executor rejects the task, and
        // runCatching swallows that.
        runCatching { scheduler?.execute { scheduledTick() } }
    }

    /**
     * A failing tick reports nothing and leaves the debounce state untouched.
     */
    private fun scheduledTick() {
        val status = try {
            tick()
        } catch (e: Exception) {
            log.warn("git-ai credentials tick failed", e)
            return
        }
        val report = report(status) ?: return
        log.info("git-ai status: $report")
        send("git_ai.status", report)
    }

    /**
     * Reports a status only once it has been seen on two consecutive ticks, and only if it differs
     * from the last one reported.
     */
    internal fun report(status: GitAiStatusPayload?): GitAiStatusPayload? {
        if (status == null) return null
        // Debounce example: ticks seeing A, A, A, B, B report A on the second tick, nothing on the
        // third, and B on the fifth.
        if (status != seenStatus) {
            seenStatus = status
            return null
        }
        if (status == sentStatus) return null
        sentStatus = status
        return status
    }

    private class GitAiConfig(
        val apiBaseUrl: String?,
        val hasApiKey: Boolean,
        val divergent: List<Pair<String, String>>,
    )

    internal fun tick(): GitAiStatusPayload? {
        // Captured first, so a confirmation made in this tick is stale if an invalidation
        // happened meanwhile.
        val generation = invalidations.get()

        /**
         * A null status is never reported, so a disabled feature stays silent.
         */
        if (!enabled()) {
            confirmed.set(null)
            return null
        }
        if (!active()) {
            confirmed.set(null)
            return GitAiStatusPayload(
                installed = false,
                daemonRunning = false,
                configured = false,
                authorized = false,
            )
        }

        val daemonRunning = isDaemonRunning()
        val target = targetUrl().trim()
        if (target.isEmpty()) {
            confirmed.set(null)
            return GitAiStatusPayload(
                installed = true,
                daemonRunning = daemonRunning,
                configured = false,
                authorized = false,
                error = "no_endpoint",
            )
        }

        /**
         * Cleared before any early return below, so isEndpointOurs is false unless this tick
         * reaches the confirmation.
         */
        confirmed.set(null)

        // An unreadable config is left alone until a later tick.
        val config = readConfig() ?: return null
        if (config.apiBaseUrl != target) {
            // Credentials written for the old endpoint must not be served against the new one,
            // so they are removed before git-ai is pointed anywhere else.
            lastToken = null
            val removed = deleteCredentials()
            // If the old credentials cannot be removed, git-ai is not repointed this tick.
            if (removed != null) {
                return GitAiStatusPayload(
                    installed = true,
                    daemonRunning = daemonRunning,
                    configured = false,
                    authorized = false,
                    error = removed,
                )
            }

            // The credentials are written on a later tick, once the new endpoint is read back.
            if (!cli().setConfig("api_base_url", target)) {
                return GitAiStatusPayload(
                    installed = true,
                    daemonRunning = daemonRunning,
                    configured = false,
                    authorized = false,
                    error = WRITE_CONFIG_FAILED,
                )
            }
            return GitAiStatusPayload(
                installed = true,
                daemonRunning = daemonRunning,
                configured = false,
                authorized = false,
                error = "endpoint_changed",
            )
        }
        /**
         * Uses the generation captured at the start of the tick. An invalidateEndpoint call during
         * the tick leaves this confirmation stale at once.
         */
        confirmed.set(Confirmation(generation, target))

        /**
         * A failed unset is only logged and does not change the reported status.
         */
        if (config.hasApiKey && !cli().unsetConfig("api_key")) {
            log.warn("git-ai still has api_key set and it could not be removed")
        }

        // Put back every held config value that differs from what the plugin wants.
        val configured = hold(config.divergent)

        val refused = writeToken(target)
        return GitAiStatusPayload(
            installed = true,
            daemonRunning = daemonRunning,
            configured = configured,
            authorized = refused == null,
            error = refused,
        )
    }

    /**
     * Sets each divergent key back to its held value, at most once per key. Returns `false` if any
     * of them may still differ.
     */
    private fun hold(divergent: List<Pair<String, String>>): Boolean {
        var held = true
        for ((key, value) in divergent) {
            // Already attempted on an earlier tick and still divergent, so it is not retried and
            // counts as not held.
            if (!configAttempted.add(key)) {
                held = false
                continue
            }
            if (cli().setConfig(key, value)) {
                log.warn("git-ai had $key set to something other than $value; the plugin put it back")
            } else {
                held = false
            }
        }
        return held
    }

    /**
     * Returns a reason when the credentials file cannot hold the current token, or `null` when it
     * does.
     */
    private fun writeToken(target: String): String? {
        val token = try {
            accessToken()
        } catch (e: Exception) {
            log.debug("git-ai credentials: no access token", e)
            return "no_token"
        }

        // The endpoint may have changed while the token was being fetched.
        if (targetUrl().trim() != target) return "endpoint_changed"

        val expiresAt = expiryOf(token) ?: return "bad_token"
        // Both values are epoch seconds. An exp equal to now already counts as expired, e.g. exp
        // 1000 at now 1000.
        if (expiresAt <= clock.instant().epochSecond) {
            log.debug("git-ai credentials: token expired at $expiresAt, now ${clock.instant().epochSecond}")
            return "token_expired"
        }

        // Skips the rewrite only when both the token and the file are unchanged. A file deleted
        // outside the plugin is written again.
        if (token == lastToken && paths.credentials.exists()) return null
        write(GitAiPayloads.credentials(token, expiresAt))?.let { return it }
        // Updated only after a successful write, so a failed write is retried on the next tick.
        lastToken = token
        return null
    }

    /** Whether the process recorded in git-ai's daemon pid file is alive. */
    private fun isDaemonRunning(): Boolean {
        val pid = try {
            // A missing or unreadable pid file, or a non-numeric pid, means not running.
            mapper.readTree(paths.daemonPid).path("pid").takeIf { it.isNumber }?.asLong()
        } catch (e: Exception) {
            null
        } ?: return false
        // Any live process with that pid counts.
        return ProcessHandle.of(pid).isPresent
    }

    private fun expiryOf(token: String): Long? {
        // A JWT has header, payload and signature segments. Only the payload is read, and its
        // signature is not checked.
        val segments = token.split('.')
        if (segments.size != 3) return null
        val exp = try {
            // The URL decoder accepts the unpadded base64url JWTs use.
            mapper.readTree(Base64.getUrlDecoder().decode(segments[1])).path("exp")
        } catch (e: Exception) {
            log.debug("git-ai credentials: token payload is not readable")
            return null
        }
        // A missing or non-numeric exp yields null, reported as "bad_token".
        return exp.takeIf { it.isNumber }?.asLong()
    }

    /** The scalar at a dotted path, as text, or `null` when there is none. */
    private fun heldValue(root: JsonNode, path: String): String? {
        // "feature_flags.transcript_sweep" walks root → feature_flags → transcript_sweep. A
        // missing segment yields a missing node, hence null.
        val node = path.split('.').fold(root) { node, segment -> node.path(segment) }
        // Booleans and numbers compare by their text, so JSON true matches the held "true".
        return node.takeIf { it.isTextual || it.isBoolean || it.isNumber }?.asText()
    }

    private fun readConfig(): GitAiConfig? {
        val configFile = paths.config
        // A missing file is not an error; an unreadable one, below, is.
        if (!configFile.exists()) {
            // No config yet: no endpoint is set and every held value still has to be written.
            return GitAiConfig(apiBaseUrl = null, hasApiKey = false, divergent = HELD_CONFIG)
        }
        val config = try {
            mapper.readTree(configFile)
        } catch (e: Exception) {
            log.debug("git-ai config.json is not readable")
            return null
        }
        // A non-object root is treated like an unreadable file.
        if (!config.isObject) return null

        // Release builds ship without the keyring feature, so the flag is inert, but the log is
        // the only place it shows up.
        if (config.path("feature_flags").path("auth_keyring").asBoolean(false) && !keyringLogged) {
            keyringLogged = true
            log.warn("git-ai has feature_flags.auth_keyring enabled; release builds ship without keyring support, so the file backend is still used")
        }

        val apiKey = config.path("api_key")
        // A non-text api_base_url reads as null, which never matches the target, so the endpoint
        // gets rewritten.
        val apiBaseUrl = config.path("api_base_url").takeIf { it.isTextual }?.asText()
        return GitAiConfig(
            apiBaseUrl = apiBaseUrl,
            hasApiKey = !apiKey.isMissingNode && !apiKey.isNull,
            divergent = HELD_CONFIG.filter { (key, value) -> heldValue(config, key) != value }
        )
    }

    /** Replaces the credentials file without the reader ever seeing a partial write. */
    private fun write(record: String): String? {
        val target = paths.credentials.toPath()
        var temp: Path? = null
        return try {
            Files.createDirectories(target.parent)
            // The temp file is created in the target's own directory: an atomic rename only
            // exists within one filesystem.
            temp = Files.createTempFile(target.parent, "credentials", ".tmp")
            Files.write(temp, record.toByteArray())
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // Falls back to a plain replace when the filesystem cannot rename atomically.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
            null
        } catch (e: IOException) {
            log.warn("git-ai credentials write failed", e)
            // The failure reason is the exception's simple class name, e.g.
            // "AccessDeniedException".
            e.javaClass.simpleName
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up after
            // a failure.
            temp?.let { runCatching { Files.deleteIfExists(it) } }
        }
    }

    /** A missing file is the desired state, so it is not a failure here. */
    private fun deleteCredentials(): String? {
        return try {
            // Deletion fails only on I/O errors, not on absence.
            Files.deleteIfExists(paths.credentials.toPath())
            null
        } catch (e: IOException) {
            log.warn("git-ai credentials could not be removed", e)
            e.javaClass.simpleName
        }
    }

    override fun dispose() {
        // Interrupts a running tick. A writer without a scheduler has nothing to stop.
        scheduler?.shutdownNow()
    }

    /*
     * Config values held on every tick: no self-updates or version checks, no OSS telemetry,
     * prompts stored locally, and no daemon log or transcript uploads.
     */
    companion object {
        private const val TICK_INTERVAL_SECONDS = 60L
        private const val WRITE_CONFIG_FAILED = "config_set_failed"

        /**
         * Dotted keys name nested objects, read through heldValue.
         */
        private val HELD_CONFIG = listOf(
            "disable_auto_updates" to "true",
            "disable_version_checks" to "true",
            "telemetry_oss" to "off",
            "prompt_storage" to "local",
            "feature_flags.daemon_log_upload" to "false",
            "feature_flags.transcript_streaming" to "false",
            "feature_flags.transcript_sweep" to "false",
        )

        private val log = Logger.getInstance(GitAiCredentialsWriter::class.java)
        private val mapper: ObjectMapper = ObjectMapperUtils.getInstance()

        fun getInstance(): GitAiCredentialsWriter =
            ApplicationManager.getApplication().getService(GitAiCredentialsWriter::class.java)
    }
}
