package com.syderix.sberai.agent.settings

/**
 * Sink for project or session auto-approve patterns; [RuleScope.sink] picks which one a rule goes to.
 */
interface AutoApproveSink {
    fun addAutoApprovedCommandPattern(pattern: String)
    fun addAutoApprovedPathPattern(pattern: String)
    fun addAutoApprovedMcpTool(server: String, tool: String)
    /**
     * Only command patterns can be read back through this interface.
     */
    fun getAutoApprovedCommandPatterns(): List<String>
}
