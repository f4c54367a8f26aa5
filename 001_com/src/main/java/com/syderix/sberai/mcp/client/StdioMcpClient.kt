package com.syderix.sberai.mcp.client

import com.intellij.openapi.diagnostic.logger

/**
 * Values of keys in SECRET_ENV_KEYS must never reach this log.
 */
private val LOG = logger<StdioMcpClient>()

/**
 * Credential-shaped environment keys; their values must never be written to the diagnostic log.
 */
private val SECRET_ENV_KEYS = setOf(
    "CONFLUENCE_TOKEN", "JIRA_TOKEN",
    "MCP_PASS", "MCP_USER", "CERT",
    "TOKEN", "PASSWORD", "PASS", "API_KEY", "SECRET",
)
