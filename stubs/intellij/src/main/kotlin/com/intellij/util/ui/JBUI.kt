// Stand-in for the IntelliJ Platform: scaling is 1:1, borders/insets are plain Swing ones, theme colors are fixed.
package com.intellij.util.ui

import com.intellij.ui.JBColor
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import java.awt.Dimension
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

object JBUI {
    /**
     * Returns its argument, so every size, inset and border in this stub is unscaled, unlike the
     * platform, which multiplies by the IDE's UI scale.
     */
    @JvmStatic fun scale(i: Int): Int = i
    @JvmStatic fun scale(f: Float): Float = f
    @JvmStatic fun size(width: Int, height: Int): JBDimension = JBDimension(width, height)
    @JvmStatic fun insets(top: Int, left: Int, bottom: Int, right: Int): JBInsets = JBInsets(top, left, bottom, right)
    @JvmStatic fun insets(topBottom: Int, leftRight: Int): JBInsets = JBInsets(topBottom, leftRight, topBottom, leftRight)
    @JvmStatic fun insets(all: Int): JBInsets = JBInsets(all, all, all, all)
    @JvmStatic fun emptyInsets(): JBInsets = JBInsets(0, 0, 0, 0)
    @JvmStatic fun insetsLeft(left: Int): JBInsets = JBInsets(0, left, 0, 0)
    @JvmStatic fun insetsRight(right: Int): JBInsets = JBInsets(0, 0, 0, right)
    @JvmStatic fun insetsTop(top: Int): JBInsets = JBInsets(top, 0, 0, 0)
    @JvmStatic fun insetsBottom(bottom: Int): JBInsets = JBInsets(0, 0, bottom, 0)

    object Borders {
        @JvmStatic fun empty(): EmptyBorder = EmptyBorder(0, 0, 0, 0)
        @JvmStatic fun empty(all: Int): EmptyBorder = EmptyBorder(all, all, all, all)
        @JvmStatic fun empty(topBottom: Int, leftRight: Int): EmptyBorder = EmptyBorder(topBottom, leftRight, topBottom, leftRight)
        @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): EmptyBorder = EmptyBorder(top, left, bottom, right)
        @JvmStatic fun emptyTop(offset: Int): EmptyBorder = EmptyBorder(offset, 0, 0, 0)
        @JvmStatic fun emptyLeft(offset: Int): EmptyBorder = EmptyBorder(0, offset, 0, 0)
        @JvmStatic fun emptyBottom(offset: Int): EmptyBorder = EmptyBorder(0, 0, offset, 0)
        @JvmStatic fun emptyRight(offset: Int): EmptyBorder = EmptyBorder(0, 0, 0, offset)
        @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createMatteBorder(top, left, bottom, right, color)
        @JvmStatic fun customLine(color: Color, thickness: Int): Border = customLine(color, thickness, thickness, thickness, thickness)
        @JvmStatic fun compound(outside: Border?, inside: Border?): Border = CompoundBorder(outside, inside)
    }

    object Fonts {
        @JvmStatic fun label(): JBFont = JBFont.label()
        @JvmStatic fun label(size: Float): JBFont = JBFont.create(UIUtil.getLabelFont().deriveFont(size))
        @JvmStatic fun smallFont(): JBFont = JBFont.small()
    }

    object Panels {
        @JvmStatic fun simplePanel(): BorderLayoutPanel = BorderLayoutPanel()
        @JvmStatic fun simplePanel(center: JComponent): BorderLayoutPanel = BorderLayoutPanel().addToCenter(center)
    }

    /**
     * Theme colors are fixed pairs in this stub, where the platform reads them from the current
     * look and feel.
     */
    object CurrentTheme {
        object Link {
            object Foreground {
                @JvmField val ENABLED: Color = JBColor(0x2470B3, 0x589DF6)
            }
        }

        object Arrow {
            @JvmStatic fun foregroundColor(enabled: Boolean): Color = if (enabled) JBColor(0x6C707E, 0xCED0D6) else JBColor.GRAY
        }

        object List {
            /**
             * The focused flag is ignored here and in Hover, so a selected row gets one color
             * whether or not the list has focus; the platform picks a different color for
             * unfocused selection.
             */
            @JvmStatic fun background(selected: Boolean, focused: Boolean): Color =
                if (selected) JBColor(0xD5E1FF, 0x2E436E) else UIUtil.getListBackground()

            object Hover {
                @JvmStatic fun background(focused: Boolean): Color = JBColor(0xEDF3FF, 0x2B2D30)
            }
        }

        object CustomFrameDecorations {
            @JvmStatic fun separatorForeground(): Color = JBColor.border()
        }
    }
}

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right) {
    companion object {
        @JvmStatic fun removeFrom(rect: java.awt.Rectangle, insets: Insets?) {
            insets ?: return
            rect.x += insets.left
            rect.y += insets.top
            rect.width -= insets.left + insets.right
            rect.height -= insets.top + insets.bottom
        }
    }
}

class JBDimension(width: Int, height: Int) : Dimension(width, height)
