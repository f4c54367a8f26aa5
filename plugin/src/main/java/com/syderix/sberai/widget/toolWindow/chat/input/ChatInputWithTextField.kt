package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.ui.components.JBTextArea
import java.util.UUID

/**
 * The text field of the chat input. The id of the message being written is known before it is
 * sent, so telemetry about attachments and mentions can name it.
 */
class ChatInputWithTextField : JBTextArea() {
    init {
        lineWrap = true
        wrapStyleWord = true
        rows = 3
    }

    companion object {
        @Volatile
        private var nextMessageId: UUID = UUID.randomUUID()

        /** The id the next sent message gets. */
        val getNextMessageId: UUID get() = nextMessageId

        /** Takes the id for the message being sent and starts a fresh one for the next. */
        fun takeNextMessageId(): UUID = nextMessageId.also { nextMessageId = UUID.randomUUID() }
    }
}
