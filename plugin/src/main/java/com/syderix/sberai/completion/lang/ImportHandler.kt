/*
 * Contract for fixing a file's imports, given the editor and a text range.
 */
package com.syderix.sberai.completion.lang

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

interface ImportHandler {
    fun fixImports(file: PsiFile, editor: Editor, textRange: TextRange)
}
