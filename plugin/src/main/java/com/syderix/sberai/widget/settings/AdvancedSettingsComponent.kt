/*
 * Builds the developer-mode settings form for service URLs, feature IDs and completion tuning
 * values, and moves data between that form and the plugin's settings services. reset() loads
 * AppSettingsState, AppUrls and the enabled feature IDs from AppSettingsService into the widgets,
 * and the read-only properties hand the current widget values back to whatever reads them. Adding
 * or deleting a feature ID, or picking an environment preset, writes to the services at once
 * rather than waiting for those getters to be read. A preset runs switchEnvironment, which ends in
 * reFetchSettings; that calls AuthStateService.recheckEnvironment and then reloads the whole form
 * through reset() on the Swing event thread. The featureList panel is shared state, changed by
 * init, reset, addFeatureRow and each row's delete listener.
 */
package com.syderix.sberai.widget.settings

import com.google.common.primitives.Ints
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.syderix.sberai.client.config.model.Urls
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.logging.model.telemetry.FeatureIdTelemetryEventPayload
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.AppUrls
import com.syderix.sberai.service.settings.TellaVanDistribution
import com.syderix.sberai.service.settings.TellaVanProperties
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.model.isChatCodebaseEnabled
import com.syderix.sberai.ui.dsl.AlignX
import com.syderix.sberai.ui.dsl.panel
import com.syderix.sberai.util.CacheUtils
import com.syderix.sberai.util.ValidatorsUtil
import com.syderix.sberai.util.document.SingleLineDocument
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.RoundedTextArea
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.common.button.TextButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Holds every widget as a field so that the form built in init, the reset methods and the getters
 * all work on the same instances; the form is built once per instance.
 */
internal class AdvancedSettingsComponent {
    /**
     * Assigned only at the end of init, from the FormBuilder, and returned by component.
     */
    private val panel: JPanel
    /**
     * Each URL field matches one property of Urls (or AppUrls.unifiedUrl for the unified field).
     * reset(unifiedUrl, urls) fills them, and a getter of the same meaning reads them back. Some
     * property names differ from the field names, for example model fills myUrlTextField and
     * accountAuth fills myAuthV2UrlTextField.
     */
    private val myUrlTextField = JBTextField()
    private val myAuthUrlTextField = JBTextField()
    private val myAuthV2UrlTextField = JBTextField()
    private val mySignInUrlTextField = JBTextField()
    private val myLogsUrlTextField = JBTextField()
    private val myLoadUrlTextField = JBTextField()
    private val myLimitsUrlTextField = JBTextField()
    private val myEventsUrlTextField = JBTextField()
    private val myChatUrlTextField = JBTextField()
    private val myAgentUrlTextField = JBTextField()
    private val myUnifiedUrlTextField = JBTextField()
    private val myTestSuiteUrlTextField = JBTextField()
    private val myUpdaterUrlTextField = JBTextField()
    private val myLandingUrlTextField = JBTextField()
    private val myGitverseSignInUrlTextField = JBTextField()
    private val myEmbedderUrlTextField = JBTextField()
    private val myRerankerUrlTextField = JBTextField()
    /**
     * Read back through timeout, which falls back to 1 when the text is not a Long.
     */
    private val myTimeoutTextField = JBTextField()
    /**
     * Kept as a field, not built inline in the form, because reset(settings) sets its selection
     * and logEvents reads it.
     */
    private val myLogEventsCheckBox: JBCheckBox = JBCheckBox(
        TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.log.events")
    ).also {
        it.toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.log.events.tooltip")
    }
    /**
     * These two token fields are read through maxTokens and maxRightTokens, which parse with
     * Ints.tryParse and fall back to 3000 and 500.
     */
    private val myMaxTokensTextField = JBTextField()
    private val myMaxRightTokensTextField = JBTextField()
    /**
     * Unlike the other checkboxes it gets no tooltip; the form instead puts a ContextHelpLabel
     * carrying the help text next to it.
     */
    private val myOverrideLocalPropertiesCheckBox: JBCheckBox = JBCheckBox(
        TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.override")
    )
    private val mySendPostContextCheckBox: JBCheckBox = JBCheckBox(
        TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.send.post.context")
    ).also {
        it.toolTipText =
            TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.send.post.context.tooltip")
    }
    private val myCompletionCachingCheckBox: JBCheckBox = JBCheckBox(
        TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.completion.caching")
    ).also {
        it.toolTipText =
            TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.completion.caching.tooltip")
    }
    private val myAsyncCompletionsCheckBox: JBCheckBox =
        JBCheckBox(
            TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.async.completions")
        ).also {
            it.toolTipText =
                TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.async.completions.tooltip")
        }
    /**
     * Read through maxTokensFromOpenedFiles, whose fallback for text that is not an Int is 1.
     */
    private val myMaxTokensFromOpenedFilesTextField = JBTextField()
    /**
     * Passed to ValidatorsUtil.validate by validate(), and only while the panel is showing.
     */
    private val validators = HashSet<ComponentValidator>()
    /**
     * Holds one rounded row per enabled feature ID. It is filled by addFeatureRow and emptied and
     * refilled by reset().
     */
    private val featureList: JPanel

