package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.util.ui.UIUtil
import com.syderix.sberai.client.chat.model.MessageFragment
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Shows one text fragment of a chat message; update() replaces the text in place.
 */
class TextFragmentComponent(content: String) : JPanel(BorderLayout()), FragmentComponent {
    private val messagePanel = ChatMessagePanel().apply { text = content }

    init {
        isOpaque = false
        add(messagePanel, BorderLayout.CENTER)
    }

    override fun update(fragment: MessageFragment) {
        // Identical text is skipped, so repeated streaming updates do not trigger a re-render.
        if (messagePanel.text != fragment.content) messagePanel.text = fragment.content
    }

    override fun setFontSize(fontSize: Int) {
        messagePanel.font = UIUtil.getLabelFont().deriveFont(Font.PLAIN, fontSize.toFloat())
    }

    /** Read-only, word-wrapped and transparent, so the parent's background shows through. */
    class ChatMessagePanel : JTextArea() {
        init {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            isOpaque = false
        }
    }
}
