/*
 * A non-opaque JPanel that paints its own rounded background, an optional header band, an outline
 * and hover or pressed colours, and can fade as a whole. The constructor installs a mouse listener
 * that sends telemetry from onClick and, when interactive effects are on, flips the mouseOver and
 * mousePressed flags. getBackground turns those flags into a colour, and paintComponent fills the
 * shape chosen by cornerLocation with it before stroking the border. paint wraps all of this,
 * including child components, in the alpha composite. The setters change the border colour or
 * corner shape and then trigger a repaint.
 */
package com.syderix.sberai.widget.common

import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.LayoutManager
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Area
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

open class RoundedPanel(
    child: JComponent? = null,
    layout: LayoutManager = BorderLayout(),
    padding: Int = 8,
    borderInsets: Insets? = null,
    borderColor: Color? = null,
    private val radius: Int = 16,
    private var cornerLocation: CornerLocation = CornerLocation.ALL,
    private val borderThickness: Int = 1,
    private val backgroundColor: Color? = ChatUtils.USER_BACKGROUND_COLOR,
    private val hoverBackgroundColor: Color? = null,
    private val pressedBackgroundColor: Color? = null,
    enableInteractiveEffects: Boolean = false,
    @get:JvmName("getHeaderHeight")
    var headerHeight: Int = 0,
    val headerBackground: Color? = null,
    onClick: () -> TelemetryData? = { null },
) : JPanel(layout) {

    private val actionListeners =
        mutableListOf<() -> TelemetryData?>(onClick)

    // Fallback chain: explicit border colour, then the background colour, then the chat default,
    // so the field is never null. With no border colour given, the outline is drawn in the fill
    // colour.
    private var borderColor: Color = borderColor ?: backgroundColor ?: ChatUtils.USER_BACKGROUND_COLOR

    var alpha: Float = 1f
        set(value) {
            // Out-of-range values are clamped, for example 1.5 becomes 1 and -0.2 becomes 0, and
            // every assignment repaints.
            field = value.coerceIn(0f, 1f)
            repaint()
        }

    // These flags only change when enableInteractiveEffects is true, and getBackground reads them.
    private var mouseOver = false
    private var mousePressed = false

    init {
        this.isOpaque = false
        // borderInsets overrides padding; this EmptyBorder only spaces the child away from the
        // edges, and the visible outline is drawn in paintComponent.
        val innerMargin = borderInsets ?: JBUI.insets(padding)
        border = EmptyBorder(innerMargin)
        if (enableInteractiveEffects) {
            cursor = Cursor(Cursor.HAND_CURSOR)
        }
        this.background = backgroundColor

        addMouseListener(
            object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Clicks are handled whether or not interactive effects are enabled. Telemetry
                    // is sent only when onClick returns a non-null TelemetryData, which is
                    // destructured into tag and data.
                    onClick.invoke()?.let { (tag, data) ->
                        send(tag, data)
                    }
                }

                override fun mouseEntered(e: MouseEvent) {
                    if (enableInteractiveEffects) {
                        mouseOver = true
                        repaint()
                    }
                }

                override fun mouseExited(e: MouseEvent) {
                    if (enableInteractiveEffects) {
                        mouseOver = false
                        repaint()
                    }
                }

                override fun mousePressed(e: MouseEvent) {
                    if (enableInteractiveEffects) {
                        mousePressed = true
                        repaint()
                    }
                }

                override fun mouseReleased(e: MouseEvent) {
                    if (enableInteractiveEffects) {
                        mousePressed = false
                        repaint()
                    }
                }
            },
        )
        child?.let {
            add(it, BorderLayout.CENTER)
        }
    }

    override fun paint(g: Graphics) {
        // Below full opacity, super.paint runs under a SRC_OVER alpha composite, so the
        // background, border and children all fade. The original composite is restored afterwards.
        // A non-Graphics2D context paints at full opacity.
        if (alpha < 1f) {
            val g2 = g as? Graphics2D ?: run {
                super.paint(g)
                return
            }
            val originalComposite = g2.composite
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)
            super.paint(g2)
            g2.composite = originalComposite
        } else {
            super.paint(g)
        }
    }

    @Suppress("MaxLineLength")
    override fun paintComponent(g: Graphics) {
        val g2d = g.create() as Graphics2D
        try {
            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON,
            )

            // The radius is scaled for HiDPI, and this local shadows the field for the rest of the
            // method.
            val radius = JBUI.scale(this.radius)
            // Half the stroke width is inset so the outline stays inside the panel: thickness 1
            // and width 100 give a shape from 0.5 to 99.5, and the stroke covers 0 to 100.
            val inset = borderThickness / 2.0f

            // RoundRectangle2D takes arc diameters, while the TOP and BOTTOM paths use r as the
            // corner offset. The same radius therefore gives those two-corner paths corners twice
            // as large as ALL.
            val shape = when (cornerLocation) {
                CornerLocation.ALL -> {
                    RoundRectangle2D.Float(
                        inset,
                        inset,
                        width.toFloat() - borderThickness,
                        height.toFloat() - borderThickness,
                        radius.toFloat(),
                        radius.toFloat(),
                    )
                }

                CornerLocation.NONE -> {
                    Rectangle2D.Float(
                        inset,
                        inset,
                        width.toFloat() - borderThickness,
                        height.toFloat() - borderThickness,
                    )
                }

                CornerLocation.TOP -> {
                    val w = width.toFloat() - borderThickness
                    val h = height.toFloat() - borderThickness
                    val r = radius.toFloat()
                    Path2D.Float().apply {
                        moveTo(inset + r, inset)
                        lineTo(inset + w - r, inset)
                        quadTo(inset + w, inset, inset + w, inset + r)
                        lineTo(inset + w, inset + h)
                        lineTo(inset, inset + h)
                        lineTo(inset, inset + r)
                        quadTo(inset, inset, inset + r, inset)
                        closePath()
                    }
                }

                CornerLocation.BOTTOM -> {
                    val w = width.toFloat() - borderThickness
                    val h = height.toFloat() - borderThickness
                    val r = radius.toFloat()
                    Path2D.Float().apply {
                        moveTo(inset, inset)
                        lineTo(inset + w, inset)
                        lineTo(inset + w, inset + h - r)
                        quadTo(inset + w, inset + h, inset + w - r, inset + h)
                        lineTo(inset + r, inset + h)
                        quadTo(inset, inset + h, inset, inset + h - r)
                        lineTo(inset, inset)
                        closePath()
                    }
                }
            }

            // Давайте установим clip
            val originalClip = g2d.clip

            // With a header, the shape is used as a clip and two plain rectangles are filled, so
            // both take the rounded outline. The clip is intersected with any existing clip so
            // painting stays inside the area the caller allowed. For example, height 60 and header
            // 20 fill rows 0 to 20 with the header colour and 20 to 60 with the body colour.
            if (headerHeight > 0 && headerBackground != null) {
                var shapeToUse: Shape? = null
                if (originalClip != null) {
                    val combinedArea = Area(originalClip).apply {
                        intersect(Area(shape))
                    }
                    shapeToUse = combinedArea
                } else {
                    shapeToUse = shape
                }

                g2d.clip = shapeToUse
                g2d.color = headerBackground
                g2d.fillRect(
                    0,
                    0,
                    width,
                    headerHeight,
                )
                g2d.color = background
                g2d.fillRect(
                    0,
                    headerHeight,
                    width,
                    height - headerHeight,
                )
                // The clip is restored before the border is stroked, so the stroke is not cut off
                // at the shape edge.
                g2d.clip = originalClip
            } else {
                g2d.color = background
                g2d.fill(shape)
            }

            // The border is stroked after the fill so it lies on top, and a thickness of 0 skips
            // it.
            if (borderThickness > 0) {
                g2d.color = borderColor
                g2d.stroke = BasicStroke(borderThickness.toFloat())
                g2d.draw(shape)
            }
        } finally {
            g2d.dispose()
        }
    }

    // Pressed takes precedence over hover, and both apply only while enabled. Without explicit
    // hover or pressed colours, UiUtils derives them from the base colour. A null backgroundColor
    // turns these effects off and uses Swing's stored background.
    override fun getBackground(): Color? {
        return when {
            backgroundColor == null -> super.getBackground()
            mousePressed && isEnabled -> pressedBackgroundColor ?: UiUtils.getStrongAccentColor(
                backgroundColor,
            )

            mouseOver && isEnabled -> hoverBackgroundColor ?: UiUtils.getAccentColor(backgroundColor)

            else -> backgroundColor
        }
    }

    fun setBorderColorAndRepaint(borderColor: Color?) {
        // A null argument resets the colour through the same fallback chain as the constructor.
        this.borderColor = borderColor ?: backgroundColor ?: ChatUtils.USER_BACKGROUND_COLOR
        repaint()
    }

    fun setCornerLocationAndRepaint(cornerLocation: CornerLocation) {
        // The early return skips the repaint when the shape would not change.
        if (this.cornerLocation == cornerLocation) return
        this.cornerLocation = cornerLocation
        repaint()
    }
}
