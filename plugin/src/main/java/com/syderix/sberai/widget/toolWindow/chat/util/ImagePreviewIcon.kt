/*
 * Square Swing icon showing a thumbnail of an image file: load decodes the whole file through
 * ImageIO once, and paintIcon scales that kept image to cover a size-by-size square with rounded
 * corners, cropping whatever overflows.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.ImageUtil
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import javax.swing.Icon

class ImagePreviewIcon private constructor(
    private val source: BufferedImage,
    private val size: Int,
) : Icon {
    companion object {
        private val logger = Logger.getInstance(ImagePreviewIcon::class.java)

        fun load(file: VirtualFile, size: Int): ImagePreviewIcon? {
            return try {
                // ImageIO.read returns null when no reader handles the format, which becomes a
                // null icon; use closes the file stream either way.
                val image = file.getInputStream().use { ImageIO.read(it) } ?: return null
                ImagePreviewIcon(ImageUtil.toBufferedImage(image), size)
            } catch (t: Throwable) {
                logger.debug("Failed to load image preview for ${file.path}", t)
                null
            }
        }
    }

    override fun getIconWidth(): Int = size
    override fun getIconHeight(): Int = size

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        // Drawing on a copy keeps the hints and clip from leaking into the caller's Graphics;
        // finally disposes the copy.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            val arc = JBUI.scale(4).toFloat()
            g2.clip(RoundRectangle2D.Float(x.toFloat(), y.toFloat(), size.toFloat(), size.toFloat(), arc, arc))
            // Cover the whole square, cropping overflow symmetrically (like object-fit: cover).
            val scale = maxOf(size.toDouble() / source.width, size.toDouble() / source.height)
            val drawW = (source.width * scale).toInt()
            val drawH = (source.height * scale).toInt()
            // A 200x100 image in a 50 square scales by 0.5 to 100x50, so dx is x - 25 and 25
            // pixels are clipped on each side.
            val dx = x + (size - drawW) / 2
            val dy = y + (size - drawH) / 2
            g2.drawImage(source, dx, dy, drawW, drawH, null)
        } finally {
            g2.dispose()
        }
    }
}
