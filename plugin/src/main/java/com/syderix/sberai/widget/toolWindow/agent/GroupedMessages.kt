package com.syderix.sberai.widget.toolWindow.agent

/**
 * Entries of groupIndexByMessage are positions in groups.
 */
internal data class GroupedMessages(
    val groups: List<MessageGroup>,
    /** Index → index of owning [MessageGroup], or -1 for hidden [Message.ToolMessage]. */
    val groupIndexByMessage: List<Int>,
)
