package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * A piece of context attached to a chat message: a file, a selection, a web page or the codebase.
 */
sealed class ContextFile {
    abstract val shortName: String

    /** Identifies the entry: one context entry per file or page. */
    abstract val uri: URI

    /** A context entry backed by a file in the project. */
    sealed interface WithVirtualFile {
        val file: VirtualFile
        val content: String
    }

    protected fun VirtualFile.toUri(): URI =
        fileSystem.getNioPath(this)?.toUri() ?: URI(fileSystem.protocol, path, null)

    /** The file open in the editor; with a selection, only the selected lines. */
    data class Current(
        override val file: VirtualFile,
        val selectedText: String?,
        val startLine: Int?,
        val endLine: Int?,
    ) : ContextFile(), WithVirtualFile {
        override val shortName: String get() = file.name
        override val uri: URI get() = file.toUri()
        override val content: String get() = selectedText ?: String(file.contentsToByteArray(), file.charset)
    }

    /** A file attached by the user (picker, drag and drop, paste). */
    data class Attachment(override val file: VirtualFile) : ContextFile(), WithVirtualFile {
        override val shortName: String get() = file.name
        override val uri: URI get() = file.toUri()
        override val content: String get() = String(file.contentsToByteArray(), file.charset)
    }

    /** A file mentioned in the input text. */
    data class Mention(override val file: VirtualFile) : ContextFile(), WithVirtualFile {
        override val shortName: String get() = file.name
        override val uri: URI get() = file.toUri()
        override val content: String get() = String(file.contentsToByteArray(), file.charset)
    }

    /** A web page whose text is already known. */
    data class CachedWebPage(override val uri: URI, val content: String) : ContextFile() {
        override val shortName: String get() = uri.host ?: uri.toString()
    }

    /** A web page still being loaded. */
    data class DeferredResource(override val uri: URI, val future: Future<CachedWebPage?>) : ContextFile() {
        override val shortName: String get() = uri.host ?: uri.toString()

        /** Waits at most [timeoutMillis] for the page; null when it failed or did not arrive in time. */
        fun getResult(timeoutMillis: Long): CachedWebPage? =
            runCatching { future.get(timeoutMillis, TimeUnit.MILLISECONDS) }.getOrNull()
    }

    /** The whole codebase as context. */
    data object Codebase : ContextFile() {
        override val shortName: String get() = "codebase"
        override val uri: URI = URI.create("tellavan:codebase")
    }
}
