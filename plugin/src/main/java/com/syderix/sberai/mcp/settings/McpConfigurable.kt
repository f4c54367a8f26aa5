/*
 * Exposes the server list as a settings page. Its McpServersPanel is created on first request and
 * dropped when the UI is disposed.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableWithId
import com.syderix.sberai.widget.TellaVanBundle
import javax.swing.JComponent

private const val CONFIGURABLE_ID = "giga.code.mcp"

class McpConfigurable : Configurable, Configurable.NoScroll, ConfigurableWithId {

    private var panel: McpServersPanel? = null

    override fun getDisplayName(): String {
        return TellaVanBundle.message("giga.code.mcp.configurable")
    }

    override fun getId(): String {
        return CONFIGURABLE_ID
    }

    override fun createComponent(): JComponent {
        // Repeated calls reuse the existing panel.
        if (panel == null) panel = McpServersPanel()
        return panel!!.component
    }

    override fun isModified(): Boolean {
        // Reports no change while no panel exists. apply and reset likewise do nothing then.
        return panel?.isModified() == true
    }

    override fun apply() {
        panel?.apply()
    }

    override fun reset() {
        panel?.reset()
    }

    override fun disposeUIResources() {
        // Clearing the field makes the next createComponent build a fresh panel.
        panel?.dispose()
        panel = null
    }
}
