package com.syderix.sberai.widget.settings

import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

/** Lets a font size field hold only a positive whole number (or nothing while it is being edited). */
class FontSizeDocumentFilter : DocumentFilter() {
    override fun insertString(fb: FilterBypass, offset: Int, string: String, attr: AttributeSet?) =
        replace(fb, offset, 0, string, attr)

    override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
        val old = fb.document.getText(0, fb.document.length)
        val new = old.substring(0, offset) + text.orEmpty() + old.substring(offset + length)
        if (new.isEmpty() || (new.toIntOrNull() ?: 0) > 0) fb.replace(offset, length, text, attrs)
    }

    override fun remove(fb: FilterBypass, offset: Int, length: Int) = replace(fb, offset, length, "", null)
}
