/*
 * Builds the plugin's settings form as a Swing panel and acts as the two-way bridge between stored
 * settings and the widgets. The constructor creates checkboxes, a lookup/inline radio pair and a
 * color picker as fields, then stacks them into a "Completions" section and a "Features" section.
 * Some rows, a dev-mode panel and a reset button appear only when feature flags or modes allow
 * them at construction time. `reset` pushes values into the widgets, and the read-only properties
 * read the current widget state back. Hidden widgets still exist, so both `reset` and the getters
 * work on them.
 */
package com.syderix.sberai.widget.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.panel.PanelGridBuilder
import com.intellij.ui.ColorPanel
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.layout.panel
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.SwingHelper
import com.syderix.sberai.completion.inline.render.GraphicsUtils
import com.syderix.sberai.service.context.ContextManagerMode
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.util.ValidatorsUtil
import java.awt.BorderLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Supports creating and managing a [JPanel] for the Settings Dialog.
 */
class AppSettingsComponent(parent: Disposable?, advancedSettingsComponent: JComponent, inResetToDefaults: Runnable) {
    /**
     * Assigned once at the end of `init` and handed out by `getPanel`.
     */
    private val panel: JPanel

    private val wholeLineReplacementCheckBox: JBCheckBox = JBCheckBox("Whole line replacement")
    /**
     * Has no label text; `reset` sets its state and `searchForUpdates` reads it back.
     */
    private val searchForUpdatesCheckBox: JBCheckBox = JBCheckBox()
    private val automaticPluginUpdatesCheckBox: JBCheckBox = JBCheckBox("Automatic plugin updates")
    private val mySendFileNameCheckBox: JBCheckBox = JBCheckBox("Send file name")
    private val myCloudIdentifyCheckBox: JBCheckBox = JBCheckBox("Cloud identify")

    /**
     * Starts selected, so `autoCompletions` reads true until `reset` supplies a stored value.
     */
    private val autoCompletionsCheckBox: JBCheckBox = JBCheckBox("Auto mode").also { it.isSelected = true }
    private val enableVulnerabilityDetectionCheckBox: JBCheckBox = JBCheckBox("Vulnerability detection (alpha)")

    private val enableTestGenerationCheckBox: JBCheckBox = JBCheckBox("Unit tests AI-generation suit (alpha)")
    private val showInlineChatToolbarOnTextSelectionCheckBox: JBCheckBox = JBCheckBox("Show inline chat toolbar on text selection (beta)")

    private val lookupPriorityCheckBox: JBCheckBox = JBCheckBox("Lookup Priority")
    /**
     * Inline starts selected, so `mode` reads INLINE before any `reset`.
     */
    private val lookupButton = JBRadioButton("Lookup", false)
    private val inlineButton = JBRadioButton("Inline", true)
    /**
     * Its selection may be null, which `selectedColorRGB` replaces with the default completion
     * color.
     */
    private val colorPanel = ColorPanel()

    /**
     * `toString` returns only the label, so a component that renders items by `toString` shows the
     * label text.
     */
    data class ContextManagerModeItem(val mode: ContextManagerMode, val label: String) {
        override fun toString(): String = label
    }

    private val validators: MutableSet<ComponentValidator> = HashSet()

    /**
     * Places the color picker in the center and a reset button at the line end. The button only
     * changes the picker's selection to the default color and stores nothing itself.
     */
    private fun createColorPanel(): JPanel {
        val resetButton = JButton("Reset to default")
        resetButton.addActionListener {
            colorPanel.selectedColor = GraphicsUtils.getDefaultCompletionColor()
        }
        val panel = PanelGridBuilder().createPanel()
        // Replaces the builder's layout so the BorderLayout constraints below take effect.
        panel.layout = BorderLayout()
        panel.add(colorPanel, BorderLayout.CENTER)
        panel.add(resetButton, BorderLayout.AFTER_LINE_ENDS)
        return panel
    }

