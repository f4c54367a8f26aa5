// Stand-in for the IntelliJ Platform: the files a project has open in editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.EventObject

class FileEditorManagerEvent(
    val manager: FileEditorManager,
    val oldFile: VirtualFile?,
    val oldEditor: FileEditor?,
    val newFile: VirtualFile?,
    val newEditor: FileEditor?,
) : EventObject(manager)

interface FileEditorManagerListener : java.util.EventListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
    fun selectionChanged(event: FileEditorManagerEvent) {}

    companion object {
        @JvmField val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic("file editor events", FileEditorManagerListener::class.java)
    }
}

/** Keeps the open files in order; the last opened or focused one is selected. */
open class FileEditorManager(val project: Project) {
    private val open = LinkedHashMap<VirtualFile, FileEditor>()
    private var selected: VirtualFile? = null

    val openFiles: Array<VirtualFile> get() = synchronized(open) { open.keys.toTypedArray() }
    val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selected).toTypedArray()
    val selectedEditor: FileEditor? get() = synchronized(open) { selected?.let(open::get) }
    val selectedTextEditor: Editor? get() = (selectedEditor as? TextEditor)?.editor
    val allEditors: Array<FileEditor> get() = synchronized(open) { open.values.toTypedArray() }

    fun isFileOpen(file: VirtualFile): Boolean = synchronized(open) { file in open }
    fun getSelectedEditor(file: VirtualFile): FileEditor? = synchronized(open) { open[file] }
    /**
     * Gives at most one editor per file; the platform can hold several, one from each accepting
     * provider.
     */
    fun getEditors(file: VirtualFile): Array<FileEditor> = listOfNotNull(getSelectedEditor(file)).toTypedArray()

    /**
     * focusEditor and searchForOpen are ignored here; on the platform, focusEditor moves keyboard
     * focus into the opened editor.
     */
    @JvmOverloads
    fun openFile(file: VirtualFile, focusEditor: Boolean, searchForOpen: Boolean = false): Array<FileEditor> {
        val oldFile = selected
        val oldEditor = selectedEditor
        var opened = false
        val editor = synchronized(open) {
            open.getOrPut(file) {
                opened = true
                // Only the first accepting provider is used and its policy is ignored; the
                // platform builds an editor for each accepting provider as their policies allow.
                val provider = FileEditorProviderManager.getInstance().getProviders(project, file).firstOrNull() ?: TextEditorProvider.getInstance()
                provider.createEditor(project, file)
            }
        }
        selected = file
        val bus = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        if (opened) bus.fileOpened(this, file)
        if (oldFile != file) bus.selectionChanged(FileEditorManagerEvent(this, oldFile, oldEditor, file, editor))
        return arrayOf(editor)
    }

    fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> =
        openFile(descriptor.file, focusEditor).toList().onEach { (it as? TextEditor)?.let(descriptor::navigateIn) }

    fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? =
        openEditor(descriptor, focusEditor).filterIsInstance<TextEditor>().firstOrNull()?.editor

    fun closeFile(file: VirtualFile) {
        val editor = synchronized(open) { open.remove(file) } ?: return
        val wasSelected = selected == file
        if (wasSelected) selected = openFiles.lastOrNull()
        Disposer.dispose(editor)
        val bus = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        bus.fileClosed(this, file)
        if (wasSelected) bus.selectionChanged(FileEditorManagerEvent(this, file, editor, selected, selectedEditor))
    }

    /**
     * Runs the runnable at once, where the platform waits until the editor has loaded.
     */
    fun runWhenLoaded(editor: Editor, runnable: Runnable) = runnable.run()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

/** A place in a file to open an editor at; line and column are 0-based. */
open class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int, val column: Int, val offset: Int) : com.intellij.pom.Navigatable {
    constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, line, column, -1)
    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, 0, offset)
    constructor(project: Project, file: VirtualFile) : this(project, file, -1, 0, -1)

    override fun navigate(requestFocus: Boolean) {
        FileEditorManager.getInstance(project).openEditor(this, requestFocus)
    }

    override fun canNavigate(): Boolean = file.isValid

    internal fun navigateIn(editor: TextEditor) {
        val e = editor.editor
        val target = when {
            offset >= 0 -> offset
            line >= 0 -> e.logicalPositionToOffset(LogicalPosition(line, column))
            else -> return
        }
        e.caretModel.moveToOffset(target)
        e.scrollingModel.scrollToCaret(ScrollType.CENTER)
    }
}
