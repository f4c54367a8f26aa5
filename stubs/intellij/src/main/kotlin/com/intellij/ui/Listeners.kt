// Stand-in for the IntelliJ Platform: listener adapters of com.intellij.ui.
package com.intellij.ui

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(e: DocumentEvent)
    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

abstract class AncestorListenerAdapter : AncestorListener {
    override fun ancestorAdded(event: AncestorEvent) {}
    override fun ancestorRemoved(event: AncestorEvent) {}
    override fun ancestorMoved(event: AncestorEvent) {}
}

/** Opens activated links in the system browser (logged when there is none). */
open class BrowserHyperlinkListener : HyperlinkListener {
    override fun hyperlinkUpdate(e: HyperlinkEvent) {
        if (e.eventType != HyperlinkEvent.EventType.ACTIVATED) return
        val url = e.url?.toString() ?: e.description ?: return
        try {
            // Without desktop browse support the link is only logged, while IntelliJ opens it
            // through its own browser launcher.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(java.net.URI(url))
            else Logger.getInstance(BrowserHyperlinkListener::class.java).info("open in browser: $url")
        } catch (ex: Exception) {
            Logger.getInstance(BrowserHyperlinkListener::class.java).warn("Cannot open $url", ex)
        }
    }

    companion object {
        @JvmField val INSTANCE = BrowserHyperlinkListener()
    }
}
