/*
 * Tracks the ordered list of files, web pages and markers that a chat sends as context, and tells
 * listeners whenever that list changes. The constructor hooks into the project's editor-selection
 * events and the active editor's text selection, so a Current entry follows the open file and its
 * selected lines while includeCurrentFile is on. User actions add or remove Attachment, Mention
 * and web-page entries through one gate that checks count, duplicates and image validity. Every
 * change ends in notifyContextChanged, which hides the Codebase entry outside ASK mode.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.EventDispatcher
import com.syderix.sberai.context.ContextProvider
import com.syderix.sberai.web.WebAttachmentService
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.Attachment
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.CachedWebPage
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.Codebase
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.Current
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.DeferredResource
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.Mention
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile.WithVirtualFile
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.util.ChatImages
import com.syderix.sberai.widget.toolWindow.chat.util.ImageAttachmentValidator
import java.net.URI

/**
 * Manages files included in the current chat context.
 */
class ChatContextFileManager(
    private val project: Project,
    private val fileMentionManager: ChatFileMentionManager,
    val modeSupplier: () -> ChatMode,
    initialIncludeCurrentFile: Boolean = false
) : Disposable {
    /**
     * A list of [ContextFile]s
     */
    val contextFiles: List<ContextFile>
        get() = mutableContextFiles

    /**
     * Current and Codebase are inserted at index 0, while other entries are appended, so the list
     * order is what listeners display.
     */
    private val mutableContextFiles = mutableListOf<ContextFile>()

    /**
     * Listeners receive the list on every change, and ContextFilesListener's onContextFilesChanged
     * is called synchronously through the multicaster.
     */
    private val chatContextEventDispatcher = EventDispatcher.create(ContextFilesListener::class.java)
    private val rejectedEventDispatcher = EventDispatcher.create(AttachmentRejectedListener::class.java)

    /**
     * Setting this to false only stops future updates; an existing Current entry is removed by
     * removeFile, not here.
     */
    var includeCurrentFile: Boolean = initialIncludeCurrentFile
        set(value) {
            field = value
            updateCurrentFile()
        }

    /**
     * Passing the new value makes enabling also start search preparation, while updateCodebase
     * returns early on false.
     */
    var withCodebase: Boolean = false
        set(value) {
            field = value
            updateCodebase(value)
        }

    /**
     * Kept so the selection listener can be detached from the previous editor before attaching to
     * the next one.
     */
    private var currentEditor: Editor? = null

    private val selectionListener = object : SelectionListener {
        override fun selectionChanged(e: SelectionEvent) {
            updateCurrentFile()
        }
    }

    init {
        fileMentionManager.setChatContextFileManager(this)

        // Connecting with this as parent ends the subscription when the manager is disposed.
        project.messageBus.connect(this)
            .subscribe(
                FileEditorManagerListener.FILE_EDITOR_MANAGER,
                object : FileEditorManagerListener {
                    override fun selectionChanged(event: FileEditorManagerEvent) {
                        onEditorChanged()
                    }
                })

        // Picks up an editor that is already selected at construction, since no selection event
        // fires for it.
        onEditorChanged()
    }

    private fun onEditorChanged() {
        // Without this, selection changes in the previously active editor would keep rewriting the
        // Current entry.
        currentEditor?.selectionModel?.removeSelectionListener(selectionListener)
        currentEditor = FileEditorManager.getInstance(project).selectedTextEditor?.also {
            it.selectionModel.addSelectionListener(selectionListener)
        }
        updateCurrentFile()
    }

    private fun updateCurrentFile() {
        if (!includeCurrentFile) {
            return
        }

        // With no text editor selected, the previous Current entry stays as it was.
        val editor = currentEditor ?: return
        val selection = editor.selectionModel.selectedText
        val startLine =
            selection?.let { editor.offsetToLogicalPosition(editor.selectionModel.selectionStart).line + 1 }
        val endLine = selection?.let { editor.offsetToLogicalPosition(editor.selectionModel.selectionEnd).line + 1 }
        val file = editor.document.let {
            FileDocumentManager.getInstance().getFile(it)
        } ?: return
        val context = Current(file, selection, startLine, endLine)

        // Always add the current file as the first item in context files
        val currentIndex = mutableContextFiles.indexOfFirst { it is Current }
        // Replacing in place keeps a single Current entry and its position.
        if (currentIndex >= 0) {
            mutableContextFiles[currentIndex] = context
        } else {
            mutableContextFiles.add(0, context)
        }

        notifyContextChanged()
    }

    private fun updateCodebase(prepareForSearch: Boolean) {
        if (!withCodebase) {
            return
        }

        // Removing first keeps exactly one Codebase marker when this runs again from clear or
        // clearKeeping.
        mutableContextFiles.removeIf { it is Codebase }
        // Always add to the top
        mutableContextFiles.add(0, Codebase)

        notifyContextChanged()

        if (prepareForSearch) {
            ContextProvider.prepareForSearchAsync(project)
        }
    }

    fun addListener(listener: ContextFilesListener) {
        chatContextEventDispatcher.addListener(listener)
    }

    /** Register a listener notified whenever an added image file fails validation. */
    fun addAttachmentRejectedListener(listener: AttachmentRejectedListener) {
        rejectedEventDispatcher.addListener(listener)
    }

    fun refresh() {
        notifyContextChanged()
    }

    /**
     * The Current and Codebase entries are rebuilt afterwards from their flags, so clearing
     * removes only user-added entries.
     */
    fun clear() {
        fileMentionManager.clear()
        mutableContextFiles.clear()
        updateCurrentFile()
        updateCodebase(false)
        notifyContextChanged()
    }

    fun clearKeeping(keep: (ContextFile) -> Boolean) {
        // Filtered before clearing, so the predicate sees the old contents; kept Current or
        // Codebase entries are then replaced rather than duplicated.
        val keep = mutableContextFiles.filter(keep)
        fileMentionManager.clear()
        mutableContextFiles.clear()
        mutableContextFiles.addAll(keep)
        updateCurrentFile()
        updateCodebase(false)
        notifyContextChanged()
    }

    fun addAttachment(file: VirtualFile): Boolean = addContextFile(Attachment(file))

    fun addFileMention(file: VirtualFile): Boolean = addContextFile(Mention(file))

    /**
     * The fetch is started and its task queued before addContextFile runs, so a refused add still
     * leaves the load running.
     */
    fun addWebPage(uri: URI): Boolean {
        val resource = DeferredResource(uri, service<WebAttachmentService>().fetch(uri))
        DeferredResourceTask(project, resource.future, "Loading from $uri").queue()
        return addContextFile(resource)
    }

    fun addCachedWebPage(uri: URI, cachedContent: String): Boolean = addContextFile(CachedWebPage(uri, cachedContent))

    fun setFileMentions(files: Set<VirtualFile>) {
        // Syncs mentions to exactly the given set: stale ones are dropped here, missing ones are
        // added below with a single notification at the end.
        mutableContextFiles.removeIf { it is Mention && it.file !in files }
        files.filterNot { mutableContextFiles.any { p -> p is Mention && p.file == it } }.forEach {
            // Additions refused by the count or duplicate checks are silently skipped.
            addContextFile(Mention(it), notifyContextChanged = false)
        }
        notifyContextChanged()
    }

    private fun addContextFile(file: ContextFile, notifyContextChanged: Boolean = true): Boolean {
        // The count includes Current and Codebase entries; with 10 entries any further add returns
        // false, while those two markers are inserted directly and are not limited here.
        if (mutableContextFiles.size >= MAX_FILES) return false
        // Duplicates are matched by uri, so a Mention and an Attachment of the same file cannot
        // coexist.
        if (mutableContextFiles.any { it.uri == file.uri }) return false
        // Only image rejections reach the rejected listeners; count and duplicate refusals just
        // return false.
        rejectionFor(file)?.let {
            rejectedEventDispatcher.multicaster.onAttachmentRejected(file, it)
            return false
        }
        mutableContextFiles.add(file)
        if (notifyContextChanged) {
            notifyContextChanged()
        }
        return true
    }

    private fun rejectionFor(file: ContextFile): ImageAttachmentValidator.Rejection? =
        if (file is WithVirtualFile && ChatImages.isImageContext(file)) {
            // The number of images already in context is passed so validation can depend on it.
            ImageAttachmentValidator.validate(file.file, attachedImageCount())
        } else null

    private fun attachedImageCount(): Int = mutableContextFiles.count { ChatImages.isImageContext(it) }

    fun removeFileMention(file: VirtualFile) {
        mutableContextFiles.removeAll { it is Mention && it.file == file }
        notifyContextChanged()
    }

    /**
     * Clearing the matching flag stops the removed Current or Codebase entry from being re-added
     * by later updates or clears.
     */
    fun removeFile(file: ContextFile) {
        mutableContextFiles.remove(file)

        if (file is Mention) {
            // Keeps the mention manager in step with the list.
            fileMentionManager.removeFileMention(file.file)
        }
        if (file is Current) {
            includeCurrentFile = false
        }
        if (file is Codebase) {
            withCodebase = false
        }

        notifyContextChanged()
    }

    fun onModeSelected() {
        notifyContextChanged()
    }

    /**
     * Notify that the context has changed.
     */
    private fun notifyContextChanged() {
        // In ASK mode listeners get the live list itself; in other modes they get a filtered copy
        // without Codebase, so the stored list is unchanged.
        val files = modeSupplier().let { currentMode ->
            if (currentMode == ChatMode.ASK) {
                mutableContextFiles
            } else {
                mutableContextFiles.filter { it !is Codebase }
            }
        }

        chatContextEventDispatcher.multicaster.onContextFilesChanged(files)
    }

    override fun dispose() {
        // The message bus connection closes with this disposable, but the editor listener must be
        // detached by hand.
        currentEditor?.selectionModel?.removeSelectionListener(selectionListener)
    }

    companion object {
        const val MAX_FILES = 10
        const val MAX_CONTENT_LENGTH = 131072
    }
}
