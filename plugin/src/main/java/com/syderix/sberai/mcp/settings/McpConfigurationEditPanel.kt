/*
 * Defines the contract for configuration edit forms. panel holds the fields, init and tryInit load
 * them, and configuration reads them back.
 */
package com.syderix.sberai.mcp.settings

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.syderix.sberai.mcp.client.McpConfiguration

interface McpConfigurationEditPanel<T : McpConfiguration> {
    val panel: DialogPanel
    fun tryInit(configuration: McpConfiguration): Boolean
    fun init(configuration: T)
    val configuration: T

    /**
     * An empty list means the form reports no validation errors.
     */
    fun validateAll(): List<ValidationInfo> {
        return emptyList()
    }
}
