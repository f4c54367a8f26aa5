/*
 * Opens a new chat tab from the toolbar by calling addChat on the chat view, and skips events that
 * have no live project.
 */
package com.syderix.sberai.widget.toolWindow.chat.tabs

import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.widget.action.telemetry.telemetryDataProvider

/**
 * The disposed-project check runs before the chat tool window is looked up.
 */
class ChatNewTabAction : DumbAwareAction(
    telemetryDataProvider("chat_window.toolbar.new_tab"),
    actionPerformed = { event ->
        event.project?.takeIf { !it.isDisposed }?.let { project ->
            TellaVanToolWindows.withChat(project) { chatView ->
                chatView.chatTabs.addChat()
            }
        }
    })
