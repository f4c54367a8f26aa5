// Stand-in for the IntelliJ Platform.
package com.intellij.idea

object IdeaLogger {
    @JvmField @Volatile var ourLastActionId: String? = null
}
