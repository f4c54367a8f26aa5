// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.actions

import com.intellij.openapi.util.Key

object IncrementalFindAction {
    @JvmField val SEARCH_DISABLED: Key<Boolean> = Key.create("EDITOR_SEARCH_DISABLED")
}