    init {
        // Must be created before the panel DSL below runs, because the features group calls
        // addFeatureRow, which adds to featureList. Zero rows with two columns lets the grid grow
        // downward two entries per row. The gaps go through JBUI.scale so they follow the IDE's UI
        // scale.
        featureList = JPanel(GridLayout(0, 2, JBUI.scale(10), JBUI.scale(10))).apply {
            border = JBUI.Borders.empty(10)
        }
        // The panel DSL output is the only content. The trailing empty JPanel, added with
        // addComponentFillVertically, takes up the spare height so the groups stay at the top.
        val formBuilder = FormBuilder.createFormBuilder()
            .addComponent(
                panel {
                    group(TellaVanBundle.message("giga.code.preferences.dev-mode.advanced")) {
                        row {
                            // The button has no backing setting. Its listener calls
                            // CacheUtils.clearAllCaches and then confirms with a dialog; reset()
                            // and the getters never touch it.
                            val buttonClearCompletionCache = JButton(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.clear.completion.cache")
                            ).also {
                                it.toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.clear.completion.cache.tooltip")
                                // The cache clear runs synchronously on the thread that delivers
                                // the click, before the confirmation dialog opens.
                                it.addActionListener { event ->
                                    CacheUtils.clearAllCaches()

                                    // The safe cast yields null when the event source is not an
                                    // AWT Component, and JOptionPane then picks a default parent
                                    // frame instead of anchoring to the button.
                                    JOptionPane.showMessageDialog(
                                        event.source as? Component,
                                        TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.clear.completion.cache.cleared"),
                                        TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.clear.completion.cache.done"),
                                        JOptionPane.INFORMATION_MESSAGE
                                    )
                                }
                            }
                            cell(buttonClearCompletionCache)
                        }
                    }

                    // Every row here pairs a label with tooltip and a URL field stretched to full
                    // width by AlignX.FILL. The unified URL row comes first, ahead of the
                    // individual service URLs.
                    group(TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls")) {
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.unified.configuration.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.unified.configuration.url.tooltip")
                            }) {
                            cell(myUnifiedUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.url.tooltip")
                            }) {
                            cell(myUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.auth.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.auth.url.tooltip")
                            }) {
                            cell(myAuthUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.auth.v2.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.auth.v2.url.tooltip")
                            }) {
                            cell(myAuthV2UrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.sign.in.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.sign.in.url.tooltip")
                            }) {
                            cell(mySignInUrlTextField).align(AlignX.FILL)
                        }

                        // Checked once, while init builds the form. Turning the feature on or off
                        // later does not add or remove this row until a new instance is built. The
                        // field itself is still filled by reset and read by gitverseSignInUrl
                        // either way.
                        if (Feature.GITVERSE.isEnabled()) {
                            row(
                                JBLabel(
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.gitverse.sign.in.url")
                                ).apply {
                                    toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.gitverse.sign.in.url.tooltip")
                                }) {
                                cell(myGitverseSignInUrlTextField).align(AlignX.FILL)
                            }
                        }

                        // Same one-time check as above: the embedder and reranker rows appear only
                        // if isChatCodebaseEnabled() was true at construction. Their fields are
                        // filled and read whether or not the rows are shown.
                        if (isChatCodebaseEnabled()) {
                            row(
                                JBLabel(
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.embedder.url")
                                ).apply {
                                    toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.embedder.url.tooltip")
                                }) {
                                cell(myEmbedderUrlTextField).align(AlignX.FILL)
                            }
                            row(
                                JBLabel(
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.reranker.url")
                                ).apply {
                                    toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.reranker.url.tooltip")
                                }) {
                                cell(myRerankerUrlTextField).align(AlignX.FILL)
                            }
                        }

                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.logs.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.logs.url.tooltip")
                            }) {
                            cell(myLogsUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.load.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.load.url.tooltip")
                            }) {
                            cell(myLoadUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.limits.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.limits.url.tooltip")
                            }) {
                            cell(myLimitsUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.events.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.events.url.tooltip")
                            }) {
                            cell(myEventsUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.chat.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.chat.url.tooltip")
                            }) {
                            cell(myChatUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.agent.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.agent.url.tooltip")
                            }) {
                            cell(myAgentUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.testsuite.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.testsuite.url.tooltip")
                            }) {
                            cell(myTestSuiteUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.updater.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.updater.url.tooltip")
                            }) {
                            cell(myUpdaterUrlTextField).align(AlignX.FILL)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.landing.url")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.landing.url.tooltip")
                            }) {
                            cell(myLandingUrlTextField).align(AlignX.FILL)
                        }
                        // Each preset button calls switchEnvironment with its PluginEnvironment
                        // value. That takes effect right away and does not wait for the settings
                        // dialog to be applied.
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.profile.presets")
                            ).apply {
                                toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.service.urls.profile.presets.tooltip")
                            }) {

                            // For example, DEV writes PluginEnvironment.DEV.unifiedUrl into
                            // AppUrls and, because DEV has no case of its own in the when inside
                            // switchEnvironment, sets the SIGMA distribution.
                            button("DEV") {
                                switchEnvironment(PluginEnvironment.DEV)
                            }
                            button("ST") {
                                switchEnvironment(PluginEnvironment.ST)
                            }
                            button("SIGMA") {
                                switchEnvironment(PluginEnvironment.SIGMA)
                            }
                            button("EXT") {
                                switchEnvironment(PluginEnvironment.EXT)
                            }
                            button("ENT") {
                                switchEnvironment(PluginEnvironment.ENT)
                            }
                        }
                    }

                    // The features group lists the IDs from AppSettingsService, then holds the
                    // input row that adds new ones.
                    group(TellaVanBundle.message("giga.code.preferences.dev-mode.features")) {

                        // Rows are added before featureList is placed in the form, so the list
                        // already holds the current IDs when the form first shows.
                        AppSettingsService.getInstance().enabledFeatures.forEach { featureId ->
                            addFeatureRow(featureId)
                        }

                        row {
                            cell(featureList)
                        }
                        // An empty panel used as a spacer between the feature grid and the input
                        // row.
                        row {
                            cell(JPanel())
                        }
                        row {
                            // Preferred and minimum size are both fixed at 144 by 32, so the
                            // FlowLayout row below neither shrinks nor stretches the input.
                            val featureIdField = RoundedTextArea(
                                placeHolder = TellaVanBundle.message("giga.code.preferences.dev-mode.features.enter.feature.id")
                            ).apply {
                                preferredSize = Dimension(144, 32)
                                minimumSize = Dimension(144, 32)
                                // The default document of the text area is replaced with a
                                // SingleLineDocument.
                                document = SingleLineDocument()
                            }

                            // The invoke lambda only supplies telemetry. It yields a TelemetryData
                            // carrying the typed ID for non-empty text and null for empty text,
                            // and it does not store anything.
                            val addButton = TextButton(
                                invoke = {
                                    val featureId = featureIdField.text
                                    if (featureId.isNotEmpty()) {
                                        TelemetryData(
                                            "settings.features.add",
                                            FeatureIdTelemetryEventPayload(featureId)
                                        )
                                    } else {
                                        null
                                    }
                                },
                                text = TellaVanBundle.message("giga.code.preferences.dev-mode.features.add"),
                                color = ChatUtils.COMPONENT_BACKGROUND_COLOR,
                            )

                            // This listener does the real work, separately from the telemetry
                            // lambda. It stores the ID through AppSettingsService, adds a visible
                            // row, then clears the input. The text is passed exactly as typed,
                            // with no trimming or duplicate check in this code, so " x" and "x"
                            // count as different IDs here.
                            addButton.addActionListener {
                                val featureId = featureIdField.text
                                if (featureId.isNotEmpty()) {
                                    // Persisted first, so the ID is already in enabledFeatures if
                                    // reset() runs afterwards and rebuilds the list from the
                                    // service.
                                    AppSettingsService.getInstance().addFeature(id = featureId)
                                    addFeatureRow(featureId)

                                    // Cleared only on success. An empty click changes nothing, and
                                    // the next empty click behaves the same way.
                                    featureIdField.text = ""
                                }
                            }

                            // Left-aligned with zero horizontal and vertical gaps. The empty
                            // JPanel added between the input and the button supplies the only
                            // spacing.
                            val layout = FlowLayout(
                                FlowLayout.LEFT,
                                0,
                                0
                            )
                            val field = JPanel(layout)

                            field.add(featureIdField)
                            field.add(JPanel())
                            field.add(addButton)

                            cell(field)
                        }
                    }

                    // These widgets are loaded by reset(settings) from AppSettingsState and read
                    // back through the matching getters.
                    group(TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties")) {
                        row {
                            cell(myOverrideLocalPropertiesCheckBox)
                            // The help label stands in for a tooltip on the override checkbox and
                            // sits in the same row, right after it.
                            cell(
                                ContextHelpLabel.create(
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.override.tooltip")
                                )
                            )
                        }
                        row {
                            cell(myLogEventsCheckBox)
                        }
                        row {
                            cell(mySendPostContextCheckBox)
                        }
                        row {
                            cell(myCompletionCachingCheckBox)
                        }
                        row {
                            cell(myAsyncCompletionsCheckBox)
                        }
                        // The timeout and token fields are plain text fields with no input filter.
                        // What the user types is turned into numbers only by the getters, each
                        // with its own fallback.
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.call.timeout")
                            ).apply {
                                toolTipText =
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.call.timeout.tooltip")
                            }) {
                            cell(myTimeoutTextField)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.max.tokens.to.send")
                            ).apply {
                                toolTipText =
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.max.tokens.to.send.tooltip")
                            }) {
                            cell(myMaxTokensTextField)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.max.right.tokens.to.send")
                            ).apply {
                                toolTipText =
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.max.right.tokens.to.send.tooltip")
                            }) {
                            cell(myMaxRightTokensTextField)
                        }
                        row(
                            JBLabel(
                                TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.max.tokens.to.send.from.opened.files")
                            ).apply {
                                toolTipText =
                                    TellaVanBundle.message("giga.code.preferences.dev-mode.advanced.properties.max.tokens.to.send.from.opened.files.tooltip")
                            }) {
                            cell(myMaxTokensFromOpenedFilesTextField)
                        }
                    }
                }
            )
            .addComponentFillVertically(JPanel(), 0)
        // Assigned last, after the whole DSL tree, including the initial feature rows, has been
        // built into the FormBuilder.
        panel = formBuilder.panel
    }

    /**
     * The root of the form, for the caller to embed in its settings UI.
     */
    val component: JComponent
        get() = panel

    /**
     * The model URL field gets initial focus, even though the unified URL row is shown above it.
     */
    val preferredFocusedComponent: JComponent
        get() = myUrlTextField

    /**
     * Returns the raw field text, untrimmed and unchecked, like every URL getter below.
     */
    val modelUrl: String
        get() = myUrlTextField.text

    /**
     * Empty text falls back to 1. Any other text that does not parse as a Long, for example "5s"
     * or " 5", also falls back to 1.
     */
    val timeout: Long
        get() {
            val text = myTimeoutTextField.text
            val s = if (text.isEmpty()) {
                "1"
            } else text
            // Worked cases: "42" gives 42; "" becomes "1" and gives 1; "abc" and
            // "99999999999999999999" both fail toLongOrNull and give 1; "-5" parses and gives -5,
            // since no range is enforced here.
            return s.toLongOrNull() ?: 1
        }

    val authUrl: String
        get() = myAuthUrlTextField.text

    val authV2Url: String
        get() = myAuthV2UrlTextField.text

    val signInUrl: String
        get() = mySignInUrlTextField.text

    val gitverseSignInUrl: String
        get() = myGitverseSignInUrlTextField.text

    val embedderUrl: String
        get() = myEmbedderUrlTextField.text

    val rerankerUrl: String
        get() = myRerankerUrlTextField.text

    val loggingUrl: String
        get() = myLogsUrlTextField.text

    val loadUrl: String
        get() = myLoadUrlTextField.text

    val limitsUrl: String
        get() = myLimitsUrlTextField.text

    val eventsUrl: String
        get() = myEventsUrlTextField.text

    val chatUrl: String
        get() = myChatUrlTextField.text

    val agentUrl: String
        get() = myAgentUrlTextField.text

    val unifiedUrl: String
        get() = myUnifiedUrlTextField.text

    val testSuiteUrl: String
        get() = myTestSuiteUrlTextField.text

    val updaterUrl: String
        get() = myUpdaterUrlTextField.text

    val landingUrl: String
        get() = myLandingUrlTextField.text

    val logEvents: Boolean
        get() = myLogEventsCheckBox.isSelected

    val overrideLocalProperties: Boolean
        get() = myOverrideLocalPropertiesCheckBox.isSelected

    /**
     * Guava's Ints.tryParse returns null both for text that is not a number and for values outside
     * the Int range, so "", "abc" and "3000000000" all give 1, while "-3" gives -3.
     */
    val maxTokensFromOpenedFiles: Int
        get() = Ints.tryParse(myMaxTokensFromOpenedFilesTextField.text) ?: 1

    /**
     * Same parsing rule with a fallback of 3000; for example "4096" gives 4096 and "4k" gives
     * 3000.
     */
    val maxTokens: Int
        get() = Ints.tryParse(myMaxTokensTextField.text) ?: 3000

    /**
     * Same parsing rule with a fallback of 500.
     */
    val maxRightTokens: Int
        get() = Ints.tryParse(myMaxRightTokensTextField.text) ?: 500

    val sendPostContext: Boolean
        get() = mySendPostContextCheckBox.isSelected

    val completionCaching: Boolean
        get() = myCompletionCachingCheckBox.isSelected

    val asyncCompletions: Boolean
        get() = myAsyncCompletionsCheckBox.isSelected

    /**
     * Reloads the whole form from the current service state: settings values, then URLs, then the
     * feature list. reFetchSettings calls it on the Swing thread after an environment re-check,
     * and it is internal so other code in the module can call it too.
     */
    internal fun reset() {
        reset(AppSettingsState.getInstance())
        reset(AppUrls.unifiedUrl, AppUrls.urls)
        // The list must be emptied first because addFeatureRow only appends; skipping this would
        // show every ID twice after each reset.
        featureList.removeAll()
        AppSettingsService.getInstance().enabledFeatures.forEach { featureId ->
            addFeatureRow(featureId)
        }
        // removeAll and add do not relayout on their own, so revalidate and repaint make the
        // rebuilt grid visible.
        featureList.revalidate()
        featureList.repaint()
    }

    /**
     * Copies one Urls value set plus the unified URL into the URL fields. The fields for rows that
     * were never added to the form are filled as well.
     */
    private fun reset(unifiedUrl: String, urls: Urls) {
        myUnifiedUrlTextField.text = unifiedUrl
        // The property-to-field pairing is by meaning, not by name: model goes to the main URL
        // field, embeddings to the embedder field, and logger to the logs field.
        myUrlTextField.text = urls.model
        myAuthUrlTextField.text = urls.auth
        myAuthV2UrlTextField.text = urls.accountAuth
        mySignInUrlTextField.text = urls.accountSignIn
        myGitverseSignInUrlTextField.text = urls.accountGitverseSignIn
        myEmbedderUrlTextField.text = urls.embeddings
        myRerankerUrlTextField.text = urls.reranker
        myLogsUrlTextField.text = urls.logger
        myLoadUrlTextField.text = urls.load
        myLimitsUrlTextField.text = urls.limits
        myEventsUrlTextField.text = urls.events
        myChatUrlTextField.text = urls.chat
        myAgentUrlTextField.text = urls.agent
        myTestSuiteUrlTextField.text = urls.testSuite
        myUpdaterUrlTextField.text = urls.updater
        myLandingUrlTextField.text = urls.landing
    }

    /**
     * Numbers are written as decimal text, so a stored value read straight back through the
     * getters comes out unchanged. For example maxTokens 3000 becomes "3000", which maxTokens
     * parses back to 3000.
     */
    private fun reset(settings: AppSettingsState) {
        myTimeoutTextField.text = settings.timeout.toString()
        myLogEventsCheckBox.isSelected = settings.logEvents
        myOverrideLocalPropertiesCheckBox.isSelected = settings.overrideLocalProperties
        myMaxTokensTextField.text = settings.maxTokens.toString()
        myMaxRightTokensTextField.text = settings.maxRightTokens.toString()
        myMaxTokensFromOpenedFilesTextField.text = settings.maxTokensFromOpenedFiles.toString()
        mySendPostContextCheckBox.isSelected = settings.sendPostContext
        myCompletionCachingCheckBox.isSelected = settings.completionCaching
        myAsyncCompletionsCheckBox.isSelected = settings.asyncCompletions
    }

    /**
     * Declared to throw ConfigurationException, which is what the validators call raises to block
     * applying the settings.
     */
    @Throws(ConfigurationException::class)
    fun validate() {
        // Validation is skipped while the panel is not on screen, so a hidden or not-yet-shown
        // form never blocks applying.
        if (panel.isShowing) {
            ValidatorsUtil.validate(validators)
        }
    }

    /**
     * Picking a preset writes straight to AppUrls and TellaVanProperties, so it takes effect at
     * once rather than waiting for the settings dialog to be applied. The steps run in a fixed
     * order: store the new unified URL, replace the URL set, refresh the fields, switch the
     * distribution, then re-check the environment. The re-check therefore sees both the new URLs
     * and the new distribution.
     */
    private fun switchEnvironment(env: PluginEnvironment) {
        // The preset's unified URL is stored in AppUrls before anything else, so the later
        // re-check sees it.
        val unifiedUrl = env.unifiedUrl
        AppUrls.unifiedUrl = unifiedUrl
        // The URL set is replaced with a freshly constructed Urls, so every earlier per-service
        // override is dropped in favour of that class's defaults.
        AppUrls.urls = Urls()
        reset(unifiedUrl, AppUrls.urls)
        myUnifiedUrlTextField.setText(unifiedUrl)

        // Only EXT and ENT have a distribution of their own. DEV, ST and SIGMA all map to
        // TellaVanDistribution.SIGMA.
        val distribution = when (env) {
            PluginEnvironment.EXT -> TellaVanDistribution.EXT
            PluginEnvironment.ENT -> TellaVanDistribution.ENT
            else -> TellaVanDistribution.SIGMA
        }
        // Set after the URLs and before the re-check, so recheckEnvironment runs with both the new
        // URLs and the new distribution.
        TellaVanProperties.setDistribution(distribution)

        // Leads to a second reset() once the environment re-check finishes, which also reloads
        // settings values and feature IDs that the re-check may have changed.
        reFetchSettings()
    }

    /**
     * Public, so code outside this class can also trigger a re-check followed by a full form
     * reload.
     */
    fun reFetchSettings() {
        service<AuthStateService>()
            .recheckEnvironment {
                // The re-check callback is not assumed to run on the Swing event thread, so
                // reset() is posted with invokeLater, because the Swing components it changes
                // belong on that thread.
                SwingUtilities.invokeLater {
                    reset()
                }
            }
    }

    /**
     * Builds one removable row for a feature ID and appends it to featureList. It is used by init,
     * by reset() and by the add button, and it does not write to any service itself.
     */
    private fun addFeatureRow(featureId: String) {
        // The label shows the ID as given. The left inset keeps the text off the rounded edge.
        val featureRow = RoundedPanel(
            JLabel(featureId),
            borderInsets = JBUI.insetsLeft(8)
        )

        // The telemetry supplier captures this row's featureId, so the remove event names the ID
        // that was clicked.
        val deleteButton = RoundedButton(
            telemetrySupplier = {
                TelemetryData(
                    eventId = "settings.features.remove",
                    eventPayload = FeatureIdTelemetryEventPayload(featureId)
                )
            },
            icon = TellaVanIcons.delete
        ).apply {
            toolTipText = TellaVanBundle.message("giga.code.preferences.dev-mode.features.delete")
        }
        // Deleting removes the ID from AppSettingsService right away and takes out only this row,
        // captured by the closure. The grid is then revalidated and repainted so the remaining
        // rows close the gap.
        deleteButton.addActionListener {
            AppSettingsService.getInstance().removeFeature(id = featureId)
            // Only the Swing row is removed here; the rest of featureList is not rebuilt, which
            // keeps the order of the other rows unchanged.
            featureList.remove(featureRow)
            featureList.revalidate()
            featureList.repaint()
        }
        // Placed in the EAST region of the row, so the delete button sits at the trailing end of
        // the label.
        featureRow.add(deleteButton, BorderLayout.EAST)

        // Appended at the end, so new IDs appear after existing ones. The revalidate and repaint
        // that follow make a row added after the form is shown appear at once.
        featureList.add(featureRow, BorderLayout.CENTER)
        featureList.revalidate()
        featureList.repaint()
    }
}
