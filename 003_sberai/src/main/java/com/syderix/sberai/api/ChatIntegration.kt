/*
 * Contract for driving a project's chat: sending text or code with a command, clearing the chat,
 * making a direct request that returns an ApiEntity, and reading the client id.
 */
package com.syderix.sberai.api

import com.intellij.openapi.project.Project

interface ChatIntegration {

    fun apiCall(message: String, chatCommand: String, programmingLanguage: String, naturalLanguage: String, agentName: String): ApiEntity?

    fun chatCallWithText(project: Project, text: String?, code: String?, chatCommand: String?, programmingLanguage: String, agentName: String)

    fun chatCall(project: Project, code: String, chatCommand: String, programmingLanguage: String, agentName: String)

    fun clearChat(project: Project)

    fun getClientId(): String?
}
