// Stand-in for the IntelliJ Platform: icons load from the class path (PNG/GIF/JPEG directly, SVG
// as a plain placeholder of its declared size, as the JDK cannot draw SVG).
package com.intellij.openapi.util

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    @JvmStatic
    fun findIcon(path: String, aClass: Class<*>): Icon? = findIcon(path, aClass.classLoader)

    @JvmStatic
    fun findIcon(path: String, classLoader: ClassLoader): Icon? {
        val url = classLoader.getResource(path.removePrefix("/")) ?: return null
        if (!path.endsWith(".svg")) return ImageIcon(url)
        val text = runCatching { url.readText() }.getOrDefault("")
        fun dim(attr: String) = Regex("\\b$attr=\"([0-9.]+)").find(text)?.groupValues?.get(1)?.toDoubleOrNull()?.toInt() ?: 16
        return PlaceholderIcon(dim("width"), dim("height"), path)
    }

    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon = findIcon(path, aClass) ?: PlaceholderIcon(16, 16, path)

    @JvmStatic
    fun getDarkIcon(icon: Icon, dark: Boolean): Icon = icon

    /**
     * This returns the icon unchanged, as getDarkIcon does, while the platform returns a
     * greyed-out icon for the disabled state.
     */
    @JvmStatic
    fun getDisabledIcon(icon: Icon): Icon = icon

    class PlaceholderIcon(private val w: Int, private val h: Int, private val path: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            g.color = Color(0x80, 0x80, 0x80, 0x90)
            g.drawRoundRect(x, y, w - 1, h - 1, 4, 4)
        }
        override fun getIconWidth() = w
        override fun getIconHeight() = h
        override fun toString() = path
    }
}
