// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable

interface EditorEventMulticaster {
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
    fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
}
