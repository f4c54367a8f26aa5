// Stand-in for the IntelliJ Platform: creates and tracks the editors.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

open class EditorFactory {
    private val editors = CopyOnWriteArrayList<Editor>()
    private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()
    private val focus = CopyOnWriteArrayList<FocusChangeListener>()

    internal fun focusListeners(): List<FocusChangeListener> = focus

    val eventMulticaster: EditorEventMulticaster = object : EditorEventMulticasterEx {
        override fun addFocusChangeListener(listener: FocusChangeListener, parentDisposable: Disposable) {
            focus.add(listener)
            Disposer.register(parentDisposable) { focus.remove(listener) }
        }
        // Document and caret listeners are dropped here, so they never get events, unlike
        // IntelliJ's multicaster, which forwards events from every document and editor.
        override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {}
        override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {}
    }

    val allEditors: Array<Editor> get() = editors.toTypedArray()

    private fun factoryListeners(): List<EditorFactoryListener> =
        listeners + com.intellij.standin.Extensions.of<EditorFactoryListener>("com.intellij.editorFactoryListener")

    fun createDocument(text: CharSequence): Document = DocumentImpl(text)

    @JvmOverloads
    fun createEditor(document: Document, project: Project? = null): Editor = create(document, project, false, EditorKind.UNTYPED)
    fun createEditor(document: Document, project: Project?, kind: EditorKind): Editor = create(document, project, false, kind)
    /**
     * The file type is ignored here, so it picks no highlighter for the editor.
     */
    fun createEditor(document: Document, project: Project?, fileType: FileType, isViewer: Boolean): Editor = create(document, project, isViewer, EditorKind.UNTYPED)
    fun createEditor(document: Document, project: Project?, file: VirtualFile, isViewer: Boolean): Editor =
        create(document, project, isViewer, EditorKind.UNTYPED).also { it.setFile(file) }
    fun createEditor(document: Document, project: Project?, file: VirtualFile, isViewer: Boolean, kind: EditorKind): Editor =
        create(document, project, isViewer, kind).also { it.setFile(file) }
    @JvmOverloads
    fun createViewer(document: Document, project: Project? = null): Editor = create(document, project, true, EditorKind.UNTYPED)

    private fun create(document: Document, project: Project?, viewer: Boolean, kind: EditorKind): EditorImpl {
        val editor = EditorImpl(document, project, viewer, kind)
        editors.add(editor)
        factoryListeners().forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
        return editor
    }

    fun releaseEditor(editor: Editor) {
        if (!editors.remove(editor)) return
        factoryListeners().forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
        (editor as? EditorImpl)?.release()
    }

    fun getEditors(document: Document): Array<Editor> = editors.filter { it.document == document }.toTypedArray()
    fun getEditors(document: Document, project: Project?): Array<Editor> =
        editors.filter { it.document == document && (project == null || it.project == project) }.toTypedArray()

    fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    companion object {
        private val instance = EditorFactory()
        @JvmStatic fun getInstance(): EditorFactory = instance
    }
}
