/*
 * Builds the plugin's Swing settings page and keeps some of its controls bound to live settings.
 * Chat font size, the two chat switches and the agent notification checkboxes save to their
 * settings services as soon as they change. The completion and feature checkboxes, the
 * blocked-commands field and the color panel only hold values: reset() fills them and the getters
 * read them back. populate() loads the saved chat and agent state and enables or disables the
 * notification controls from the IDE's system-notification flag. A SettingsListener subscription
 * keeps the log-out panel's visibility in step with the distribution and auth state. Which form
 * sections appear depends on Feature flags and dev mode, checked once while the panel is built.
 */
package com.syderix.sberai.widget.settings

import com.intellij.notification.impl.NotificationsConfigurationImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.ui.ColorPanel
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.SwingHelper
import com.syderix.sberai.agent.services.SoundLauncherService
import com.syderix.sberai.agent.settings.AgentSettings
import com.syderix.sberai.completion.inline.render.GraphicsUtils
import com.syderix.sberai.service.auth.AuthState
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.settings.SettingsListener
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.ui.dsl.panel
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.util.ValidatorsUtil
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.common.ComboBox
import com.syderix.sberai.widget.common.RoundedTextArea
import com.syderix.sberai.widget.common.SwitchButton
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.LogOutPanel
import com.syderix.sberai.widget.toolWindow.chat.SystemNotificationLinkPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils.COMPONENT_BACKGROUND_COLOR
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils.selectAudioFiles

import java.awt.FlowLayout

import javax.swing.Box
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument

/**
 * advancedSettingsComponent is placed in the form only in dev mode. inResetToDefaults runs from
 * the reset button, which exists only when ON_PREM is off. The instance itself is passed as the
 * Disposable to SettingsListener.subscribe.
 */
