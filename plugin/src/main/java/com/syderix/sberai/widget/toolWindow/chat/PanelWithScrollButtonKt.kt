@file:JvmName("PanelWithScrollButtonKt")

package com.syderix.sberai.widget.toolWindow.chat

import java.awt.Color

/**
 * Layers stack as DEFAULT_LAYER (0) < this < BOTTOM_FADE_LAYER < PALETTE_LAYER (100), keeping the
 * header under the fade and button.
 */
private const val STICKY_HEADER_LAYER = 50

// Between DEFAULT_LAYER and PALETTE_LAYER
private const val BOTTOM_FADE_LAYER = 60

// Button diameter
private const val BUTTON_DIAMETER = 36

// Gap between the button and the bottom of the scroll pane
private const val BUTTON_BOTTOM_GAP = 5

// How far from bottom(pixels) start show button "scroll to bottom of dialog"
private const val SCROLL_VISIBILITY_THRESHOLD = 60

// Bottom fade gradient height in pixels.
private const val FADE_HEIGHT = 65

// Hover background: 0x5C5E62
internal val HOVER_BACKGROUND_DARK = Color(0x5C5E62)
