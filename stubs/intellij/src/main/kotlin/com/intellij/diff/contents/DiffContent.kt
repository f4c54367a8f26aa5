// Stand-in for the IntelliJ Platform: one side of a diff.
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffContent : UserDataHolderBase() {
    open val contentType: FileType? get() = null
}

open class EmptyContent : DiffContent()

open class DocumentContent(val document: Document, override val contentType: FileType?) : DiffContent()
