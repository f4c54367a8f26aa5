/*
 * Bundles a chat query for one project with its item limit, similarity threshold and preprocessing
 * flag.
 */
package com.syderix.sberai.context

import com.intellij.openapi.project.Project

data class ChatContextRequest(
    override val project: Project,
    val userInput: String,
    override val itemsLimit: Int,
    override val similarityThreshold: Double,
    val preprocessUserInput: Boolean = true
) : ProjectContextRequest
