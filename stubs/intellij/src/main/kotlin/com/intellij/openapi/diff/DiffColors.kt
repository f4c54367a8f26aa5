// Stand-in for the IntelliJ Platform: text attributes of inserted, deleted and modified diff lines.
package com.intellij.openapi.diff

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

object DiffColors {
    @JvmField val DIFF_INSERTED: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED", TextAttributes(null, Color(0xBA, 0xEE, 0xBA)))
    @JvmField val DIFF_DELETED: TextAttributesKey = TextAttributesKey.createTextAttributesKey("DIFF_DELETED", TextAttributes(null, Color(0xFF, 0xD6, 0xD6)))
}
