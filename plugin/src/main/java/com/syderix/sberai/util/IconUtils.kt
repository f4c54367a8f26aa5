/*
 * Scales a Swing icon by painting it at its own size onto an image and then resizing that image
 * smoothly.
 */
package com.syderix.sberai.util

import java.awt.Graphics
import java.awt.Image
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

// Класс для преобразования иконок плагина
object IconUtils {
    // Метод преобразования иконки с передачей желаемых размеров
    fun resize(src: Icon, width: Int, height: Int): ImageIcon {
        // ARGB keeps transparency. A zero icon width or height makes this constructor throw.
        val originalImage = BufferedImage(src.iconWidth, src.iconHeight, BufferedImage.TYPE_INT_ARGB)
        val g: Graphics = originalImage.createGraphics()
        src.paintIcon(null, g, 0, 0)
        g.dispose()
        // A negative width or height keeps the aspect ratio.
        val scaledImage = originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH)
        return ImageIcon(scaledImage)
    }
}
