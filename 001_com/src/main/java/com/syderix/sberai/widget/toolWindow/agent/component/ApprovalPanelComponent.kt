package com.syderix.sberai.widget.toolWindow.agent.component

import com.syderix.sberai.widget.TellaVanStyle
import java.awt.Font

/**
 * Monospace font sized like the widget label font.
 */
private fun monospaceFont(): Font {
    // Only the label font's size carries over; style is always PLAIN.
    val base = TellaVanStyle.fonts.label
    return Font("Monospaced", Font.PLAIN, base.size)
}
