package com.syderix.sberai.context

import com.intellij.openapi.project.Project

/**
 * Request for context providers
 */
interface ProjectContextRequest : ContextRequest {
    /**
     * Project this request belongs to, available to every context provider.
     */
    val project: Project
}