internal class AppSettingsComponent(
    advancedSettingsComponent: JComponent,
    inResetToDefaults: Runnable
) : Disposable {

    /**
     * Assigned once, at the end of init, after every section has been added and the listener
     * subscribed; this is the root component the caller embeds.
     */
    val panel: JPanel

    /**
     * The !! makes construction throw if PluginUtils has no project, and every project-level
     * service lookup and the file chooser below use this value.
     */
    private val project: Project = PluginUtils.project!!

    /**
     * The initial text is the style's label font size, which populate() replaces with the saved
     * size. Every document change runs saveHandler, so typing "1" then "2" saves 1 and then 12.
     * The save happens without an Apply step.
     */
    private val fontSizeTextField = RoundedTextArea(TellaVanStyle.fonts.label.size.toString()).apply {
        val saveHandler = Runnable {
            // A setText call first removes the old text and fires this with "", and non-numeric
            // text also yields null; both return without saving.
            val fontSize = text?.toIntOrNull() ?: return@Runnable
            // Out-of-range input such as 0 or 150 is not saved and the text is put back to the
            // default size. The reset is deferred with invokeLater because Swing forbids changing
            // a document from inside its own DocumentListener notification.
            if (fontSize !in 1..100) {
                SwingUtilities.invokeLater { text = TellaVanStyle.fonts.label.size.toString() }
                return@Runnable
            }
            // Writes to the application-level ChatSettingsService; the service is looked up on
            // each change rather than cached.
            service<ChatSettingsService>().settings.fontSize = fontSize
        }
        document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = saveHandler.run()
            override fun removeUpdate(e: DocumentEvent) = saveHandler.run()
            override fun changedUpdate(e: DocumentEvent) = saveHandler.run()
        })
    }
    /**
     * These three path labels have no text of their own to hold. Only their enabled state changes,
     * set by populate() from the system-notification flag and by isEnabledSounds() from the sound
     * setting.
     */
    private val jbLabelPathSoundAgentToolApprovalRequested =
        JBLabel(TellaVanBundle.message("giga.code.agent.notifications.sound.requested.path.text")).apply {
            toolTipText = TellaVanBundle.message("giga.code.agent.notifications.sound.requested.path.tooltip")
        }
    private val jbLabelPathSoundAgentTaskFinished =
        JBLabel(TellaVanBundle.message("giga.code.agent.notifications.sound.finished.path.text")).apply {
            toolTipText = TellaVanBundle.message("giga.code.agent.notifications.sound.finished.path.tooltip")
        }
    private val jbLabelPathSoundError =
        JBLabel(TellaVanBundle.message("giga.code.agent.notifications.sound.error.path.text")).apply {
            toolTipText = TellaVanBundle.message("giga.code.agent.notifications.sound.error.path.tooltip")
        }
    /**
     * The model of this combo box is replaced when requestedUpload completes, and its enabled
     * state follows the same rules as the path labels.
     */
    private val requestedSoundComboBox = ComboBox(
        "chat_window.message.agent_tool_approval_requested_sound_combo"
    )

    /**
     * Plays the REQUESTED sound through the project's SoundLauncherService. populate() and
     * isEnabledSounds() switch this button on or off.
     */
    private val requestedPlay =
        RoundedButton(
            telemetrySupplier = { TelemetryData("chat_window.message.agent_tool_approval_requested_sound_play") },
            text = TellaVanBundle.message("giga.code.agent.notifications.sound.play"),
            color = COMPONENT_BACKGROUND_COLOR
        )
            .apply {
                isBorderPainted = true

                addActionListener {
                    SoundLauncherService.getInstance(project).playSound(SoundLauncherService.NotificationSound.REQUESTED)
                }
            }
    private val requestedUpload =
        RoundedButton(
            telemetrySupplier = { TelemetryData("chat_window.message.agent_tool_approval_requested_sound_upload") },
            text = TellaVanBundle.message("giga.code.agent.notifications.sound.upload"),
            color = COMPONENT_BACKGROUND_COLOR
        )
            .apply {
                isBorderPainted = true

                // Opens the audio chooser first, so the stored path and tooltip are updated before
                // the combo box model is rebuilt.
                addActionListener {
                    selectSoundRequested(this)

                    // Builds the item list from every SoundType title except the entry with
                    // ordinal 1. CUSTOM is then selected.
                    val enumList = SoundLauncherService.SoundType.entries
                        .filter { it.ordinal != 1 }
                        .map { it.title }

                    requestedSoundComboBox.model = DefaultComboBoxModel(enumList.toTypedArray())
                    requestedSoundComboBox.selectedItem = SoundLauncherService.SoundType.CUSTOM.title
                }
                // Starts hidden; the listener and enabled-state handling still apply to it.
                isVisible = false
            }

    /**
     * Text is set by populate(), choosing the enabled or disabled message from the IDE's
     * system-notification flag.
     */
    private var systemNotificationLinkPanel = SystemNotificationLinkPanel()

    /**
     * Each selection event writes straight to the chat settings; populate() sets the starting
     * state from those same settings.
     */
    private val allowImprovementsSwitch = SwitchButton().apply {
        addEventSelected {
            service<ChatSettingsService>().settings.useAllowImprovements = isSelected
        }
    }
    private val showTime12HSwitch = SwitchButton().apply {
        addEventSelected {
            service<ChatSettingsService>().settings.useTime12h = isSelected
        }
    }

    /**
     * Read from the project's AgentSettings here and again in populate(); a click writes the new
     * state back at once.
     */
    private val isShowAgentNotifications = JCheckBox(TellaVanBundle.message("giga.code.agent.notifications.sound.agent.text"))
        .apply {
            isSelected = project.service<AgentSettings>().isShowAgentNotifications

            addActionListener {
                project.service<AgentSettings>().isShowAgentNotifications = isSelected
            }

            toolTipText = TellaVanBundle.message("giga.code.agent.notifications.sound.agent.tooltip")
        }

    /**
     * Besides saving, a click also enables or disables all sound controls to match. It can only be
     * clicked when system notifications are on, because populate() disables it otherwise.
     */
    private val isUseSoundNotifications = JCheckBox(TellaVanBundle.message("giga.code.agent.notifications.sound.text"))
        .apply {
            isSelected = project.service<AgentSettings>().isUseSoundNotifications

            addActionListener {
                project.service<AgentSettings>().isUseSoundNotifications = isSelected
                isEnabledSounds(isSelected)
            }

            toolTipText = TellaVanBundle.message("giga.code.agent.notifications.sound.tooltip")
        }

    private val finishedSoundComboBox = ComboBox(
        "chat_window.message.agent_task_finished_sound_combo"
    )

    private val finishedPlay =
        RoundedButton(
            telemetrySupplier = { TelemetryData("chat_window.message.agent_task_finished_sound_play") },
            text = TellaVanBundle.message("giga.code.agent.notifications.sound.play"),
            color = COMPONENT_BACKGROUND_COLOR
        )
            .apply {
                isBorderPainted = true

                // Same as requestedPlay but plays the FINISHED sound.
                addActionListener {
                    SoundLauncherService.getInstance(project).playSound(SoundLauncherService.NotificationSound.FINISHED)
                }
            }

    private val finishedUpload =
        RoundedButton(
            telemetrySupplier = { TelemetryData("chat_window.message.agent_task_finished_sound_upload") },
            text = TellaVanBundle.message("giga.code.agent.notifications.sound.upload"),
            color = COMPONENT_BACKGROUND_COLOR
        )
            .apply {
                isBorderPainted = true

                // Same sequence as requestedUpload: choose a file and store its path, then rebuild
                // this combo box without ordinal 1 and select CUSTOM.
                addActionListener {
                    selectSoundFinished(this)

                    val enumList = SoundLauncherService.SoundType.entries
                        .filter { it.ordinal != 1 }
                        .map { it.title }

                    finishedSoundComboBox.model = DefaultComboBoxModel(enumList.toTypedArray())
                    finishedSoundComboBox.selectedItem = SoundLauncherService.SoundType.CUSTOM.title
                }
                isVisible = false
            }

    private val errorSoundComboBox = ComboBox(
        "chat_window.message.agent_task_error_sound_combo"
    )

    private val errorPlay =
        RoundedButton(
            telemetrySupplier = { TelemetryData("chat_window.message.agent_task_error_sound_play") },
            text = TellaVanBundle.message("giga.code.agent.notifications.sound.play"),
            color = COMPONENT_BACKGROUND_COLOR
        )
            .apply {
                isBorderPainted = true

                // Same as requestedPlay but plays the ERROR sound.
                addActionListener {
                    SoundLauncherService.getInstance(project).playSound(SoundLauncherService.NotificationSound.ERROR)
                }
            }
    private val errorUpload =
        RoundedButton(
            telemetrySupplier = { TelemetryData("chat_window.message.agent_task_error_sound_upload") },
            text = TellaVanBundle.message("giga.code.agent.notifications.sound.upload"),
            color = COMPONENT_BACKGROUND_COLOR
        )
            .apply {
                isBorderPainted = true

                // Same sequence as requestedUpload, storing the path used for the error sound.
                addActionListener {
                    selectSoundError(this)

                    val enumList = SoundLauncherService.SoundType.entries
                        .filter { it.ordinal != 1 }
                        .map { it.title }

                    errorSoundComboBox.model = DefaultComboBoxModel(enumList.toTypedArray())
                    errorSoundComboBox.selectedItem = SoundLauncherService.SoundType.CUSTOM.title
                }
                isVisible = false
            }

    /**
     * Hidden at first; shouldShowLogOutButton() decides its visibility in populate() and on each
     * settings event.
     */
    private val logOutPanel = LogOutPanel().apply {
        isVisible = false
    }

    /**
     * Enabled only while system notifications are on; see populate().
     */
    private var jbLabelShowAgentNotifications = JBLabel(TellaVanBundle.message("giga.code.agent.notifications.sound.agent.text")).apply {
        toolTipText = TellaVanBundle.message("giga.code.agent.notifications.sound.agent.tooltip")
    }
    private var jbLabelPlaySound = JBLabel(TellaVanBundle.message("giga.code.agent.notifications.sound.text")).apply {
        toolTipText = TellaVanBundle.message("giga.code.agent.notifications.sound.tooltip")
    }

    private val wholeLineReplacementCheckBox = JBCheckBox(
        TellaVanBundle.message("giga.code.preferences.completions.whole.line.replacement")
    )

    private val useLocalContextCheckBox = JBCheckBox(
        TellaVanBundle.message("giga.code.preferences.completions.local.context")
    )

    /**
     * This field, myCloudIdentifyCheckBox and enableTestGenerationCheckBox are assigned in init,
     * before populate() runs, with their tooltips set.
     */
    private val mySendFileNameCheckBox: JBCheckBox

    private val myCloudIdentifyCheckBox: JBCheckBox

    /**
     * Starts selected until reset() applies the stored value.
     */
    private val autoCompletionsCheckBox = JBCheckBox(
        TellaVanBundle.message("giga.code.preferences.completions.auto.mode")
    ).apply {
        isSelected = true
    }

    private val enableTestGenerationCheckBox: JBCheckBox

    /**
     * Forty columns wide; blockedCommands returns its text exactly as typed, with no parsing here.
     */
    private val blockedCommandsTextField = JBTextField(40)

    /**
     * Backs selectedColorRGB and is set by reset().
     */
    private val colorPanel = ColorPanel()
    /**
     * A LinkedHashSet, so validate() visits validators in insertion order without duplicates.
     */
    private val validators: MutableSet<ComponentValidator> = LinkedHashSet()

    /**
     * Kotlin runs property initializers and init blocks in declaration order. populate() is safe
     * here only because every field it touches is declared above this block. Moving such a field
     * below init would leave it null when populate() runs.
     */
    init {
        mySendFileNameCheckBox = JBCheckBox(
            TellaVanBundle.message("giga.code.preferences.completions.features.send.file.name")
        ).apply { toolTipText = TellaVanBundle.message("giga.code.preferences.completions.features.send.file.name.tooltip") }
        myCloudIdentifyCheckBox = JBCheckBox(
            TellaVanBundle.message("giga.code.preferences.features.cloud.identify")
        ).apply { toolTipText = TellaVanBundle.message("giga.code.preferences.features.cloud.identify.tooltip") }
        enableTestGenerationCheckBox = JBCheckBox(
            TellaVanBundle.message("giga.code.preferences.features.unit.test.ai-generation")
        ).apply {
            toolTipText = TellaVanBundle.message("giga.code.preferences.features.unit.test.ai-generation.tooltip")
        }
        populate()

        // Stacks sections top to bottom: tiles, chat general/advanced/notifications, completions,
        // features, an optional dev panel, an optional reset button, and then the log-out panel
        // and a filler.
        val formBuilder = FormBuilder.createFormBuilder()
            .addComponent(SettingsTilesComponent(project))
            .addComponent(
                panel {
                    group(TellaVanBundle.message("giga.code.chat.settings.general.settings")) {
                        row(TellaVanBundle.message("giga.code.chat.settings.general.settings.font.size")) {
                            (fontSizeTextField.document as AbstractDocument).documentFilter = FontSizeDocumentFilter()
                            val fontSizeComponent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                                border = JBUI.Borders.empty(2)
                                add(fontSizeTextField)
                                add(Box.createHorizontalStrut(8))
                                add(RoundedButton(
                                    telemetrySupplier = { TelemetryData("chat_window.settings.font_size_default") },
                                    text = TellaVanBundle.message("giga.code.chat.settings.general.settings.use.default"),
                                    color = COMPONENT_BACKGROUND_COLOR
                                ).apply {
                                    isBorderPainted = true

                                    addActionListener {
                                        // Setting the text fires the document listener, which
                                        // saves the default size to the chat settings just as
                                        // typing would.
                                        fontSizeTextField.text = TellaVanStyle.fonts.label.size.toString()
                                        fontSizeTextField.updateUI()
                                    }
                                })
                            }
                            cell(fontSizeComponent)
                        }
                        // An empty-labelled row used only as vertical spacing before the reset
                        // button.
                        row(" ") { }
                        row {
                            cell(
                                RoundedButton(
                                    telemetrySupplier = { TelemetryData("chat_window.settings.reset_do_not_ask") },
                                    text = TellaVanBundle.message("giga.code.chat.settings.general.settings.reset.do.not.ask"),
                                    color = COMPONENT_BACKGROUND_COLOR
                                ).apply {
                                    isBorderPainted = true

                                    // Sets all three confirmation flags back to true in one click;
                                    // nothing else on the page reflects these flags.
                                    addActionListener {
                                        val chatSettings = service<ChatSettingsService>().settings
                                        chatSettings.showCheckpointRevertDialog = true
                                        chatSettings.checkpointRevertFiles = true
                                        chatSettings.confirmCheckpointDiscard = true
                                    }
                                }
                            )
                        }
                    }
                    // Without CHAT_DUMP the switches are not shown, but they are still built and
                    // populated and keep their listeners.
                    if (Feature.CHAT_DUMP.isEnabled()) {
                        group(TellaVanBundle.message("giga.code.chat.settings.advanced.settings")) {
                            row("") {}
                            row(TellaVanBundle.message("giga.code.chat.settings.advanced.settings.allow.code.chat.improvements")) {
                                cell(
                                    UiUtils.settingsPanel(
                                        allowImprovementsSwitch,
                                        TellaVanBundle.message("giga.code.chat.settings.advanced.settings.allow.code.chat.improvements.hint")
                                    )
                                )
                            }
                            row("") {}
                            row(TellaVanBundle.message("giga.code.chat.settings.advanced.settings.use.12.hour.time.format")) {
                                cell(
                                    UiUtils.settingsPanel(
                                        showTime12HSwitch,
                                        TellaVanBundle.message("giga.code.chat.settings.advanced.settings.use.12.hour.time.format.hint")
                                    )
                                )
                            }
                        }
                    }
                    // Without AGENT the link panel and both checkboxes are left out of the layout,
                    // though populate() still updates them.
                    if (Feature.AGENT.isEnabled()) {
                        group(TellaVanBundle.message("giga.code.agent.notifications.group")) {
                            row {
                                cell(systemNotificationLinkPanel)
                            }
                            row {
                                cell(
                                    JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply {
                                        add(isShowAgentNotifications)
                                    }
                                )
                            }
                            row {
                                cell(
                                    JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply {
                                        add(isUseSoundNotifications)
                                    }
                                )
                            }
                        }
                    }
                }
            )
            .addComponent(
                panel {
                    // This group has no feature check, so the three completion checkboxes always
                    // appear.
                    group(TellaVanBundle.message("giga.code.preferences.completions")) {
                        row {
                            cell(
                                JPanel(HorizontalLayout(JBUI.scale(8))).apply {
                                    border = JBUI.Borders.empty()
                                    add(autoCompletionsCheckBox)
                                    add(ContextHelpLabel.create(TellaVanBundle.message("giga.code.preferences.completions.auto.mode.tooltip")))
                                }
                            )
                        }
                        row {
                            cell(
                                JPanel(HorizontalLayout(JBUI.scale(8))).apply {
                                    border = JBUI.Borders.empty()
                                    add(wholeLineReplacementCheckBox)
                                    add(ContextHelpLabel.create(TellaVanBundle.message("giga.code.preferences.completions.whole.line.replacement.tooltip")))
                                }
                            )
                        }

                        row {
                            cell(
                                JPanel(HorizontalLayout(JBUI.scale(8))).apply {
                                    border = JBUI.Borders.empty()
                                    add(useLocalContextCheckBox)
                                    add(ContextHelpLabel.create(TellaVanBundle.message("giga.code.preferences.completions.local.context.tooltip")))
                                }
                            )
                        }
                    }
                }
            )
            .addComponent(
                panel {
                    group(TellaVanBundle.message("giga.code.preferences.features")) {
                        // Each feature checkbox is shown only when its flag is on, but its getter
                        // works either way and returns whatever reset() last set.
                        if (Feature.EXTENDED_CONTEXT.isEnabled()) {
                            row {
                                cell(mySendFileNameCheckBox)
                            }
                        }
                        // The cloud checkbox needs both GITVERSE and CLOUD to be enabled.
                        if (Feature.GITVERSE.isEnabled() && Feature.CLOUD.isEnabled()) {
                            row {
                                cell(myCloudIdentifyCheckBox)
                            }
                        }
                        if (Feature.TEST_GENERATION.isEnabled()) {
                            row {
                                cell(enableTestGenerationCheckBox)
                            }
                        }
                        row(TellaVanBundle.message("giga.code.preferences.agent.blocked.commands")) {
                            cell(blockedCommandsTextField)
                            cell(ContextHelpLabel.create(TellaVanBundle.message("giga.code.preferences.agent.blocked.commands.tooltip")))
                        }
                    }
                }
            )
            .let {
                // Dev mode is checked once, at construction; the advanced component is shown only
                // if it was on then.
                if (DevModeProvider.isDevMode()) {
                    it.addComponent(
                        panel {
                            row {
                                cell(SwingHelper.newVerticalPanel(100F, advancedSettingsComponent))
                            }
                        }
                    )
                } else it
            }
            .let {
                // The button is added only when ON_PREM is off at build time. The click handler
                // checks again, so the callback does not run if the flag is on by the time of the
                // click.
                if (!Feature.ON_PREM.isEnabled()) {
                    it.addComponent(
                        JButton(TellaVanBundle.message("giga.code.preferences.completions.reset.to.defaults"))
                            .apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.completions.reset.to.defaults.tooltip")
                            }
                            .apply {
                                addActionListener {
                                    if (!Feature.ON_PREM.isEnabled()) {
                                        inResetToDefaults.run()
                                    }
                                }
                            }
                    )
                } else it
            }

        // Listeners
        SettingsListener.subscribe(
            project,
            this,
            object : SettingsListener {
                // Both callbacks recompute log-out visibility; update routes to onSettingsFetched
                // and requested to onSettingsRequested.
                override fun update() {
                    onSettingsFetched()
                }
                override fun requested() {
                    onSettingsRequested()
                }
            }
        )

        // addComponentFillVertically gives the leftover height to an empty JPanel, keeping all
        // rows pinned to the top, with the log-out panel as the last visible item.
        panel = formBuilder
            .addComponent(logOutPanel)
            .addComponentFillVertically(JPanel(), 0)
            .panel
    }

    /**
     * True only when the distribution is external and the auth state is Authorized; for example,
     * an external build that is not yet authorized hides the log-out panel.
     */
    private fun shouldShowLogOutButton() = with(TellaVanProperties) {
        getDistribution().isExternal() &&
                service<AuthStateService>().state == AuthState.Authorized
    }

    /**
     * Public, so the owner can call it again to reload the page. It reads values from
     * ChatSettingsService, AgentSettings and the IDE notification configuration; nothing is
     * written back.
     */
    fun populate() {
        val chatSettings = service<ChatSettingsService>().settings
        fontSizeTextField.text = chatSettings.fontSize.toString()
        allowImprovementsSwitch.isSelected = chatSettings.useAllowImprovements
        showTime12HSwitch.isSelected = chatSettings.useTime12h
        logOutPanel.isVisible = shouldShowLogOutButton()
        // The IDE-wide system-notification flag drives the enabled state of every notification
        // control below.
        val isSystemNotifications = NotificationsConfigurationImpl.getInstanceImpl().SYSTEM_NOTIFICATIONS
        isUseSoundNotifications.isSelected = project.service<AgentSettings>().isUseSoundNotifications
        isShowAgentNotifications.isSelected = project.service<AgentSettings>().isShowAgentNotifications

        // With system notifications off, both checkboxes keep their saved value but cannot be
        // changed.
        isShowAgentNotifications.isEnabled = isSystemNotifications
        isUseSoundNotifications.isEnabled = isSystemNotifications

        // Reads the same flag again to choose the link panel message.
        val linkPanelText = if (NotificationsConfigurationImpl.getInstanceImpl().SYSTEM_NOTIFICATIONS) {
            TellaVanBundle.message("giga.code.agent.notifications.sound.manage.text.enabled")
        } else {
            TellaVanBundle.message("giga.code.agent.notifications.sound.manage.text.disabled")
        }

        systemNotificationLinkPanel.setText(linkPanelText)
        jbLabelShowAgentNotifications.isEnabled = isSystemNotifications
        jbLabelPlaySound.isEnabled = isSystemNotifications
        jbLabelPathSoundAgentToolApprovalRequested.isEnabled = isSystemNotifications
        jbLabelPathSoundAgentTaskFinished.isEnabled = isSystemNotifications
        jbLabelPathSoundError.isEnabled = isSystemNotifications
        requestedSoundComboBox.isEnabled = isSystemNotifications
        requestedPlay.isEnabled = isSystemNotifications
        requestedUpload.isEnabled = isSystemNotifications
        finishedSoundComboBox.isEnabled = isSystemNotifications
        finishedPlay.isEnabled = isSystemNotifications
        finishedUpload.isEnabled = isSystemNotifications
        errorSoundComboBox.isEnabled = isSystemNotifications
        errorPlay.isEnabled = isSystemNotifications
        errorUpload.isEnabled = isSystemNotifications

        // Sound controls are first set from the system flag and then narrowed by the sound
        // setting. For example, with system notifications on and sound off, they are enabled and
        // then disabled again, leaving only the two checkboxes usable.
        if (isSystemNotifications) {
            isEnabledSounds(project.service<AgentSettings>().isUseSoundNotifications)
        }
    }

    /**
     * Does not look at the system-notification flag, so callers must apply that gate first;
     * populate() does, and the sound checkbox cannot fire while disabled.
     */
    private fun isEnabledSounds(isUseSoundNotifications: Boolean) {
        jbLabelPathSoundAgentToolApprovalRequested.isEnabled = isUseSoundNotifications
        jbLabelPathSoundAgentTaskFinished.isEnabled = isUseSoundNotifications
        jbLabelPathSoundError.isEnabled = isUseSoundNotifications
        requestedSoundComboBox.isEnabled = isUseSoundNotifications
        requestedPlay.isEnabled = isUseSoundNotifications
        requestedUpload.isEnabled = isUseSoundNotifications
        finishedSoundComboBox.isEnabled = isUseSoundNotifications
        finishedPlay.isEnabled = isUseSoundNotifications
        finishedUpload.isEnabled = isUseSoundNotifications
        errorSoundComboBox.isEnabled = isUseSoundNotifications
        errorPlay.isEnabled = isUseSoundNotifications
        errorUpload.isEnabled = isUseSoundNotifications
    }

    /**
     * Each returned file overwrites the tooltip and the stored path, so with several files the
     * last one wins. With none, nothing changes. The same holds for the two methods below.
     */
    private fun selectSoundError(button: RoundedButton) {
        for (file in selectAudioFiles(project)) {
            val path = file.path
            button.toolTipText = path
            // Stores the chosen file's path in the error-sound setting of AgentSettings, resolved
            // through the application-level service() call rather than project.service() as
            // elsewhere.
            service<AgentSettings>().pathSoundAgentWithError = path
        }
    }

    private fun selectSoundRequested(button: RoundedButton) {
        for (file in selectAudioFiles(project)) {
            val path = file.path
            button.toolTipText = path
            service<AgentSettings>().pathSoundAgentToolApprovalRequested = path
        }
    }

    private fun selectSoundFinished(button: RoundedButton) {
        for (file in selectAudioFiles(project)) {
            val path = file.path
            button.toolTipText = path
            service<AgentSettings>().pathSoundAgentTaskFinished = path
        }
    }

    /**
     * Called when settings have been fetched; auth or distribution may have changed, so visibility
     * is recomputed.
     */
    fun onSettingsFetched() {
        logOutPanel.isVisible = shouldShowLogOutButton()
    }

    /**
     * Called when settings are requested; the rule applied is the same as in onSettingsFetched.
     */
    fun onSettingsRequested() {
        logOutPanel.isVisible = shouldShowLogOutButton()
    }

    /**
     * Returns the send-file-name checkbox as the component to focus when the page opens.
     */
    val preferredFocusedComponent: JComponent
        get() = mySendFileNameCheckBox

    val sendFileName: Boolean
        get() = mySendFileNameCheckBox.isSelected

    val cloudIdentify: Boolean
        get() = myCloudIdentifyCheckBox.isSelected

    val autoCompletions: Boolean
        get() = autoCompletionsCheckBox.isSelected

    val enableTestGeneration: Boolean
        get() = enableTestGenerationCheckBox.isSelected

    /**
     * Falls back to the default completion color's RGB when the color panel has no selection.
     */
    val selectedColorRGB: Int
        get() = colorPanel.selectedColor?.rgb ?: GraphicsUtils.defaultCompletionColor.rgb

    val blockedCommands: String
        get() = blockedCommandsTextField.text

    val wholeLineReplacement: Boolean
        get() = wholeLineReplacementCheckBox.isSelected

    val useLocalContext: Boolean
        get() = useLocalContextCheckBox.isSelected

    /**
     * Pushes the stored values into the form fields without saving anything. Font size, the chat
     * switches and the notification controls are not covered here; populate() loads those.
     */
    fun reset(
        wholeLineReplacement: Boolean,
        inlineColorRGB: Int,
        sendFileName: Boolean,
        cloudIdentify: Boolean,
        enableTestGeneration: Boolean,
        autoCompletions: Boolean,
        blockedCommands: String,
        useLocalContext: Boolean
    ) {
        wholeLineReplacementCheckBox.isSelected = wholeLineReplacement
        // The same RGB value is used for both the light and dark variants of the JBColor.
        colorPanel.selectedColor = JBColor(inlineColorRGB, inlineColorRGB)
        mySendFileNameCheckBox.isSelected = sendFileName
        myCloudIdentifyCheckBox.isSelected = cloudIdentify
        enableTestGenerationCheckBox.isSelected = enableTestGeneration
        autoCompletionsCheckBox.isSelected = autoCompletions
        blockedCommandsTextField.text = blockedCommands
        useLocalContextCheckBox.isSelected = useLocalContext
    }

    /**
     * Passes the whole validator set to ValidatorsUtil, which reports problems by throwing
     * ConfigurationException to the caller.
     */
    @Throws(ConfigurationException::class)
    fun validate() {
        ValidatorsUtil.validate(validators)
    }

    /**
     * Holds no resources of its own. The instance was passed as the Disposable argument when
     * subscribing to SettingsListener.
     */
    override fun dispose() {
    }
}
