/*
 * Closes the chat view's current tab from the toolbar, and does nothing when the event has no
 * project or the project is disposed.
 */
package com.syderix.sberai.widget.toolWindow.chat.tabs

import com.syderix.sberai.TellaVanAction
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.widget.action.telemetry.telemetryDataProvider

/**
 * Passes the base action a telemetry provider keyed by the close-tab toolbar id, and also marks
 * the action as a TellaVanAction.
 */
class ChatCloseTabAction : DumbAwareAction(
    telemetryDataProvider("chat_window.toolbar.close_tab"),
    actionPerformed = { event ->
        event.project?.takeIf { !it.isDisposed }?.let { project ->
            TellaVanToolWindows.withChat(project) { chatView ->
                chatView.chatTabs.closeCurrentTab()
            }
        }
    }), TellaVanAction
