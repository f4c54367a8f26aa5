// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.vcs.history

interface VcsRevisionNumber {
    fun asString(): String
}
