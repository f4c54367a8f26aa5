// Stand-in for the IntelliJ Platform: icons scaled by painting through a scaled Graphics.
package com.intellij.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon
import javax.swing.UIManager

object IconUtil {
    @JvmStatic
    fun scale(icon: Icon, ancestor: Component?, scale: Float): Icon = if (scale == 1f) icon else ScaledIcon(icon, scale)

    @JvmStatic
    fun scaleByFont(icon: Icon, ancestor: Component?, fontSize: Float): Icon {
        val base = (ancestor?.font ?: UIManager.getFont("Label.font"))?.size2D ?: 13f
        return scale(icon, ancestor, fontSize / base)
    }

    /**
     * The flags and project are ignored, and the result is only Swing's generic file or folder
     * icon, or a placeholder. The platform picks the icon by file type.
     */
    @JvmStatic
    fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon =
        (if (file.isDirectory) UIManager.getIcon("FileView.directoryIcon") else UIManager.getIcon("FileView.fileIcon"))
            ?: IconLoader.PlaceholderIcon(16, 16, file.name)

    private class ScaledIcon(private val icon: Icon, private val scale: Float) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                g2.translate(x, y)
                g2.scale(scale.toDouble(), scale.toDouble())
                icon.paintIcon(c, g2, 0, 0)
            } finally {
                g2.dispose()
            }
        }
        override fun getIconWidth() = (icon.iconWidth * scale).toInt().coerceAtLeast(1)
        override fun getIconHeight() = (icon.iconHeight * scale).toInt().coerceAtLeast(1)
    }
}

object PlatformIcons {
    @JvmField val COPY_ICON: Icon = IconLoader.PlaceholderIcon(16, 16, "copy")
    @JvmField val EXPORT_ICON: Icon = IconLoader.PlaceholderIcon(16, 16, "export")
    @JvmField val IMPORT_ICON: Icon = IconLoader.PlaceholderIcon(16, 16, "import")
}
