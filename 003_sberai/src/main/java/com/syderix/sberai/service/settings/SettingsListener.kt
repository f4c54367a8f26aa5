/*
 * Declares a message-bus topic for SettingsListener subscribers, notified through update(), which
 * carries no details.
 */
package com.syderix.sberai.service.settings

import com.intellij.util.messages.Topic

interface SettingsListener {
    fun update()

    companion object {
        val TOPIC: Topic<SettingsListener> =
            Topic.create("Giga Code Settings Topic", SettingsListener::class.java)
    }
}
