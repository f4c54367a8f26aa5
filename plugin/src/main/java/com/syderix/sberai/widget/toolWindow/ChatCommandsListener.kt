/*
 * Declares a message-bus topic whose subscribers receive a parameterless update() call from
 * whoever publishes on TOPIC.
 */
package com.syderix.sberai.widget.toolWindow

import com.intellij.util.messages.Topic

interface ChatCommandsListener {
    companion object {
        val TOPIC: Topic<ChatCommandsListener> =
            Topic.create(
                "Giga Code Chat Commands Topic",
                ChatCommandsListener::class.java
            )
    }

    fun update()
}
