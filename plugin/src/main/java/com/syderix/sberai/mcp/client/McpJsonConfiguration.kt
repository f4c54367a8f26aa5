/*
 * Marker for configurations that isBundled reports as not bundled.
 */
package com.syderix.sberai.mcp.client

public sealed interface McpJsonConfiguration : McpConfiguration
