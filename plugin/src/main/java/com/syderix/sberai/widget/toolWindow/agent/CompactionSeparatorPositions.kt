package com.syderix.sberai.widget.toolWindow.agent

import com.syderix.sberai.agent.CompactionPoint
import com.syderix.sberai.agent.Message

/**
 * Для каждой [CompactionPoint.messageIndex] возвращает индекс группы чата, на которой ставится divider.
 *
 * Работаем в пространстве видимых сообщений (без [Message.ToolMessage]). Если граница выходит
 * за пределы [messages], divider для неё не ставится. [groupIndexByVisibleMessage] отображает
 * видимый индекс сообщения в group index.
 */
internal fun computeSeparatorGroupIndices(
    messages: List<Message>,
    compactions: List<CompactionPoint>,
    groupIndexByVisibleMessage: List<Int>,
): Set<Int> {
    if (compactions.isEmpty()) return emptySet()
    // Map fullMsgIdx -> visibleIdx (только для видимых сообщений).
    val visibleIdxByFullIdx: MutableMap<Int, Int> = mutableMapOf()
    // Starts at -1 so the first visible message gets 0. Example: [User, Tool, Assistant] maps 0→0
    // and 2→1.
    var visibleIdx = -1
    for (i in messages.indices) {
        if (messages[i] is Message.ToolMessage) continue
        visibleIdx++
        visibleIdxByFullIdx[i] = visibleIdx
    }

    val result = mutableSetOf<Int>()
    for (cp in compactions.sortedBy { it.messageIndex }) {
        if (cp.messageIndex !in messages.indices) continue
        // Границу на tool-сообщении сносим на ближайшее предыдущее видимое сообщение.
        val vis = visibleIdxByFullIdx[cp.messageIndex]
            ?: (cp.messageIndex - 1 downTo 0).firstNotNullOfOrNull(visibleIdxByFullIdx::get)
        // Adds nothing if no visible message lies at or before the boundary, or if the group is
        // missing or negative. A repeated group collapses in the set.
        val grp = vis?.let(groupIndexByVisibleMessage::getOrNull)?.takeIf { it >= 0 } ?: continue
        result += grp
    }
    return result
}
