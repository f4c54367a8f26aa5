package com.syderix.sberai.util

import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService

object CacheUtils {
    /** Drops the cached completion suggestions, so the next requests go to the server. */
    fun clearAllCaches() = CompletionCachingService.getInstance().clearCache()
}
