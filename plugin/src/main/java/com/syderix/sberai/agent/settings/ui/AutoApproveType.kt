package com.syderix.sberai.agent.settings.ui

/** Kind of rule chosen in the add/edit auto-approve dialog. */
enum class AutoApproveType { READ, COMMAND, MCP }
