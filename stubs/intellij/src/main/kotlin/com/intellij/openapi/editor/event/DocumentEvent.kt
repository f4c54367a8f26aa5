// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventObject

open class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) : EventObject(document) {
    val oldLength: Int get() = oldFragment.length
    val newLength: Int get() = newFragment.length
}
