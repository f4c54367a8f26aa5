/*
 * Provides a read-only, transparent HTML pane whose content and font come from subclasses. A
 * caller invokes update to render body, give links the theme link colour without underline, and
 * relayout. Copied selection is exported as HTML and stripped of tags. If that fails, the default
 * plain selection is used.
 */
package com.syderix.sberai.ui

import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ColorUtil
import com.intellij.ui.components.JBHtmlPane
import com.intellij.ui.components.JBHtmlPaneConfiguration
import com.intellij.ui.components.JBHtmlPaneStyleConfiguration
import com.intellij.util.ui.JBUI
import java.awt.Font
import java.io.StringWriter
import javax.swing.text.DefaultCaret
import javax.swing.text.html.HTMLDocument

abstract class HtmlPanel : JBHtmlPane(JBHtmlPaneStyleConfiguration.builder().build(),
    JBHtmlPaneConfiguration.builder().build()) {
    init {
        isEditable = false
        isOpaque = false
        // Makes the pane apply the component's own font and foreground to the HTML.
        putClientProperty("JEditorPane.honorDisplayProperties", true)
        addHyperlinkListener(FilteringHyperlinkListener())
        inheritsPopupMenu = true
    }

    /**
     * Writes the selected range through the editor kit so the selected HTML is serialized, then
     * removes the tags. Any exception falls back to the superclass result.
     */
    override fun getSelectedText(): String? = runCatching {
        document.let { doc ->
            val start = doc.createPosition(selectionStart)
            val end = doc.createPosition(selectionEnd)
            val writer = StringWriter(end.offset - start.offset)
            editorKit.write(writer, doc, start.offset, end.offset - start.offset)
            StringUtil.removeHtmlTags(writer.toString())
        }
    }.getOrNull() ?: super.getSelectedText()

    protected abstract val body: String

    protected abstract val bodyFont: Font

    /**
     * The caret policy is reapplied after each look-and-feel change, so setting text never moves
     * the caret or scrolls the view.
     */
    override fun updateUI() {
        super.updateUI()
        (caret as DefaultCaret).updatePolicy = DefaultCaret.NEVER_UPDATE
    }

    private fun setBody(text: String) = setText(text)

    fun update() {
        setBody(body)
        // Runs after setText so the new content picks up the link rule. Each call adds another
        // rule with the current theme colour.
        customizeLinksStyle()
        revalidate()
        repaint()
    }

    private fun customizeLinksStyle() {
        // Leaves link styling unchanged when the document is not an HTMLDocument.
        document.let { if (it is HTMLDocument) it else null }?.also { document ->
            val linkColor = "#" + ColorUtil.toHex(JBUI.CurrentTheme.Link.Foreground.ENABLED)
            document.styleSheet.addRule("a { color: $linkColor; text-decoration: none;}")
        }
    }
}
