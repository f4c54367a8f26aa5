// Stand-in for the IntelliJ Platform: per-project VCS settings (the commit message history).
package com.intellij.openapi.vcs

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class VcsConfiguration {
    private val messages = ArrayList<String>()

    /** Oldest first, as in IntelliJ. */
    val recentMessages: List<String> get() = synchronized(messages) { ArrayList(messages) }

    fun saveCommitMessage(comment: String?) {
        if (comment.isNullOrBlank()) return
        synchronized(messages) {
            messages.remove(comment)
            messages.add(comment)
            while (messages.size > 20) messages.removeAt(0)
        }
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): VcsConfiguration = project.service()
    }
}
