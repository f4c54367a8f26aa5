// Stand-in for the IntelliJ Platform.
package com.intellij.ide.ui.laf.darcula

import com.intellij.ui.JBColor
import java.awt.Color

object DarculaUIUtil {
    /**
     * Fixed light and dark colors are used, not theme keys.
     */
    @JvmStatic fun getOutlineColor(enabled: Boolean, focused: Boolean): Color = when {
        !enabled -> JBColor(0xCFCFCF, 0x5E6060)
        focused -> JBColor(0x97C3F3, 0x466D94)
        else -> JBColor(0xC4C4C4, 0x5E6060)
    }
}
