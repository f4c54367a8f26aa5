// Stand-in for the IntelliJ Platform: no in-place rename is ever active.
package com.intellij.refactoring.rename.inplace

import com.intellij.openapi.editor.Editor

abstract class InplaceRefactoring {
    companion object {
        @JvmStatic fun getActiveInplaceRenamer(editor: Editor?): InplaceRefactoring? = null
    }
}
