// Stand-in for the IntelliJ Platform: a custom file type described by a keyword table.
package com.intellij.openapi.fileTypes.impl

import com.intellij.ide.highlighter.custom.SyntaxTable
import com.intellij.openapi.fileTypes.FileType

open class AbstractFileType(val syntaxTable: SyntaxTable) : FileType {
    /** A user file type is named when it is registered; one only built from a keyword table has an empty name. */
    override val name: String get() = ""
    override val defaultExtension: String get() = ""
}
