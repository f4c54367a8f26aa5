/*
 * Draws a copy of the last sticky message whose top has scrolled above the viewport as a header
 * strip over the top of a scroll pane, and passes clicks on it to the real components underneath.
 * computePinned decides what is shown. refresh compares its result with the one last painted to
 * decide whether to repaint, paintComponent draws from it and stores it in painted, and contains
 * uses it so the overlay only takes mouse events over the strip. A press scrolls the real message
 * into view and forwards the event to the nearest component with mouse listeners. The matching
 * release and click go to that same target, which is kept in pressed.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RepaintManager
import javax.swing.SwingUtilities

/**
 * stickyComponents must return messages from top to bottom, because computePinned stops at the
 * first message whose top is at or below the viewport top.
 */
internal class StickyUserMessageOverlay(
    private val scrollPane: JScrollPane,
    private val stickyComponents: () -> List<JComponent>,
) : JComponent() {
    /**
     * visibleHeight is the height of the drawn strip. shift is zero or negative and moves the copy
     * up when the next message pushes it out. clipped marks a message taller than the height cap.
     * overlap is how far the message top sits above the viewport top.
     */
    private data class Pinned(
        val component: JComponent,
        val visibleHeight: Int,
        val shift: Int,
        val clipped: Boolean,
        val overlap: Int,
    )

    /**
     * origin is the offset from overlay coordinates to the target's own coordinates, and it is
     * subtracted from every forwarded event position.
     */
    private data class Target(
        val component: Component,
        val origin: Point,
    )

    /**
     * Data class equality compares every field, so refresh repaints only when the message or any
     * part of its geometry has changed.
     */
    private var painted: Pinned? = null
    private var pressed: Target? = null

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        // Both scrolling and a resize of the view can change which message is pinned or how much
        // of it shows.
        scrollPane.viewport.addChangeListener { refresh() }
        (scrollPane.viewport.view as? JComponent)?.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = refresh()
        })
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = pressPinnedMessage(e)
            override fun mouseReleased(e: MouseEvent) = forwardToPressed(e)
            override fun mouseClicked(e: MouseEvent) = forwardToPressed(e)
        })
        // Wheel events go to the scroll pane, so scrolling still works while the pointer is over
        // the strip.
        addMouseWheelListener { e ->
            scrollPane.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, scrollPane))
        }
    }

    fun refresh() {
        val viewport = viewportArea()
        if (computePinned(viewport) != painted) {
            // Only the band that can hold the strip and the dissolve below it is repainted; for
            // example, a 500 px viewport gives 200 px plus the scaled 16.
            repaint(viewport.x, viewport.y, viewport.width, maxPinnedHeight(viewport) + JBUI.scale(DISSOLVE_HEIGHT))
        }
    }

    override fun paintComponent(g: Graphics) {
        val viewport = viewportArea()
        val pinned = computePinned(viewport).also { painted = it } ?: return
        val background = pinned.component.parent?.background ?: UIUtil.getPanelBackground()

        (g.create(viewport.x, viewport.y, viewport.width, viewport.height) as Graphics2D).run {
            try {
                // The dissolve is painted first, just below the strip, and its height is returned
                // so the scroll bar copy covers both the strip and the dissolve.
                val dissolve = paintDissolve(this, pinned, viewport, background)
                (create(0, 0, viewport.width, pinned.visibleHeight) as Graphics2D).run {
                    try {
                        color = background
                        fillRect(0, 0, viewport.width, pinned.visibleHeight)
                        paintPinnedMessage(this, pinned)
                        if (pinned.clipped) paintBottomFade(this, pinned, viewport.width, background)
                    } finally {
                        dispose()
                    }
                }
                // The scroll bar is painted again on top, so the strip does not hide it.
                paintScrollBarBack(this, pinned.visibleHeight + dissolve)
            } finally {
                dispose()
            }
        }
    }

    override fun contains(x: Int, y: Int): Boolean {
        val viewport = viewportArea()
        val pinned = computePinned(viewport) ?: return false
        // The hit area stops at the scroll bar, so the scroll bar still receives its own drags.
        return x >= viewport.x && x < viewport.x + widthLeftOfScrollBar(viewport) &&
                y >= viewport.y && y < viewport.y + pinned.visibleHeight
    }

    /**
     * Example: viewportTop 300 and message tops 100, 250 and 320 pin the message at 250 with the
     * next one at 320. A height of 120 under a 200 cap gives visibleHeight min(120, 20) = 20 and
     * shift -100, so only the bottom 20 px are drawn.
     */
    private fun computePinned(viewport: Rectangle): Pinned? {
        val maxVisible = maxPinnedHeight(viewport).takeIf { it > 0 } ?: return null
        val view = scrollPane.viewport.view as? JComponent ?: return null
        val viewportTop = scrollPane.viewport.viewPosition.y
        var pinned: JComponent? = null
        var topInView = 0
        var nextTopInView = NO_NEXT_MESSAGE
        for (message in stickyComponents()) {
            // Messages that are hidden, or whose ancestors are hidden or not inside the view, are
            // skipped.
            if (!isDisplayedIn(message, view)) continue
            val top = SwingUtilities.convertPoint(message, 0, 0, view).y
            if (top >= viewportTop) {
                nextTopInView = top
                break
            }
            pinned = message
            topInView = top
        }
        val message = pinned ?: return null
        // The bottom inset is left out of the strip height.
        val height = pinnedHeight(message).takeIf { it > 0 } ?: return null
        val fullHeight = minOf(height, maxVisible)
        val visibleHeight = if (nextTopInView == NO_NEXT_MESSAGE) fullHeight
        else minOf(fullHeight, nextTopInView - viewportTop)
        // The result is zero when the next message's top is exactly at the viewport top.
        if (visibleHeight <= 0) return null
        val hidden = viewportTop - topInView
        return Pinned(message, visibleHeight, visibleHeight - fullHeight, height > maxVisible, hidden)
    }

    private fun pinnedHeight(component: JComponent) = component.height - component.insets.bottom

    private fun paintPinnedMessage(g: Graphics2D, pinned: Pinned) =
        paintCopy(g, pinned.component, copyLeft(pinned), pinned.shift)

    /**
     * The copy starts at the message's x in the view minus the horizontal scroll, so it lines up
     * with the real message.
     */
    private fun copyLeft(pinned: Pinned): Int {
        val landsAt = SwingUtilities.convertPoint(pinned.component, 0, 0, scrollPane.viewport.view).x
        return landsAt - scrollPane.viewport.viewPosition.x
    }

    private fun paintScrollBarBack(g: Graphics2D, height: Int) {
        val scrollBar = scrollPane.verticalScrollBar ?: return
        if (!scrollBar.isVisible || scrollBar.width <= 0) return

        val viewport = scrollPane.viewport
        // Nothing is painted when the scroll bar lies entirely right of the viewport.
        if (scrollBar.x >= viewport.x + viewport.width) return

        val layer = g.create(0, 0, viewport.width, height) as Graphics2D
        try {
            paintCopy(layer, scrollBar, scrollBar.x - viewport.x, scrollBar.y - viewport.y)
        } finally {
            layer.dispose()
        }
    }

    /**
     * Double buffering is turned off so the component paints straight into the given Graphics, and
     * the previous setting is restored in finally even if painting throws.
     */
    private fun paintCopy(g: Graphics2D, component: JComponent, dx: Int, dy: Int) {
        val copy = g.create() as Graphics2D
        val repaintManager = RepaintManager.currentManager(component)
        val buffered = repaintManager.isDoubleBufferingEnabled
        try {
            repaintManager.isDoubleBufferingEnabled = false
            copy.translate(dx, dy)
            component.paint(copy)
        } finally {
            repaintManager.isDoubleBufferingEnabled = buffered
            copy.dispose()
        }
    }

    private fun paintBottomFade(g: Graphics2D, pinned: Pinned, width: Int, background: Color) {
        // The fade is never taller than the strip itself.
        val height = minOf(JBUI.scale(FADE_HEIGHT), pinned.visibleHeight)
        g.paint = GradientPaint(
            0f, (pinned.visibleHeight - height).toFloat(), background.transparent(),
            0f, pinned.visibleHeight.toFloat(), background,
        )
        g.fillRect(0, pinned.visibleHeight - height, width, height)
    }

    private fun paintDissolve(g: Graphics2D, pinned: Pinned, viewport: Rectangle, background: Color): Int {
        val top = pinned.visibleHeight
        // The dissolve shrinks to fit the rest of the viewport and returns 0 when the strip fills
        // the whole viewport.
        val height = minOf(JBUI.scale(DISSOLVE_HEIGHT), viewport.height - top)
        if (height <= 0) return 0
        g.paint = GradientPaint(
            0f, top.toFloat(), background,
            0f, (top + height).toFloat(), background.transparent(),
        )
        g.fillRect(0, top, viewport.width, height)
        return height
    }

    private fun pressPinnedMessage(e: MouseEvent) {
        // Clearing the old target first keeps a later release or click from reaching a component
        // pressed earlier.
        pressed = null
        val pinned = computePinned(viewportArea()) ?: return
        // The target is resolved before scrolling, because scrolling changes the pinned geometry.
        val target = targetUnder(pinned, e.point)
        scrollPinnedIntoView(pinned)
        target ?: return
        pressed = target
        forward(e, target)
    }

    private fun forwardToPressed(e: MouseEvent) {
        pressed?.let { forward(e, it) }
    }

    private fun targetUnder(pinned: Pinned, point: Point): Target? {
        val viewport = viewportArea()
        // This undoes the paint offsets and turns an overlay point into message coordinates.
        val localX = point.x - viewport.x - copyLeft(pinned)
        val localY = point.y - viewport.y - pinned.shift
        val deepest = SwingUtilities.getDeepestComponentAt(pinned.component, localX, localY) ?: return null
        var reacting: Component = deepest
        // The search climbs to the first component that has mouse listeners and gives up once it
        // reaches the message without finding one.
        while (reacting.mouseListeners.isEmpty()) {
            if (reacting === pinned.component) return null
            reacting = reacting.parent ?: return null
        }
        val at = SwingUtilities.convertPoint(pinned.component, localX, localY, reacting)
        // With origin = point − at, a forwarded e.x − origin.x equals at.x, which is the position
        // in the target's own coordinates.
        return Target(reacting, Point(point.x - at.x, point.y - at.y))
    }

    private fun forward(e: MouseEvent, target: Target) {
        target.component.dispatchEvent(
            MouseEvent(
                target.component, e.id, e.`when`, e.modifiersEx,
                e.x - target.origin.x, e.y - target.origin.y,
                e.clickCount, e.isPopupTrigger, e.button,
            )
        )
    }

    /**
     * The view scrolls so the message top sits at the viewport top, limited to the range from 0 to
     * the maximum scroll.
     */
    private fun scrollPinnedIntoView(pinned: Pinned) {
        val viewport = scrollPane.viewport
        val view = viewport.view ?: return
        val top = SwingUtilities.convertPoint(pinned.component, 0, 0, view).y
        val maxY = (view.height - viewport.height).coerceAtLeast(0)
        viewport.viewPosition = Point(viewport.viewPosition.x, top.coerceIn(0, maxY))
    }

    /**
     * The result is true only when every ancestor up to view is visible and view is actually
     * reached.
     */
    private fun isDisplayedIn(component: JComponent, view: JComponent): Boolean {
        var c: Component? = component
        while (c != null && c !== view) {
            if (!c.isVisible) return false
            c = c.parent
        }
        return c === view
    }

    private fun viewportArea(): Rectangle {
        val viewport = scrollPane.viewport
        val origin = SwingUtilities.convertPoint(viewport, 0, 0, this)
        return Rectangle(origin.x, origin.y, viewport.width, viewport.height)
    }

    private fun maxPinnedHeight(viewport: Rectangle) = (viewport.height * MAX_HEIGHT_RATIO).toInt()

    private fun widthLeftOfScrollBar(viewport: Rectangle): Int {
        val scrollBar = scrollPane.verticalScrollBar
        if (scrollBar?.isVisible != true) return viewport.width
        // Example: a viewport at x 0 that is 400 wide, with a 12-wide bar at x 390, gives over 10
        // and a width of 390.
        val over = (scrollPane.viewport.x + viewport.width - scrollBar.x).coerceIn(0, scrollBar.width)
        return viewport.width - over
    }

    private fun Color.transparent() = Color(red, green, blue, 0)

    companion object {
        private const val MAX_HEIGHT_RATIO = 0.4f
        private const val FADE_HEIGHT = 22
        private const val DISSOLVE_HEIGHT = 16
        private const val NO_NEXT_MESSAGE = -1
    }
}
