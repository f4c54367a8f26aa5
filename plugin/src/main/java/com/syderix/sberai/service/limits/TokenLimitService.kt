package com.syderix.sberai.service.limits

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.limits.model.UserLimit
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The user's token limits as last fetched from the backend. Fetches run on a pooled thread, one at
 * a time, and each result is announced on [TokenLimitListener.TOPIC].
 */
@Service
class TokenLimitService {

    /** One usable limit: [used] of [max] tokens, reset at [resetAt]; [model] null = all models. */
    data class Usage(val used: Long, val max: Long, val usedPercent: Int, val resetAt: Instant?, val model: String?) {
        val exhausted: Boolean get() = used >= max
    }

    data class Snapshot(val limits: List<Usage>, val fetchedAt: Instant)

    @Volatile
    private var snapshot: Snapshot? = null
    private val fetching = AtomicBoolean(false)

    /**
     * The most used limit that applies to [modelId]: limits for that model win over the general
     * ones; a null id looks at the general limits only.
     */
    fun usageFor(modelId: String?): Usage? {
        val limits = snapshot?.limits ?: return null
        val applying = limits.filter { modelId != null && it.model == modelId }.ifEmpty { limits.filter { it.model == null } }
        return applying.maxByOrNull { it.usedPercent }
    }

    /** Fetches again when the last fetch is older than a minute. */
    fun syncIfDue() {
        val last = snapshot?.fetchedAt
        if (last == null || Duration.between(last, Instant.now()) > SYNC_INTERVAL) forceRefresh()
    }

    fun forceRefresh() {
        if (!fetching.compareAndSet(false, true)) return
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val result = runCatching { TellaVanClientService.client.limits().fetchLimits() }
                    .onFailure { LOG.warn("Failed to fetch token limits", it) }
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    val next = Snapshot(response?.usableLimits().orEmpty().map { it.toUsage() }, Instant.now())
                    snapshot = next
                    ApplicationManager.getApplication().messageBus.syncPublisher(TokenLimitListener.TOPIC).onLimitUpdated(next)
                }
            } finally {
                fetching.set(false)
            }
        }
    }

    private fun UserLimit.toUsage() = Usage(current ?: 0, max ?: 0, usedPercent() ?: 0, resetTimeUtc, model)

    companion object {
        private val LOG = logger<TokenLimitService>()
        private val SYNC_INTERVAL = Duration.ofMinutes(1)

        @JvmStatic
        fun getInstance(): TokenLimitService = ApplicationManager.getApplication().getService(TokenLimitService::class.java)

        /** Whole hours from [now] until [resetAt]; 0 when unknown or past. */
        fun hoursUntil(resetAt: Instant?, now: Instant): Long =
            resetAt?.let { Duration.between(now, it).toHours().coerceAtLeast(0) } ?: 0

        /** Whole days from [now] until [resetAt]; 0 when unknown or past. */
        fun daysUntil(resetAt: Instant?, now: Instant): Long =
            resetAt?.let { Duration.between(now, it).toDays().coerceAtLeast(0) } ?: 0
    }
}
