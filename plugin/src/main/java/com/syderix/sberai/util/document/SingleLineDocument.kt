/*
 * Swing plain-text document that drops every '\n' from inserted text so the content stays on one
 * line, while '\r' and all other characters pass through unchanged.
 */
package com.syderix.sberai.util.document

import javax.swing.text.AttributeSet
import javax.swing.text.PlainDocument

class SingleLineDocument : PlainDocument() {
    override fun insertString(offset: Int, str: String?, attr: AttributeSet?) {
        when {
            str != null && str.contains('\n') -> {
                super.insertString(offset, str.replace("\n", ""), attr)
            }

            else -> super.insertString(offset, str, attr)
        }
    }
}
