/*
 * Turns a map of accumulated chat-usage counters into one ChatCallEvent metric. The current chat
 * model comes from the ChatSettingsService application service, and a fixed metric version and the
 * plugin version are stamped onto the event. Every counter is sent as a decimal string, so the
 * event needs no numeric fields.
 */
package com.syderix.sberai.service.logging.session

import com.intellij.openapi.components.service
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.logging.model.event.saluteye.ChatCallEvent
import com.syderix.sberai.util.openapi.PluginUtils

class ChatCallEventMapper {
    /**
     * Keys may be missing from the map: each lookup falls back to "0". For example,
     * {LIKE_QUANTITY=3} yields likeQuantity "3" and every other count "0".
     */
    fun toChatCallEventMetric(events: Map<ChatCallEventService.ChatCallEventEnum, Int>): ChatCallEvent {
        // Looked up on each call, so the event reports the model selected at flush time, not when
        // the counts were made.
        val chatModel = service<ChatSettingsService>().getChatModel()
        // CODE_SNIPPET is mapped the same way as the other counters, as a stringified count.
        return ChatCallEvent(
            model = chatModel,
            requestQuantity = events[ChatCallEventService.ChatCallEventEnum.REQUEST_QUANTITY]?.toString() ?: "0",
            responseQuantity = events[ChatCallEventService.ChatCallEventEnum.RESPONSE_QUANTITY]?.toString() ?: "0",
            analyzedResponseQuantity = events[ChatCallEventService.ChatCallEventEnum.ANALYZED_RESPONSE_QUANTITY]?.toString()
                ?: "0",
            likeQuantity = events[ChatCallEventService.ChatCallEventEnum.LIKE_QUANTITY]?.toString() ?: "0",
            dislikeQuantity = events[ChatCallEventService.ChatCallEventEnum.DISLIKE_QUANTITY]?.toString() ?: "0",
            copyQuantity = events[ChatCallEventService.ChatCallEventEnum.COPY_QUANTITY]?.toString() ?: "0",
            copyChars = events[ChatCallEventService.ChatCallEventEnum.COPY_CHARS]?.toString() ?: "0",
            copyLinesQuantity = events[ChatCallEventService.ChatCallEventEnum.COPY_LINES]?.toString() ?: "0",
            insertQuantity = events[ChatCallEventService.ChatCallEventEnum.INSERT_QUANTITY]?.toString() ?: "0",
            newFileQuantity = events[ChatCallEventService.ChatCallEventEnum.NEW_FILE_QUANTITY]?.toString() ?: "0",
            commandQuantity = events[ChatCallEventService.ChatCallEventEnum.COMMAND_QUANTITY]?.toString() ?: "0",
            codeSnippet = events[ChatCallEventService.ChatCallEventEnum.CODE_SNIPPET]?.toString() ?: "0",
            metricVersion = METRIC_VERSION,
            pluginVersion = PluginUtils.tellaVanPluginVersion
        )
    }

    companion object {
        /**
         * Sent unchanged in every event built by this mapper.
         */
        const val METRIC_VERSION = "103"
    }
}