    init {
        // Grouping makes the two radio buttons mutually exclusive, so selecting one, as `reset`
        // does, clears the other.
        val modeGroup = ButtonGroup()
        modeGroup.add(lookupButton)
        modeGroup.add(inlineButton)
        // Built every time, but added to the form only under the LOOKUP check below. `mode` still
        // reads these buttons either way.
        val modePanel = FormBuilder.createFormBuilder()
            .addComponent(inlineButton)
            .addTooltip(INLINE_MODE_INFO)
            .addComponent(lookupButton)
            .addTooltip(LOOKUP_MODE_INFO)
            .panel

        val completionsPanel = panel {
            titledRow("Completions") {
                row {
                    component(autoCompletionsCheckBox)
                    val label = ContextHelpLabel.create(AUTO_COMPLETIONS)
                    component(label)
                }
                row("Color") {
                    component(UiUtils.settingsPanel(createColorPanel()))
                }
                // Feature checks run once, while the panel is built. A flag that changes later
                // does not add or remove rows until a new component is created.
                if (AppSettingsService.getInstance().isFeatureEnabled(Feature.Type.LOOKUP)) {
                    row("Mode") {
                        component(UiUtils.settingsPanel(modePanel))
                    }
                }
                row {
                    // The horizontal layout with an 8-pixel scaled gap keeps the checkbox and its
                    // help icon side by side. The empty border adds no extra inset.
                    val panel1 = JPanel(HorizontalLayout(JBUI.scale(8)))
                    panel1.setBorder(JBUI.Borders.empty())
                    panel1.add(wholeLineReplacementCheckBox)
                    panel1.add(ContextHelpLabel.create(WHOLE_LINE_REPLACEMENT))
                    component(panel1)
                }
                row {
                    val panel1 = JPanel(HorizontalLayout(JBUI.scale(8)))
                    panel1.setBorder(JBUI.Borders.empty())
                    panel1.add(lookupPriorityCheckBox)
                    panel1.add(ContextHelpLabel.create(LOOKUP_PRIORITY))
                    component(panel1)
                }
            }
        }

        // When a flag is off its row is left out, but the checkbox field remains and keeps
        // whatever `reset` gave it.
        val featuresPanel = panel {
            titledRow("Features") {
                if (Feature.Type.EXTENDED_CONTEXT.isEnabled()) {
                    row {
                        component(mySendFileNameCheckBox)
                    }
                }
                if (Feature.Type.GITVERSE.isEnabled()) {
                    row {
                        component(myCloudIdentifyCheckBox)
                    }
                }
                row {
                    component(automaticPluginUpdatesCheckBox)
                }
                if (AppSettingsService.getInstance().isFeatureEnabled(Feature.Type.INLINE_CHAT)) {
                    row {
                        component(showInlineChatToolbarOnTextSelectionCheckBox)
                    }
                }
                if (AppSettingsService.getInstance().isFeatureEnabled(Feature.Type.TEST_GENERATION)) {
                    row {
                        component(enableTestGenerationCheckBox)
                    }
                }
                if (AppSettingsService.getInstance().isFeatureEnabled(Feature.Type.VULNERABILITY_DETECTION)) {
                    row {
                        component(enableVulnerabilityDetectionCheckBox)
                    }
                }
            }
        }

        // Sections are stacked top to bottom in the order they are added here.
        var formBuilder: FormBuilder = FormBuilder.createFormBuilder()
            .addComponent(completionsPanel)
            .addComponent(featuresPanel)

        // In dev mode, the caller-supplied advanced component is appended below the feature
        // section.
        if (DevModeProvider.isDevMode()) {
            val devPanel = panel {
                row {
                    component(SwingHelper.newVerticalPanel(100f, advancedSettingsComponent))
                }
            }
            formBuilder = formBuilder.addComponent(devPanel)
        }

        // ON_PREM is checked here and again on click. If the flag turns on after construction, the
        // button stays visible but clicking it does nothing.
        if (!Feature.Type.ON_PREM.isEnabled()) {
            val resetToDefaults = JButton("Reset To Defaults")
            resetToDefaults.addActionListener {
                if (!Feature.Type.ON_PREM.isEnabled()) {
                    inResetToDefaults.run()
                }
            }
            formBuilder = formBuilder.addComponent(resetToDefaults)
        }
        // The empty filler absorbs leftover height, so the sections stay packed at the top.
        panel = formBuilder
            .addComponentFillVertically(JPanel(), 0)
            .panel
    }

    fun getPanel(): JPanel {
        return panel
    }

    /**
     * Returns the file-name checkbox even though it is added to the form only when
     * EXTENDED_CONTEXT is enabled.
     */
    fun getPreferredFocusedComponent(): JComponent {
        return mySendFileNameCheckBox
    }

    val sendFileName: Boolean
        get() = mySendFileNameCheckBox.isSelected

    val cloudIdentify: Boolean
        get() = myCloudIdentifyCheckBox.isSelected

