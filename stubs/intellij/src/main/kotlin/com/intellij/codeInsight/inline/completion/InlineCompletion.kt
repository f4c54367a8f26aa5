// Stand-in for the IntelliJ Platform: the inline completion API (providers, events, requests, handlers).
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList

data class InlineCompletionProviderID(val value: String)

class InlineCompletionRequest(
    val event: InlineCompletionEvent,
    val file: PsiFile,
    val editor: Editor,
    val document: Document,
    val startOffset: Int,
    val endOffset: Int,
    val lookupElement: LookupElement? = null,
) : UserDataHolderBase()

sealed interface InlineCompletionEvent {
    fun toRequest(): InlineCompletionRequest?

    class DirectCall(val editor: Editor, val caret: Caret, val context: Any? = null) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
    }
    class DocumentChange(val typing: Any?, val editor: Editor) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = requestAtCaret(this, editor)
    }
    class InsertNextLine(val editor: Editor) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = null
    }
    class InsertNextWord(val editor: Editor) : InlineCompletionEvent {
        override fun toRequest(): InlineCompletionRequest? = null
    }
}

/** A request at the caret of an editor whose document belongs to a project file. */
private fun requestAtCaret(event: InlineCompletionEvent, editor: Editor): InlineCompletionRequest? {
    val project = editor.project ?: return null
    val file = com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return null
    val offset = editor.caretModel.offset
    return InlineCompletionRequest(event, file, editor, editor.document, offset, offset)
}

interface InlineCompletionProviderPresentation {
    fun getTooltip(project: Project?): JComponent
}

class InlineCompletionInsertEnvironment(val editor: Editor, val file: PsiFile, val insertedRange: TextRange) : UserDataHolderBase()

interface InlineCompletionInsertHandler {
    fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>)
}

open class DefaultInlineCompletionInsertHandler : InlineCompletionInsertHandler {
    override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}
}

interface InlineCompletionProvider {
    val id: InlineCompletionProviderID
    val providerPresentation: InlineCompletionProviderPresentation? get() = null
    val insertHandler: InlineCompletionInsertHandler get() = DefaultInlineCompletionInsertHandler()
    val suggestionUpdateManager: InlineCompletionSuggestionUpdateManager get() = InlineCompletionSuggestionUpdateManager.Default()
    fun isEnabled(event: InlineCompletionEvent): Boolean
    suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion
}

abstract class DebouncedInlineCompletionProvider : InlineCompletionProvider {
    abstract suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration
    abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion

    override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
        delay(getDebounceDelay(request))
        return getSuggestionDebounced(request)
    }
}

sealed class InlineCompletionEventType {
    class Request(val lastInvocation: Long, val request: InlineCompletionRequest, val provider: Class<out InlineCompletionProvider>) : InlineCompletionEventType()
    class Hide(val finishType: InlineCompletionUsageTracker.ShownEvents.FinishType, val isCurrentlyDisplaying: Boolean) : InlineCompletionEventType()
    data object AfterInsert : InlineCompletionEventType()
}

interface InlineCompletionEventListener : EventListener {
    fun on(event: InlineCompletionEventType)
}

interface InlineCompletionEventAdapter : InlineCompletionEventListener {
    override fun on(event: InlineCompletionEventType) = when (event) {
        is InlineCompletionEventType.Request -> onRequest(event)
        is InlineCompletionEventType.Hide -> onHide(event)
        is InlineCompletionEventType.AfterInsert -> onAfterInsert(event)
    }
    fun onRequest(event: InlineCompletionEventType.Request) {}
    fun onHide(event: InlineCompletionEventType.Hide) {}
    fun onAfterInsert(event: InlineCompletionEventType.AfterInsert) {}
}

/** The inline completion handler of one editor: it tells its listeners of the completion events. */
class InlineCompletionHandler(val editor: Editor) {
    private val listeners = CopyOnWriteArrayList<InlineCompletionEventListener>()

    fun addEventListener(listener: InlineCompletionEventListener) { listeners.add(listener) }
    fun addEventListener(listener: InlineCompletionEventListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
    fun removeEventListener(listener: InlineCompletionEventListener) { listeners.remove(listener) }
    fun fire(event: InlineCompletionEventType) = listeners.forEach { it.on(event) }

    /**
     * Asks the first provider of `com.intellij.inline.completion.provider` enabled for [event] for its
     * suggestion and returns the text of each variant (the stand-in draws no ghost text).
     */
    fun invokeEvent(event: InlineCompletionEvent): List<String> {
        val request = event.toRequest() ?: return emptyList()
        val provider = com.intellij.standin.Extensions.of<InlineCompletionProvider>("com.intellij.inline.completion.provider")
            .firstOrNull { it.isEnabled(event) } ?: return emptyList()
        fire(InlineCompletionEventType.Request(System.currentTimeMillis(), request, provider.javaClass))
        // Blocks the calling thread until the provider returns its suggestion. The platform
        // instead computes suggestions in a coroutine, and invokeEvent returns at once.
        return kotlinx.coroutines.runBlocking {
            provider.getSuggestion(request).getVariants().map { v -> v.elements.toList().joinToString("") { it.text } }
        }
    }
}

/** The handler of an editor, installed (and announced on [InlineCompletionInstallListener.TOPIC]) on first use. */
object InlineCompletion {
    private val KEY = com.intellij.openapi.util.Key.create<InlineCompletionHandler>("inline.completion.handler")

    /**
     * Never returns null here, because a handler is created and announced on the first call. The
     * platform returns null for an editor with no installed handler.
     */
    @JvmStatic
    fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = synchronized(this) {
        editor.getUserData(KEY) ?: InlineCompletionHandler(editor).also {
            editor.putUserData(KEY, it)
            com.intellij.openapi.application.ApplicationManager.getApplication().messageBus
                .syncPublisher(InlineCompletionInstallListener.TOPIC).handlerInstalled(editor, it)
        }
    }
}

interface InlineCompletionInstallListener : EventListener {
    fun handlerInstalled(editor: Editor, handler: InlineCompletionHandler) {}
    fun handlerUninstalled(editor: Editor, handler: InlineCompletionHandler) {}

    companion object {
        @JvmField val TOPIC = com.intellij.util.messages.Topic("inline completion install", InlineCompletionInstallListener::class.java)
    }
}
