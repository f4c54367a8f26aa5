/*
 * Draws a fixed-size circular progress indicator as a Swing component: a faint full ring, a
 * clockwise arc starting at the top that covers the current fraction, and a checkmark once the
 * fraction reaches 1 with no failures flagged. Callers drive it through setProgress, which either
 * jumps straight to the new value or starts a Swing timer that eases the drawn value toward it
 * over about 900 ms. The arc and checkmark read only animatedProgress, and each timer tick updates
 * that value and requests a repaint.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.Disposable
import com.intellij.ui.JBColor
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import javax.swing.JComponent
import javax.swing.Timer
import kotlin.jvm.JvmOverloads

class ProgressIcon @JvmOverloads constructor(
    private var progress: Float = 0f,
    private val size: Int = 48,
    private val strokeWidth: Float = 2f,
    private val backgroundColor: Color = JBColor(Color(128, 128, 128, 51), Color(128, 128, 128, 51)),
    private val progressColor: Color = JBColor(Color(0x4d, 0xaa, 0xfc), Color(0x4d, 0xaa, 0xfc)),
    private val checkmarkColor: Color = JBColor(Color(0x4d, 0xaa, 0xfc), Color(0x4d, 0xaa, 0xfc))
) : JComponent(), Disposable {
    /**
     * Value actually painted; it lags behind progress while an animation runs and starts equal to
     * the constructor value.
     */
    private var animatedProgress: Float = progress
    private var animationTimer: Timer? = null
    /**
     * Suppresses the checkmark at full progress; every setProgress call sets it, so omitting the
     * argument clears it.
     */
    private var hasFailures = false

    init {
        // All three size hints are pinned to size, so layouts keep the component square at that
        // size.
        preferredSize = Dimension(size, size)
        minimumSize = Dimension(size, size)
        maximumSize = Dimension(size, size)
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // Drawing uses a copy so the hints and strokes set here do not leak into the caller's
        // Graphics; the copy is disposed at the end.
        val g2d = g.create() as Graphics2D

        // Enable anti-aliasing
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        )
        g2d.setRenderingHint(
            RenderingHints.KEY_STROKE_CONTROL,
            RenderingHints.VALUE_STROKE_PURE
        )

        val centerX = width / 2f
        val centerY = height / 2f
        // The radius comes from size rather than the actual width and is inset by the stroke width
        // so the ring stays inside the bounds; with the defaults it is 48/2 - 2 = 22.
        val radius = size / 2f - strokeWidth

        // Draw background circle
        g2d.color = backgroundColor
        g2d.stroke = BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val backgroundCircle = Ellipse2D.Float(
            centerX - radius,
            centerY - radius,
            radius * 2,
            radius * 2
        )
        g2d.draw(backgroundCircle)

        // Draw progress arc
        if (animatedProgress > 0) {
            g2d.color = progressColor
            val sweepAngle = -360f * animatedProgress // Negative for clockwise progress
            // A start angle of 90 is the top in Java2D, where positive angles turn
            // counterclockwise; progress 0.25 gives a sweep of -90, ending at the right.
            val progressArc = Arc2D.Float(
                centerX - radius,
                centerY - radius,
                radius * 2,
                radius * 2,
                90f, // Start from top
                sweepAngle,
                Arc2D.OPEN
            )
            g2d.draw(progressArc)
        }

        // Draw checkmark if complete
        if (animatedProgress >= 1f && !hasFailures) {
            g2d.color = checkmarkColor
            g2d.stroke = BasicStroke(strokeWidth * 0.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)

            // The checkmark spans 30% of size (14.4 px at 48) and is centred on the component: a
            // short stroke down-right, then a longer one up-right.
            val checkSize = size * 0.3f
            val checkPath = Path2D.Float().apply {
                moveTo(centerX - checkSize / 2, centerY)
                lineTo(centerX - checkSize / 6, centerY + checkSize / 3)
                lineTo(centerX + checkSize / 2, centerY - checkSize / 3)
            }

            g2d.draw(checkPath)
        }

        g2d.dispose()
    }

    override fun dispose() {
    }

    /**
     * Update progress with optional smooth animation
     * @param newProgress Progress value between 0.0 and 1.0
     * @param animated Whether to animate the progress change
     */
    fun setProgress(newProgress: Float, animated: Boolean = true, hasFailures : Boolean = false) {

        this.hasFailures = hasFailures

        if (animated) {
            animateToProgress(newProgress)
        } else {
            // Stopping any running animation keeps its later ticks from overwriting the value set
            // here.
            animationTimer?.stop()
            progress = newProgress
            animatedProgress = progress
            repaint()
        }
    }

    /**
     * Animate progress smoothly using easing function
     */
    private fun animateToProgress(targetProgress: Float) {
        // Only one timer runs at a time, and a new animation starts from wherever the previous one
        // left the drawn value.
        animationTimer?.stop()

        val startProgress = animatedProgress
        val progressDiff = targetProgress - startProgress
        val animationDuration = 900 // milliseconds
        val frameRate = 60 // fps
        // 900 * 60 / 1000 = 54 frames, fired every 16 ms (1000 / 60 in integer division).
        val totalFrames = (animationDuration * frameRate / 1000)
        var currentFrame = 0

        animationTimer = javax.swing.Timer(1000 / frameRate) { e ->
            currentFrame++

            // Easing function (ease-in-out)
            val t = currentFrame.toFloat() / totalFrames
            // Quadratic ease-in-out: t = 0.25 gives 0.125, t = 0.5 gives 0.5, and t = 0.75 gives
            // 0.875.
            val easedProgress = if (t < 0.5f) {
                2 * t * t
            } else {
                1 - 2 * (1 - t) * (1 - t)
            }

            animatedProgress = startProgress + progressDiff * easedProgress

            if (currentFrame >= totalFrames) {
                // On the last frame the value snaps exactly to the target, so float rounding
                // cannot leave it slightly off, and the timer then stops itself.
                animatedProgress = targetProgress
                (e.source as javax.swing.Timer).stop()
            }

            repaint()
        }

        animationTimer?.start()
    }

}
