/*
 * stamps files with the time they last gained or lost focus and uses those stamps to rank the
 * other open tabs; it also finds editors, spots terminal editors by class name and hides the zoom
 * indicator on an editor.
 */
package com.syderix.sberai.util.openapi

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ReflectionUtil
import com.syderix.sberai.util.Language
import java.time.Instant

object EditorUtils {

    /**
     * user-data key stored on each VirtualFile, holding the time its focus last changed.
     */
    internal val FOCUS_CHANGED: Key<Instant> = Key.create("focus-changed")

    private const val MAX_OPEN_TABS = 5

    private fun getSelectedFile(project: Project): VirtualFile? {
        return FileEditorManager.getInstance(project)?.selectedFiles?.firstOrNull()
    }

    fun getSelectedFileLanguage(project: Project): Language? =
        getSelectedFile(project)?.let { Language.fromVirtualFile(it) }

    /**
     * for example, with eight open files the focused one is dropped, the rest are sorted newest
     * stamp first, and the top five are kept; files never stamped sort last because a null stamp
     * ranks lowest.
     */
    fun getOpenFiles(project: Project, focused: VirtualFile): List<VirtualFile> {
        val fem = FileEditorManager.getInstance(project)
        return fem.openFiles
            .filter { it.path != focused.path }
            .sortedByDescending { FOCUS_CHANGED.get(it) }
            .take(MAX_OPEN_TABS)
    }

    /**
     * gaining and losing focus write the same stamp, so the ranking follows the latest focus
     * change in either direction.
     */
    fun focusGained(file: VirtualFile) {
        file.touch()
    }

    fun focusLost(file: VirtualFile) {
        file.touch()
    }

    fun getAllEditors(): Array<Editor> {
        val editorFactory = EditorFactory.getInstance()
        return editorFactory.allEditors
    }

    /**
     * any editor whose implementation class name contains "Terminal" counts as a terminal.
     */
    fun isTerminal(editor: Editor): Boolean {
        val className = editor.javaClass.getName()
        return className.contains("Terminal")
    }

    fun getCurrentEditor(project: Project): Editor? {
        return FileEditorManager.getInstance(project).selectedTextEditor
    }

    fun Editor.suppressZoomIndicator() {
        // any failure, such as a missing class or field, is swallowed and leaves the editor
        // unchanged.
        runCatching {
            // look up the ZoomIndicatorManager key by reflection and suppress the zoom indicator
            val loader = this.javaClass.classLoader
            val clazz = loader.loadClass("com.intellij.openapi.fileEditor.impl.zoomIndicator.ZoomIndicatorManager")
            val keyField = ReflectionUtil.findField(clazz, Key::class.java, "SUPPRESS_ZOOM_INDICATOR")
            val key = keyField.get(clazz) as Key<Any>
            this.putUserData(key, true)
        }
    }

    private fun VirtualFile.touch() {
        FOCUS_CHANGED.set(this, Instant.now())
    }

}
