/*
 * Pairs a replaceable configuration with its optional client.
 */
package com.syderix.sberai.mcp.settings

import com.syderix.sberai.mcp.client.McpClient
import com.syderix.sberai.mcp.client.McpConfiguration

internal class McpConfigurationItem(
    var configuration: McpConfiguration,
    client: McpClient<out McpConfiguration>?
) {

    /**
     * The cast changes only the static type, so callers can pass any McpConfiguration to the
     * client.
     */
    @Suppress("UNCHECKED_CAST")
    val client = client as McpClient<McpConfiguration>?
}
