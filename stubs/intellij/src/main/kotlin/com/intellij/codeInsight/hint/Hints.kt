// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.hint

fun interface QuestionAction {
    fun execute(): Boolean
}

object HintManagerImpl {
    /** Marks an editor action that does not hide the shown hints. */
    interface ActionToIgnore
}
