package com.syderix.sberai.web

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.CachedWebPage
import java.net.URI
import java.util.concurrent.CompletableFuture

/**
 * Loads web pages attached to a chat message, off the calling thread. A page that fails to load
 * or comes back empty gives null.
 */
@Service
class WebAttachmentService {
    fun fetch(uri: URI): CompletableFuture<CachedWebPage?> = CompletableFuture.supplyAsync({
        runCatching { TellaVanClientService.client.webFetch().fetch(uri) }
            .onFailure { LOG.warn("Failed to load $uri", it) }
            .getOrNull()
            ?.takeIf { it.statusCode in 200..299 && it.content.isNotBlank() }
            ?.let { CachedWebPage(uri, it.content) }
    }, AppExecutorUtil.getAppExecutorService())

    private companion object {
        val LOG = Logger.getInstance(WebAttachmentService::class.java)
    }
}
