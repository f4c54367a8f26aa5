package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.ui.components.JBScrollPane
import java.awt.Point
import javax.swing.SwingUtilities
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Manages scrolling behavior for chat container.
 * 
 * Handles:
 * - Auto-scroll to bottom on content update
 * - Auto-disable when user scrolls up
 * - Auto-enable when user scrolls back to bottom
 * - Programmatic scroll detection
 * - Position restoration after content update
 */
class ScrollController(private val scrollPane: JBScrollPane) {
    
    private var autoScroll = true
    private var programmaticScroll = false
    private var lastScrollValue = 0
    
    private var deferredRestoreY: Int? = null
    private var deferredRestorePending = false
    
    init {
        scrollPane.verticalScrollBar.addAdjustmentListener { e ->
            if (programmaticScroll) return@addAdjustmentListener
            val newValue = e.value
            // Content growth changes the maximum but not the value. Skipping that event keeps
            // auto-scroll from being re-evaluated while the view is not moving.
            if (newValue == lastScrollValue) return@addAdjustmentListener
            lastScrollValue = newValue

            val wasAutoScroll = autoScroll
            autoScroll = isAtBottom()
            // Once the user returns to the bottom, drop any pending restore so it cannot pull the
            // view back up.
            if (!wasAutoScroll && autoScroll) {
                deferredRestoreY = null
            }
        }
    }
    
    /**
     * Returns true if auto-scroll is currently enabled.
     * Auto-scroll is automatically disabled when user scrolls up (unless near bottom).
     */
    fun autoscrollEnabled(): Boolean = autoScroll
    
    /**
     * Returns true if currently scrolling programmatically.
     * Used to prevent auto-disable during programmatic scroll.
     */
    fun scrollingToEnd(): Boolean = programmaticScroll
    
    /**
     * Scrolls to the bottom of the container and enables auto-scroll.
     */
    fun scrollToEnd() {
        autoScroll = true
        deferredRestoreY = null
        performScrollToEnd()
    }

    /**
     * Called after content update. Scrolls to end if auto-scroll is enabled,
     * otherwise saves the current position for later restoration.
     */
    fun scrollToEndIfNeeded() {
        if (autoScroll) {
            performScrollToEnd()
        } else {
            scheduleDeferredRestore(scrollPane.viewport.viewPosition.y)
        }
    }
    
    /**
     * Checks if the scroll position is near the bottom.
     * Used to decide whether auto-scroll stays enabled after a user scroll.
     */
    private fun isAtBottom(): Boolean {
        val sb = scrollPane.verticalScrollBar
        // Example: value 900, visibleAmount 100, maximum 1020 gives 1000 >= 990, so this counts as
        // at bottom.
        return sb.value + sb.visibleAmount >= sb.maximum - BOTTOM_THRESHOLD
    }
    
    private fun performScrollToEnd() {
        programmaticScroll = true
        try {
            // Validate first so the maximum includes newly added content. Otherwise the scroll
            // stops at the old bottom.
            scrollPane.parent?.validate()
            scrollPane.validate()
            scrollPane.verticalScrollBar.value = scrollPane.verticalScrollBar.maximum
        } finally {
            programmaticScroll = false
        }
    }
    
    /**
     * Schedules position restoration after content update.
     * 
     * The restoration runs later on the event dispatch thread via invokeLater();
     * repeated calls before it runs only update the target position.
     */
    private fun scheduleDeferredRestore(targetY: Int) {
        deferredRestoreY = targetY
        // Only one invokeLater is queued at a time. Later calls just overwrite the target.
        if (deferredRestorePending) return
        deferredRestorePending = true

        SwingUtilities.invokeLater {
            deferredRestorePending = false
            // Null if scrollToEnd or a return to the bottom cleared the target after scheduling.
            val restoreY = deferredRestoreY ?: return@invokeLater
            deferredRestoreY = null

            if (programmaticScroll) return@invokeLater

            val currentY = scrollPane.viewport.viewPosition.y
            if (currentY != restoreY) {
                // The restored position is not the bottom, so auto-scroll stays off.
                autoScroll = false
                withProgrammaticScroll {
                    restorePosition(restoreY)
                }
            }
        }
    }
    
    /**
     * Executes a block with programmatic scroll flag set.
     * Used to prevent scroll position changes from triggering auto-disable logic.
     */
    private fun withProgrammaticScroll(block: () -> Unit) {
        programmaticScroll = true
        try {
            block()
        } finally {
            programmaticScroll = false
        }
    }
    
    private fun restorePosition(targetY: Int) {
        val vp = scrollPane.viewport
        val contentHeight = vp.view?.height ?: 0
        val viewportHeight = vp.height
        // Example: content 800, viewport 500 gives a max of 300. Content shorter than the viewport
        // gives 0.
        val maxScrollY = (contentHeight - viewportHeight).coerceAtLeast(0)

        val clampedY = targetY.coerceIn(0, maxScrollY)
        if (vp.viewPosition.y != clampedY) {
            vp.viewPosition = Point(vp.viewPosition.x, clampedY)
        }
    }
    
    companion object {
        /** Pixels from bottom considered "at bottom" for auto-scroll detection */
        private const val BOTTOM_THRESHOLD = 30
    }
}
