/*
 * Produces colors for a two-frame blink: each advance call alternates the base color with its
 * strongest accent, and while disabled it resets, so every call returns the base.
 */
package com.syderix.sberai.widget.common

import com.syderix.sberai.util.UiUtils

import java.awt.Color

class ColorAnimation(var isEnabled: Boolean = true, val baseColor: () -> Color) {
    private var step = 0

    // alternates between the base color and its strongest accent color
    fun advance(): Color {
        if (!isEnabled) {
            step = 0
        }
        val base = baseColor()
        return when (step) {
            0 -> base
            1 -> UiUtils.getStrongestAccentColor(base) ?: base
            else -> base
        }.also {
            step++
            step %= 2
        }
    }
}
