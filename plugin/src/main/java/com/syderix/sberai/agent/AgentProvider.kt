/*
 * Picks which registered agent provider builds an Agent for a given agent configuration. Providers
 * are registered under the extension point. The companion get takes the first one whose supports
 * returns true, logs that provider's class at debug level, and passes all of its own arguments on
 * to it.
 */
package com.syderix.sberai.agent

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.syderix.sberai.client.config.model.Configuration

interface AgentProvider {
    fun supports(config: Configuration.AgentConfig): Boolean
    fun get(
        config: Configuration.AgentConfig,
        project: Project,
        stateProvider: () -> StoreState,
        listener: AgentListener
    ): Agent

    companion object {
        val EP = ExtensionPointName<AgentProvider>("com.syderix.sberai.agentProvider")
        fun get(
            config: Configuration.AgentConfig,
            project: Project,
            stateProvider: () -> StoreState,
            listener: AgentListener
        ): Agent {
            // If no registered provider supports the config, error throws an IllegalStateException
            // with an empty message and no agent is built.
            val loopProvider = EP.findFirstSafe { it.supports(config) }
                ?: error("")
            val logger = Logger.getInstance(Companion::class.java)
            logger.debug("Using ${loopProvider::class.java.simpleName} for loop creation")
            return loopProvider.get(config, project, stateProvider, listener)
        }
    }
}
