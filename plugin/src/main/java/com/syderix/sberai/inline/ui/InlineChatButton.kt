// A text button of the inline chat panel that runs its action when clicked.
package com.syderix.sberai.inline.ui

import javax.swing.JButton

class InlineChatButton(text: String, onClick: () -> Unit) : JButton(text) {
    init {
        addActionListener { onClick() }
    }
}
