/*
 * Chat item that shows an error message as HTML in a translucent rounded panel, with an error icon
 * and an optional retry button under the text. Callers fill the text through setText and switch
 * the button on or off through the constructor or setRetriable. When retriable, a hierarchy
 * listener makes the retry button the root pane's default button while the panel is showing, so
 * Enter triggers onRetry. The listener is installed at most once, and hierarchyListenerAdded
 * records that.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ui.ColorUtil
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.HierarchyEvent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.HTMLEditorKit

/**
 * Chat item panel used to display error message.
 */
class ErrorItemPanel(retriable: Boolean = false, onRetry: () -> Unit = {}) : JPanel(BorderLayout()), HasFont {

    companion object {
        /**
         * Same hue as TEXT_COLOR, but with alpha 41 out of 255, so the panel is a faint tint
         * behind the text.
         */
        private val BACKGROUND_COLOR = Color(229, 87, 101, 41)
        private val TEXT_COLOR = Color(229, 87, 101)
        private val LINK_COLOR = Color(106, 155, 250)
        private val RETRY_BG_COLOR = Color(53, 116, 240)
        private val RETRY_TEXT_COLOR = Color.WHITE
    }

    // The border color equals the fill, so the one-pixel border blends into the background.
    private val contentPanel = RoundedPanel(
        layout = BorderLayout(),
        borderInsets = JBUI.insets(12, 12),
        backgroundColor = BACKGROUND_COLOR,
        radius = 36,
        borderThickness = 1,
        borderColor = BACKGROUND_COLOR
    )

    private val textPane = JEditorPane().apply {
        contentType = "text/html"
        isEditable = false
        isOpaque = false

        // Only clicks (ACTIVATED) on links that resolve to a URL open the browser; hover events
        // and unresolved hrefs are ignored.
        addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED && event.url != null) {
                BrowserUtil.browse(event.url)
            }
        }

        foreground = TEXT_COLOR

        // Makes the pane use the font and foreground set on the component for text that the HTML
        // does not style, so setFontSize takes effect.
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)

        (editorKit as? HTMLEditorKit)?.styleSheet?.apply {
            // ColorUtil.toHex returns the hex digits without a leading '#', so it is added here;
            // these rules color body text and links.
            addRule("body { color: #${ColorUtil.toHex(TEXT_COLOR)}; }")
            addRule("a { color: #${ColorUtil.toHex(LINK_COLOR)}; }")
        }
    }

    private val iconLabel =
        JLabel(AllIcons.General.Error).apply {
            verticalAlignment = SwingConstants.TOP
            border = JBUI.Borders.emptyRight(8)
        }

    private val retryButton = object : RoundedButton(
        null,
        text = TellaVanBundle.message("giga.code.chat.retry.button"),
        radius = 16,
        color = RETRY_BG_COLOR,
    ) {

        // Keeps the width computed by RoundedButton but fixes the height at 24 pixels, scaled for
        // the current screen.
        override fun getPreferredSize(): Dimension {
            val preferredSize = super.getPreferredSize()
            return Dimension(preferredSize.width, JBUI.scale(24))
        }

    }.apply {
        iconTextGap = 0
        alignmentY = Component.BOTTOM_ALIGNMENT
        foreground = RETRY_TEXT_COLOR
        isBorderPainted = true
        border = JBUI.Borders.empty(4, 8)

        // Runs the constructor's onRetry callback each time the button is pressed.
        addActionListener { onRetry() }
    }

    private val bottomWrapper = JPanel(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.empty(12, 0, 0, 0)
        add(retryButton, BorderLayout.LINE_START)
    }

    private var hierarchyListenerAdded = false

    init {
        border = JBUI.Borders.empty(12, 2, 0, 2)

        add(contentPanel, BorderLayout.CENTER)

        contentPanel.add(iconLabel, BorderLayout.LINE_START)

        val centerPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(textPane, BorderLayout.CENTER)
            add(bottomWrapper, BorderLayout.SOUTH)
        }

        contentPanel.add(centerPanel, BorderLayout.CENTER)

        // Hides the whole bottom row, not just the button, so no 12-pixel top gap is left when
        // there is no retry.
        bottomWrapper.isVisible = retriable

        // Add hierarchy listener only if retriable
        if (retriable) {
            ensureRetryDefaultButton()
        }
    }

    fun setText(text: String) {
        // Wraps the caller's string in html tags, so the text is parsed as HTML body content and
        // markup characters in it are interpreted.
        textPane.text = "<html>$text</html>"
    }

    fun setRetriable(retriable: Boolean) {
        bottomWrapper.isVisible = retriable

        // Add hierarchy listener only if retriable
        if (retriable) {
            ensureRetryDefaultButton()
        }
    }

    /**
     * Ensures that the button will be added to JRootPane's defaultButton property and removed after panel is removed from screen.
     */
    private fun ensureRetryDefaultButton() {
        // Guards against stacking a second listener when setRetriable(true) is called again. Once
        // added, the listener stays even if retriable is later turned off.
        if (hierarchyListenerAdded) return
        hierarchyListenerAdded = true

        addHierarchyListener { event ->
            if (event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                // Deferred so that isShowing and rootPane reflect the finished hierarchy change
                // rather than an intermediate state.
                SwingUtilities.invokeLater {
                    if (isShowing) {
                        rootPane?.defaultButton = retryButton
                    } else if (rootPane?.defaultButton == retryButton) {
                        rootPane?.defaultButton = null
                    }
                }
            }
        }
    }

    override fun setFontSize(fontSize: Int) {
        textPane.font = TellaVanStyle.fonts.regular.deriveFont(Font.PLAIN, fontSize.toFloat())
    }

    override fun setEnabled(enabled: Boolean) {
        // JPanel.setEnabled does not cascade to children, so the retry button is disabled
        // explicitly.
        retryButton.isEnabled = enabled
        super.setEnabled(enabled)
    }
}
