/*
 * Offers the server settings page only while Feature.MCP.isEnabled is true.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.syderix.sberai.service.settings.model.Feature

class McpConfigurableProvider : ConfigurableProvider() {

    override fun createConfigurable(): Configurable? {
        return McpConfigurable()
    }

    override fun canCreateConfigurable(): Boolean {
        return Feature.MCP.isEnabled
    }
}
