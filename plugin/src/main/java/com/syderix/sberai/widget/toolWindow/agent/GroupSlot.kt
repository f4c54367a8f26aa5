/*
 * Sealed slot holding either a standalone message or a subagent identified by its id.
 */
package com.syderix.sberai.widget.toolWindow.agent

import com.syderix.sberai.agent.Message

internal sealed class GroupSlot {
    data class Standalone(
        val message: Message,
    ) : GroupSlot()

    data class Subagent(
        val id: String,
    ) : GroupSlot()
}
