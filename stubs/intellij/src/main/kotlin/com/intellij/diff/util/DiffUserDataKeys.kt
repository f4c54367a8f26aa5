// Stand-in for the IntelliJ Platform: user-data keys that tune diff viewers.
package com.intellij.diff.util

import com.intellij.openapi.util.Key

object DiffUserDataKeys {
    @JvmField val FORCE_READ_ONLY: Key<Boolean> = Key.create("Diff.ForceReadOnly")
    @JvmField val DO_NOT_IGNORE_WHITESPACES: Key<Boolean> = Key.create("Diff.DoNotIgnoreWhitespaces")
}
