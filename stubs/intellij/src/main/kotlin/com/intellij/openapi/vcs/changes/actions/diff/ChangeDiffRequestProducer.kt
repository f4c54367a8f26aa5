// Stand-in for the IntelliJ Platform: builds diff requests for VCS changes.
package com.intellij.openapi.vcs.changes.actions.diff

import com.intellij.openapi.util.Key
import com.intellij.openapi.vcs.changes.Change

class ChangeDiffRequestProducer private constructor() {
    companion object {
        @JvmField val CHANGE_KEY: Key<Change> = Key.create("DiffRequestPresentable.Change")
    }
}
