package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.vcs.ui.FontUtil
import java.awt.Font
import javax.swing.JTextArea

/**
 * Read-only, word-wrapping text area whose content is provided by [body].
 */
abstract class MyHtmlPanel : JTextArea() {
    /**
     * Read-only, wraps at word boundaries, and transparent so the parent's background shows
     * through.
     */
    init {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
    }

    protected open val bodyFont: Font
        get() = FontUtil.getCommitMessageFont()

    /**
     * Re-reads [body] on every call, so subclasses only need to call this after their data
     * changes.
     */
    open fun update() {
        setBody(body)
        revalidate() // make sure view preference is updated
        repaint()    // make sure invalidated view is rendered
    }

    protected open fun setBody(text: String) = if(text.isEmpty()) {
        setText("")
    } else {
        setText(text)
    }

    protected abstract val body: String

}
