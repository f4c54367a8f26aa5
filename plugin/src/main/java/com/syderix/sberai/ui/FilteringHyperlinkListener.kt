/*
 * Delegates hyperlink events to the platform browser listener. The one exception is a mouse
 * activation that lands in the source component's left or top inset.
 */
package com.syderix.sberai.ui

import com.intellij.ui.BrowserHyperlinkListener
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

/**
 * Ignores hyperlinks if they are outside to the left or above the text
 */
internal class FilteringHyperlinkListener : HyperlinkListener {
    override fun hyperlinkUpdate(e: HyperlinkEvent) {
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            val inputEvent = e.inputEvent
            if (isToTheLeftOrAboveTheText(inputEvent)) {
                return
            }
        }
        // Entered and exited events, and activations that pass the check, all reach the browser
        // listener.
        BrowserHyperlinkListener.INSTANCE.hyperlinkUpdate(e)
    }

    /**
     * Mouse coordinates are relative to the source component. Keyboard activation, or a source
     * that is not a JComponent, gives false, so the link still opens.
     */
    private fun isToTheLeftOrAboveTheText(event: InputEvent): Boolean {
        if (event !is MouseEvent) {
            return false
        }
        val control = event.source as? JComponent
        val insets = control?.insets
        return insets != null && (event.x < insets.left || event.y < insets.top)
    }
}
