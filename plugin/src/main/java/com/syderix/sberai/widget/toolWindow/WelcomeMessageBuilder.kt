/*
 * Builds the chat welcome card as a new panel on each call. The card has a header row with the
 * logo and bold name, a large bold greeting, and an HTML body of usage tips. Inner panels are
 * non-opaque, so the RoundedPanel wrapper alone paints the assistant background. The commands
 * paragraph is spliced into the HTML only when CHAT_COMMANDS is enabled at build time.
 */
package com.syderix.sberai.widget.toolWindow

import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.Box
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

object WelcomeMessageBuilder {
    fun build(): JPanel {
        val messagePanel = JPanel(VerticalLayout(JBUI.scale(10)))
        val contentPanel = JPanel(FlowLayout(FlowLayout.LEADING, 0, 0))
        // The bottom padding separates the header from the greeting; the flow layout uses zero
        // gaps, so the 4-pixel strut below is the only space between logo and name.
        contentPanel.border = JBUI.Borders.emptyBottom(8)
        contentPanel.isOpaque = false

        val logoLabel = JLabel(TellaVanIcons.chatLogo)
        // Set in raw pixels, unlike the 10-pixel gap of messagePanel, which is scaled.
        logoLabel.preferredSize = Dimension(16, 16)
        contentPanel.add(logoLabel)

        contentPanel.add(Box.createHorizontalStrut(4))

        val tellaVanLabel = JLabel("TellaVan")
        // Derived from the label's own font, so only the weight changes while family and size
        // follow the theme.
        tellaVanLabel.font = Font(tellaVanLabel.font.fontName, Font.BOLD, tellaVanLabel.font.size)
        contentPanel.add(tellaVanLabel)
        messagePanel.isOpaque = false
        messagePanel.add(contentPanel)

        // Word wrapping lets the greeting reflow with the panel width; it is read-only and
        // transparent so it behaves as a label.
        val ta = JBTextArea("Welcome to TellaVan Chat!")
        ta.wrapStyleWord = true
        ta.lineWrap = true
        ta.isOpaque = false
        ta.isEditable = false
        ta.font = Font("Arial", Font.BOLD, 16)
        messagePanel.add(ta)


        // Raw string indentation and blank lines collapse when rendered as HTML, so the line
        // breaks come only from the br tags.
        val commands = """
     We also offer the following short commands for quick code execution:<br/><br/>
      
     • <b>/doc</b>: For generating documentation on the go.<br/>
     • <b>/test</b>: To assist you with testcase generation.<br/>
     • <b>/explain</b>: Quick and short explanations for your code.<br/>
     • <b>/explain_step_by_step</b>: Detailed, step-by-step walkthrough of your code.<br/><br/><br/>
    """


        // When CHAT_COMMANDS is off, the interpolation inserts an empty string and the text runs
        // straight from the AI note to the feedback request.
        val htmlText = """
     <font face="Arial">To help with your coding tasks, TellaVan is here for you.<br/>
     Feel free to pose any questions or incorporate TellaVan Chat to interact with your current code in the following ways:<br/><br/>
      
     1. Select the block of code you are focused on and type what you want TellaVan should do about it. For example: "Explain this block of code".<br/>
     2. Enter an instruction for TellaVan to apply to all code in your currently opened tab, then press ⌘+enter for Mac or control+enter for Windows.<br/>
     Note that as TellaVan Chat runs on artificial intelligence, it could present unexpected results or occasional mistakes.<br/><br/><br/>
    ${if (Feature.CHAT_COMMANDS.isEnabled()) commands else ""}
     Please make it a point to confirm any code produced by AI and remember to share feedback. Your comments enable us to enhance TellaVan's capabilities.
    """
        // The text/html content type makes Swing render the markup; editing is turned off so the
        // pane stays a read-only display.
        val editorPane = JEditorPane("text/html", htmlText)
        editorPane.isEditable = false
        editorPane.isOpaque = false
        messagePanel.add(editorPane)

        // Wrapping gives the card its rounded shape and the assistant background color.
        return RoundedPanel(
            messagePanel,
            backgroundColor = ChatUtils.ASSISTANT_BACKGROUND_COLOR
        )
    }
}
