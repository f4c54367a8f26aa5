/*
 * Builds the chat settings screen as a Swing panel and writes each control's change straight into
 * the settings object of ChatSettingsService, so nothing waits for a save step. The init block
 * attaches the listeners, then lays out the form and a toolbar, and shows some sections only when
 * their Feature flag is enabled. populate() copies the stored values back into the controls, and
 * the listeners then write those same values back. The font size is checked twice:
 * FontSizeDocumentFilter blocks any non-positive or non-numeric text, and the document listener
 * rejects values outside 1..100.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.layout.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.service.chat.infra.ChatHistoryService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedTextArea
import com.syderix.sberai.widget.common.SwitchButton
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

class ChatSettingsPanel(
    val project: Project,
    val root: ChatRoot
) : JPanel(BorderLayout()) {

    /**
     * Starts with the label font size as text until populate() loads the stored value.
     */
    private val fontSizeTextField = RoundedTextArea(UIUtil.getLabelFont().size.toString())
    /**
     * The list of model ids is read once, at construction, so models added later do not appear
     * until a new panel is built.
     */
    private val chatModelCombo = JComboBox<Any?>(
        AppSettingsService.getInstance().chatModelSettings.stream().map { obj -> obj.id }.toArray()
    )
    private val allowImprovementsSwitch = SwitchButton()
    private val showTime12HSwitch = SwitchButton()
    private val commandLanguageBlock = CommandLanguageBlock()
    private val enableParamsSwitch = SwitchButton()

    init {
        // Shared check for every document change: text that is not a number, such as the empty
        // text left after deleting everything, is ignored and the last stored size stays; a number
        // outside 1..100 resets the field; anything else is stored.
        val runnable = Runnable {
            val fontSize = fontSizeTextField.text?.toIntOrNull()
            if (fontSize != null) {
                fontSizeTextField.let {
                    if (fontSize !in 1..100) {
                        // The reset is posted with invokeLater because a Swing document cannot be
                        // changed from inside its own listener notification; for example, typing
                        // "150" shows briefly and is then replaced by the label font size.
                        SwingUtilities.invokeLater { it.text = UIUtil.getLabelFont().size.toString() }
                        // Leaves the Runnable early so an out-of-range size is never written to
                        // the settings.
                        return@Runnable
                    }
                }
                service<ChatSettingsService>()
                    .settings.fontSize = fontSize
            }
        }
        // All three document events run the same check, so typing, deleting and setText are
        // handled the same way.
        fontSizeTextField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) {
                runnable.run()
            }

            override fun removeUpdate(e: DocumentEvent) {
                runnable.run()
            }

            override fun changedUpdate(e: DocumentEvent) {
                runnable.run()
            }
        })
        // The safe cast means a selection that is not a String stores null as the chat model id.
        chatModelCombo.addActionListener {
            service<ChatSettingsService>()
                .settings
                .chatModelId = chatModelCombo.selectedItem as? String
        }
        // Each switch writes only its own flag, whenever its selection event fires.
        allowImprovementsSwitch.addEventSelected {
            service<ChatSettingsService>()
                .settings.useAllowImprovements = allowImprovementsSwitch.isSelected
        }

        showTime12HSwitch.addEventSelected {
            service<ChatSettingsService>()
                .settings.useTime12h = showTime12HSwitch.isSelected
        }

        enableParamsSwitch.addEventSelected {
            service<ChatSettingsService>()
                .settings.commandParamsEnabled = enableParamsSwitch.isSelected
        }
        val dialogPanel = panel {
            titledRow("General Settings") {
                row("Font size") {
                    (fontSizeTextField.document as AbstractDocument).documentFilter = FontSizeDocumentFilter()
                    // Gap 0 and an empty border keep the field, the spacer and the button tightly
                    // packed.
                    val fontSizePanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
                    fontSizePanel.border = JBUI.Borders.empty(2)
                    fontSizePanel.add(fontSizeTextField)
                    fontSizePanel.add(Box.createHorizontalStrut(8))
                    val baseFontSizeButton = RoundedButton(
                        text = "Use Default",
                        backgroundColor = ChatUtils.COMPONENT_BACKGROUND_COLOR
                    )
                    baseFontSizeButton.isBorderPainted = true
                    // Setting the text passes through the document filter and the document
                    // listener, so the default size is also saved to the settings.
                    baseFontSizeButton.addActionListener {
                        fontSizeTextField.text = UIUtil.getLabelFont().size.toString()
                        fontSizeTextField.updateUI()
                    }
                    fontSizePanel.add(baseFontSizeButton)
                    component(fontSizePanel)
                }

                row("Chat model:") {
                    component(chatModelCombo)
                }
            }
            // The flag is read only while the panel is built; the command controls still exist,
            // and populate() still sets them, even when this section is not shown.
            if (Feature.CHAT_COMMANDS.isEnabled) {
                titledRow("Short Commands") {
                    // Empty rows only add vertical space between groups.
                    row("") {}
                    row("Language:") {
                        component(ContextHelpLabel.create(LANG_HINT))
                    }
                    row(null as JLabel?) {
                        component(commandLanguageBlock)
                    }
                    row("") {}
                    row("Enable parameters selection:") {
                        component(UiUtils.settingsPanel(enableParamsSwitch, ENABLE_PARAMS))
                    }
                }
            }
            titledRow("Advanced Settings") {
                row("") {}
                row("Clear all chats") {
                    val clearButton = RoundedButton(text = "Clear")
                    clearButton.isBorderPainted = true
                    // Deletes every chat in this project's history service and then switches root
                    // to the chat view.
                    clearButton.addActionListener {
                        project.service<ChatHistoryService>().deleteAllChats()
                        root.showChat()
                    }
                    component(clearButton)
                }
                // The improvements and 12-hour switches are shown only when CHAT_DUMP is enabled.
                if (Feature.CHAT_DUMP.isEnabled) {
                    row("") {}
                    row("Allow CodeChat improvements") {
                        component(
                            UiUtils.settingsPanel(allowImprovementsSwitch, IMPROVEMENTS_DISCLAIMER)
                        )
                    }
                    row("") {}
                    row("Use 12-hour time format") {
                        component(
                            UiUtils.settingsPanel(showTime12HSwitch, "Show time in 12-hour format")
                        )
                    }
                }
            }
        }
        // The form scrolls inside the centre area, with the toolbar fixed above it.
        val scrollPanel = JScrollPane(dialogPanel)
        scrollPanel.border = JBUI.Borders.empty(4, 8, 4, 8)
        add(scrollPanel, BorderLayout.CENTER)
        val toolBar = buildToolbar()
        add(toolBar, BorderLayout.NORTH)
    }

    /**
     * Loads stored settings into the controls; each assignment can fire that control's listener,
     * which writes the same value back.
     */
    fun populate() {
        val settings = service<ChatSettingsService>().settings
        this.commandLanguageBlock.populate(settings)
        // This text also goes through FontSizeDocumentFilter, so a stored value of zero or less is
        // rejected and the field keeps its previous text.
        this.fontSizeTextField.text = settings.fontSize.toString()
        if (settings.chatModelId != null) {
            this.chatModelCombo.selectedItem = settings.chatModelId
        } else {
            // With no stored model id, the first configured model is selected, or null if none are
            // configured.
            this.chatModelCombo.selectedItem = AppSettingsService.getInstance().chatModelSettings.stream()
                .map { it.id }.findFirst().orElse(null)
        }
        this.enableParamsSwitch.isSelected = settings.commandParamsEnabled
        this.allowImprovementsSwitch.isSelected = settings.useAllowImprovements
        this.showTime12HSwitch.isSelected = settings.useTime12h
    }

    /**
     * Builds the top bar: a saved-chats button, an optional settings button and the logo.
     */
    private fun buildToolbar(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        val settingsButton = RoundedButton(TellaVanIcons.Settings)
        settingsButton.toolTipText = SETTINGS_BUTTON_TIP
        // This button leaves the settings view by going back to whichever view root showed before.
        settingsButton.addActionListener { _ ->
            root.showPrevious()
        }
        val savedChatsButton = RoundedButton(TellaVanIcons.Menu)
        savedChatsButton.toolTipText = SAVED_CHATS_BUTTON_TIP
        savedChatsButton.addActionListener {
            root.showChatList()
        }
        val left = JPanel(FlowLayout(FlowLayout.RIGHT))
        left.isOpaque = false
        left.add(savedChatsButton)
        // Added without a constraint, so BorderLayout puts this panel in the centre, while
        // centerPanel goes to the west.
        panel.add(left)
        val centerPanel = JPanel(FlowLayout(FlowLayout.RIGHT))
        centerPanel.isOpaque = false
        // The settings button is shown only when CHAT_COMMANDS or CHAT_BETA is enabled.
        if (Feature.CHAT_COMMANDS.isEnabled || Feature.CHAT_BETA.isEnabled) {
            centerPanel.add(settingsButton)
        }
        val logo = JLabel(TellaVanIcons.Logo)
        logo.border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        centerPanel.add(logo)
        panel.add(centerPanel, BorderLayout.WEST)
        return panel
    }

    /**
     * Fixed user-facing strings; the public ones can be read from outside this class.
     */
    companion object {
        private const val LANG_COMBO_DEF_VALUE = "LangComboDefValue"
        private const val ENABLE_PARAMS = "When running the command, you will be prompted " +
                "to select the unit testing and mock engine options, otherwise the default values will be used for each programming language."
        const val IMPROVEMENTS_DISCLAIMER =
            "I hereby confirm and agree TellaVan uses my CodeChat dialogues to improve the product."
        const val CLEAR_ALL_CHATS_BUTTON_TIP = "Clear all chats"
        const val LANG_HINT = "Natural language of generated output from short command execution"
        const val SEND_HOVER_TEXT = "Enter: send message<br>Shift+Enter: new line"
        const val INTERRUPT_HOVER_TEXT = "Enter: interrupt message"
        const val DELETE_CHAT_BUTTON_TIP = "Delete chat"
        const val NEW_CHAT_BUTTON_TIP = "New chat"
        const val EXPORT_CHAT_BUTTON_TIP = "Export chat"
        const val CLEAR_CHAT_BUTTON_TIP = "Clear chat"
        const val SAVED_CHATS_BUTTON_TIP = "Saved chats"
        const val BACK_TO_LAST_CHAT_BUTTON_TIP = "Back to last chat"
        const val SETTINGS_BUTTON_TIP = "Chat settings"
    }

    // Accepts an insertion only if the current text followed by the new text forms a positive
    // integer, and a replacement only if the resulting text forms a positive integer
    class FontSizeDocumentFilter : DocumentFilter() {
        override fun insertString(
            fb: FilterBypass,
            offset: Int,
            string: String,
            attr: AttributeSet?
        ) {
            // Checks the whole current text with the new string appended: "1" plus "2" gives 12
            // and is accepted, while "-" and a lone "0" fail, since 0 is not greater than zero.
            val newStr = fb.document.getText(0, fb.document.length) + string
            val number = newStr.toIntOrNull()
            if (number != null && number > 0) {
                fb.insertString(offset, string, attr)
            }
        }

        override fun replace(
            fb: FilterBypass,
            offset: Int,
            length: Int,
            text: String,
            attrs: AttributeSet?
        ) {
            // The check is on the text the replacement would produce. With "12" selected and
            // replaced by "5", the check is on "5". JTextComponent.setText
            // also passes through this method.
            val current = fb.document.getText(0, fb.document.length)
            // Rebuilds the text as it would look after the replacement: the part before offset,
            // then the new text, then the part after the replaced length.
            val newStr = current.substring(0, offset) + text + current.substring(offset + length)
            val number = newStr.toIntOrNull()
            // A rejected replacement leaves the document unchanged; for example, selecting all and
            // typing "0" does nothing. Deletions are not filtered, so the field can still become
            // empty, and the document listener ignores that.
            if (number != null && number > 0) {
                fb.replace(offset, length, text, attrs)
            }
        }
    }
}
