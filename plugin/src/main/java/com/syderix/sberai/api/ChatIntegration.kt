/*
 * Deprecated contract for chat access: apiCall returns the reply as a nullable ApiEntity, while
 * the project-bound calls send text, code or an editor selection to the chat, and clearChat resets
 * it.
 */
package com.syderix.sberai.api

import com.intellij.openapi.project.Project

/**
 * Entrypoint of the Chat integration
 */
@Deprecated(message = "to be removed")
interface ChatIntegration {

    val clientId: String?

    /**
     * Get response from chat
     */
    fun apiCall(
        message: String,
        chatCommand: String,
        programmingLanguage: String,
        naturalLanguage: String,
        agentName: String
    ): ApiEntity?

    fun chatCallWithText(
        project: Project,
        text: String?,
        code: String?,
        chatCommand: String?,
        programmingLanguage: String,
        agentName: String
    )

    /**
     * E.g. selection in editor/explorer
     */
    fun chatCall(
        project: Project,
        code: String,
        chatCommand: String,
        programmingLanguage: String,
        agentName: String
    )

    fun clearChat(project: Project)
}
