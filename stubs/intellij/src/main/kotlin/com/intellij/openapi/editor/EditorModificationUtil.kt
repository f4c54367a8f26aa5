// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor

object EditorModificationUtil {
    @JvmStatic
    fun checkModificationAllowed(editor: Editor): Boolean = !editor.isViewer && editor.document.isWritable
}
