/*
 * Per-project entry point for ignore checks; getInstance returns the project's IgnoreServiceImpl
 * service.
 */
package com.syderix.sberai.agent.services

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface IgnoreService {
    fun isIgnored(absolutePath: String): Boolean
    val matcher: GitIgnoreMatcher

    companion object {
        fun getInstance(project: Project): IgnoreService = project.service<IgnoreServiceImpl>()
    }
}