    val autoCompletions: Boolean
        get() = autoCompletionsCheckBox.isSelected

    val enableVulnerabilityDetection: Boolean
        get() = enableVulnerabilityDetectionCheckBox.isSelected

    val enableTestGeneration: Boolean
        get() = enableTestGenerationCheckBox.isSelected

    val showInlineChatToolbarOnTextSelection: Boolean
        get() = showInlineChatToolbarOnTextSelectionCheckBox.isSelected

    /**
     * Only the lookup button selects LOOKUP; every other state maps to INLINE.
     */
    val mode: AppSettingsState.Mode
        get() = if (lookupButton.isSelected)  AppSettingsState.Mode.LOOKUP  else AppSettingsState.Mode.INLINE

    /**
     * `rgb` is the packed ARGB value. For example, opaque pure red gives 0xFFFF0000.
     */
    val selectedColorRGB: Int
        get() = (colorPanel.selectedColor ?: GraphicsUtils.getDefaultCompletionColor()).rgb

    val searchForUpdates: Boolean
        get() = searchForUpdatesCheckBox.isSelected

    val automaticPluginUpdates: Boolean
        get() = automaticPluginUpdatesCheckBox.isSelected

    val lookupPriority: Boolean
        get() = lookupPriorityCheckBox.isSelected

    val wholeLineReplacement: Boolean
        get() = wholeLineReplacementCheckBox.isSelected

    /**
     * Copies every stored value into its widget, including widgets whose rows are hidden. The
     * getters afterwards return these values until the user edits them.
     */
    fun reset(
        wholeLineReplacement: Boolean,
        mode: AppSettingsState.Mode,
        lookupPriority: Boolean,
        inlineColorRGB: Int,
        searchForUpdates: Boolean,
        automaticPluginUpdates: Boolean,
        sendFileName: Boolean,
        cloudIdentify: Boolean,
        enableVulnerabilityDetection: Boolean,
        enableTestGeneration: Boolean,
        showInlineChatToolbarOnTextSelection: Boolean,
        autoCompletions: Boolean,
    ) {
        wholeLineReplacementCheckBox.isSelected = wholeLineReplacement
        // The same value is used for the light and dark variants, so the chosen color does not
        // change with the theme.
        colorPanel.selectedColor = JBColor(inlineColorRGB, inlineColorRGB)
        searchForUpdatesCheckBox.isSelected = searchForUpdates
        automaticPluginUpdatesCheckBox.isSelected = automaticPluginUpdates
        mySendFileNameCheckBox.isSelected = sendFileName
        myCloudIdentifyCheckBox.isSelected = cloudIdentify
        enableVulnerabilityDetectionCheckBox.isSelected = enableVulnerabilityDetection
        enableTestGenerationCheckBox.isSelected = enableTestGeneration
        showInlineChatToolbarOnTextSelectionCheckBox.isSelected = showInlineChatToolbarOnTextSelection
        lookupPriorityCheckBox.isSelected = lookupPriority
        // Selecting one button through the shared group deselects the other.
        when (mode) {
            AppSettingsState.Mode.LOOKUP -> lookupButton.isSelected = true
            AppSettingsState.Mode.INLINE -> inlineButton.isSelected = true
        }
        autoCompletionsCheckBox.isSelected = autoCompletions
    }

    /**
     * Help and tooltip texts shown next to the controls above.
     */
    companion object {
        const val WHOLE_LINE_REPLACEMENT: String = "Replaces the code up to the end of the line with an accepted TellaVan suggestion"
        const val LOOKUP_MODE_INFO: String = "Show TellaVan completions in code completion popup"
        const val INLINE_MODE_INFO: String = "Show TellaVan completions in editor right after cursor as inlay"
        const val CONTEXT_MANAGER_MODE: String = "Use full project context for AI completions generations, with possibility of opened tabs context prioritization"
        const val LOOKUP_PRIORITY: String = "Prioritizing the selection of lookup hints over inline TellaVan suggestions"

        const val AUTO_COMPLETIONS: String = "If on, then AI completions goes as you type, otherwise it can be invoked by using a keyboard shortcut"
    }

    /**
     * Delegates to `ValidatorsUtil` with this component's validator set. Failures surface as
     * `ConfigurationException`.
     */
    @Throws(ConfigurationException::class)
    fun validate() {
        ValidatorsUtil.validate(validators)
    }
}
