// Stand-in for the IntelliJ Platform: Swing look-and-feel defaults and component helpers.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Font
import java.io.BufferedInputStream
import java.io.InputStream
import javax.sound.sampled.AudioSystem
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.UIManager

object UIUtil {
    enum class ComponentStyle { LARGE, REGULAR, SMALL, MINI }
    enum class FontColor { NORMAL, BRIGHTER }
    enum class FontSize { NORMAL, SMALL, MINI }

    @JvmField val TRANSPARENT_COLOR: Color = Color(0, 0, 0, 0)

    @JvmStatic fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: JLabel().font ?: Font(Font.DIALOG, Font.PLAIN, 13)
    @JvmStatic fun getLabelFont(style: ComponentStyle): Font = getLabelFont().let {
        when (style) {
            ComponentStyle.LARGE -> it.deriveFont(it.size2D + 2)
            ComponentStyle.REGULAR -> it
            ComponentStyle.SMALL -> it.deriveFont(it.size2D - 2)
            ComponentStyle.MINI -> it.deriveFont(it.size2D - 4)
        }
    }
    @JvmStatic fun getFontSize(size: FontSize): Float = getLabelFont().size2D - when (size) { FontSize.NORMAL -> 0; FontSize.SMALL -> 2; FontSize.MINI -> 4 }
    @JvmStatic fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color(0xF2F2F2)
    @JvmStatic fun getListBackground(): Color = UIManager.getColor("List.background") ?: Color.WHITE
    @JvmStatic fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
    /**
     * Fixed colors here and on the next line, where the platform takes them from the theme.
     */
    @JvmStatic fun getContextHelpForeground(): Color = Color(0x8C8C8C)
    @JvmStatic fun getErrorForeground(): Color = Color(0xC7222D)
    @JvmStatic fun isFocusAncestor(c: Component): Boolean = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner.let { it != null && SwingUtilities.isDescendingFrom(it, c) }

    @JvmStatic
    fun <T> getParentOfType(type: Class<out T>, component: Component?): T? {
        @Suppress("UNCHECKED_CAST")
        return SwingUtilities.getAncestorOfClass(type, component) as T? ?: if (type.isInstance(component)) type.cast(component) else null
    }

    @JvmStatic
    fun <T> findComponentsOfType(parent: Container?, type: Class<T>): List<T> {
        val out = mutableListOf<T>()
        fun walk(c: Component) {
            if (type.isInstance(c)) out.add(type.cast(c))
            if (c is Container) c.components.forEach(::walk)
        }
        parent?.components?.forEach(::walk)
        return out
    }

    /** Plays a sound clip (wav/aiff/au) on a background thread. */
    @JvmStatic
    fun playSoundFromStream(streamProducer: () -> InputStream) {
        Thread {
            runCatching {
                AudioSystem.getAudioInputStream(BufferedInputStream(streamProducer())).use { audio ->
                    val clip = AudioSystem.getClip()
                    clip.open(audio)
                    clip.start()
                }
            }
        }.apply { isDaemon = true }.start()
    }
}
