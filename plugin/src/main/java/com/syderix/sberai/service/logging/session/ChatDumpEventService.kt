/*
 * An application-level service that passes each ChatDumpEvent straight to LoggingService as soon
 * as it is given, with no counting or batching.
 */
package com.syderix.sberai.service.logging.session

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.chat.ChatDumpEvent

@Service
class ChatDumpEventService {
    /**
     * Fetched once when the service is created and then reused for every event.
     */
    private val loggingService = LoggingService.getInstance()

    fun logChatDumpEvent(event: ChatDumpEvent) {
        loggingService.log(event)
    }

    companion object {
        fun getInstance(): ChatDumpEventService = ApplicationManager.getApplication()
            .getService(ChatDumpEventService::class.java)
    }
}
