/*
 * Builds the small Swing pieces that label one chat context file in a panel. It shows the current
 * file, a line range for a selection, or a file name with an optional image icon.
 * buildContextFilePanel picks the layout from the kind of ContextFile and uses imageLeadingIcon
 * and displayFileName for ordinary files.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.Wrapper
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.chat.util.ChatImages
import com.syderix.sberai.widget.toolWindow.chat.util.ImagePreviewIcon
import javax.swing.JComponent

/**
 * Fills the receiver panel in place; the current-file case returns early, so only other files
 * reach the icon-and-name layout at the end.
 */
internal fun BorderLayoutPanel.buildContextFilePanel(contextFile: ContextFile) {
    if (contextFile is ContextFile.Current) {
        // With no selection, the shortened file name sits on the left, followed by a dimmed
        // "current file" label.
        if (contextFile.selectedText == null) {
            addToLeft(JBLabel(contextFile.displayFileName(), UIUtil.ComponentStyle.REGULAR))
            addToCenter(JBLabel(" " + TellaVanBundle.message("giga.code.chat.context.file.current"), UIUtil.ComponentStyle.REGULAR).apply {
                foreground = UIUtil.getContextHelpForeground()
            })
            return
        }
        addToLeft(JBLabel(TellaVanBundle.message("giga.code.chat.context.file.selection") + " ", UIUtil.ComponentStyle.REGULAR))
        // A selection shows its line range instead of a name, for example startLine 3 and endLine
        // 7 give "3-7".
        addToCenter(JBLabel(contextFile.startLine.toString() + "-" + contextFile.endLine, UIUtil.ComponentStyle.REGULAR).apply {
            foreground = UIUtil.getContextHelpForeground()
        })
        return
    }
    imageLeadingIcon(contextFile)?.let { addToLeft(it) }
    addToCenter(JBLabel(contextFile.displayFileName(), UIUtil.ComponentStyle.REGULAR))
}

/**
 * Returns null for anything that is not an image backed by a virtual file, so callers add nothing
 * to the left.
 */
internal fun imageLeadingIcon(contextFile: ContextFile): JComponent? {
    if (contextFile !is ContextFile.WithVirtualFile || !ChatImages.isImageContext(contextFile)) return null

    val iconLabel = if (ChatImages.imagesSupported()) {
        val preview = ImagePreviewIcon.load(contextFile.file, JBUI.scale(16))
        // A 16-pixel preview scaled for the screen is shown when it loads; when the load yields
        // null, the warning icon is used instead.
        JBLabel(preview ?: TellaVanIcons.warning)
    } else {
        JBLabel(AllIcons.General.Error).apply {
            toolTipText = TellaVanBundle.message("giga.code.chat.context.image.not.supported.tooltip")
        }
    }

    // The right padding of 4 keeps the icon off the file name placed in the center.
    return Wrapper(iconLabel).apply {
        border = JBUI.Borders.emptyRight(4)
    }
}

/**
 * Names over 30 characters are cut at the end with an ellipsis.
 */
internal fun ContextFile.displayFileName(): String = StringUtil.shortenTextWithEllipsis(shortName, 30, 0)
