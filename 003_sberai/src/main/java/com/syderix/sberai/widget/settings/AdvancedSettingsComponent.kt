/*
 * Builds the advanced settings form of the plugin and moves values between the form and the
 * settings state. The public `reset(AppSettingsState)` method copies the stored state into the
 * fields, and the read-only properties read the fields back, with fallbacks for numbers that do
 * not parse. `validate` runs the validators registered in `init`, but only while the form is on
 * screen. The preset buttons write two URLs into the state, fetch settings from the service, and
 * then reload the whole form on the Swing thread. The feature buttons edit `AppSettingsService`
 * and `featureList` together so the two stay in sync.
 */
package com.syderix.sberai.widget.settings

import com.google.common.primitives.Ints
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.panel
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.generation.completion.infra.CompletionCachingService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.ValidatorsUtil
import com.syderix.sberai.util.document.SingleLineDocument
import com.syderix.sberai.widget.TellaVanIcons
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
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * `parent` is handed to every validator created in `init`, so the validators are tied to its
 * lifetime and may be null.
 */
class AdvancedSettingsComponent(parent: Disposable?) {
  private val myUrlTextField = JBTextField()
  private val myAuthUrlTextField = JBTextField()
  private val myAuthV2UrlTextField = JBTextField()
  private val mySignInUrlTextField = JBTextField()
  private val myLogsUrlTextField = JBTextField()
  private val myChatUrlTextField = JBTextField()
  private val myChatCommandsUrlTextField = JBTextField()
  private val myConfigUrlTextField = JBTextField()
  private val myUnifiedUrlTextField = JBTextField()
  private val myTestSuiteUrlTextField = JBTextField()
  private val myUpdaterUrlTextField = JBTextField()
  private val myLandingUrlTextField = JBTextField()
  private val myGitverseSignInUrlTextField = JBTextField()
  private val myTimeoutTextField = JBTextField()
  private val myLogEventsCheckBox = JBCheckBox("Log events")
  private val myMaxTokensTextField = JBTextField()
  private val myMaxRightTokensTextField = JBTextField()
  private val myOverrideLocalPropertiesCheckBox =
    JBCheckBox("Override local properties on IDE start")
  private val mySendPostContextCheckBox = JBCheckBox("Send post context")
  private val myCompletionCachingCheckBox = JBCheckBox("Completion caching")
  private val myAsyncCompletionsCheckBox = JBCheckBox("Async completions")
  private val myMaxTokensFromOpenedFilesTextField = JBTextField()
  private val codeReviewUrlTextField = JBTextField()
  private val vulnerabilityDetectionTextField = JBTextField()
  /**
   * Holds the validators for the service, auth and logs URLs and for the four numeric fields; the
   * other fields are never checked.
   */
  private val validators: MutableSet<ComponentValidator> = HashSet()

  /**
   * A grid with zero rows and two columns grows as needed, so five feature rows fill three lines,
   * two per line, in insertion order. It must be declared before `panel` because building the
   * Features row already calls `addFeatureRow`, which adds to this grid.
   */
  private val featureList = JPanel(GridLayout(0, 2, JBUI.scale(10), JBUI.scale(10))).apply {
    border = JBUI.Borders.empty(10)
  }
  /**
   * The form is built once, while the class is being constructed, and is placed in a FormBuilder
   * so a vertical filler can be added below it.
   */
  val panel: JPanel = FormBuilder.createFormBuilder().apply {
    addComponent(panel {
      titledRow("Advanced") {
        row {
          button("Clear Completion Cache", {
            // A missing cache service is reported as a RuntimeException that names the class and
            // its classloader, so the dialog below only opens once the cache has been cleared.
            ApplicationManager.getApplication().getService(CompletionCachingService::class.java)?.clearCache()
              ?: throw RuntimeException(
                "Cannot find service " + CompletionCachingService::class.java.name +
                  " (classloader=" + CompletionCachingService::class.java.classLoader + ")",
              )
            // The dialog is attached to the clicked button when the event source is a Component;
            // otherwise the parent is null.
            JOptionPane.showMessageDialog(
              it.source as? Component,
              "Completion cache cleared",
              "Done",
              JOptionPane.INFORMATION_MESSAGE,
            )

          })
        }
      }
      titledRow("Service Urls") {
        row("Unified configuration url") { component(myUnifiedUrlTextField) }
        row("Service url") { component(myUrlTextField) }
        row("Auth url") { component(myAuthUrlTextField) }
        row("Auth V2 url") { component(myAuthV2UrlTextField) }
        row("Sign in url") { component(mySignInUrlTextField) }
        // Decided once, when the form is built: if the feature is off, the GitVerse row is
        // missing, but its field is still filled by `reset` and read by `gitverseSignInUrl`.
        if (AppSettingsService.getInstance().isFeatureEnabled(Feature.Type.GITVERSE))
          row("GitVerse sign in url") { component(myGitverseSignInUrlTextField) }
        row("Logs url") { component(myLogsUrlTextField) }
        row("Chat url") { component(myChatUrlTextField) }
        row("Chat Commands url") { component(myChatCommandsUrlTextField) }
        row("Config url") { component(myConfigUrlTextField) }
        row("Testsuite url") { component(myTestSuiteUrlTextField) }
        row("Updater url") { component(myUpdaterUrlTextField) }
        row("Landing url") { component(myLandingUrlTextField) }
        row("Code review url") { component(codeReviewUrlTextField) }
        row("Vulnerability detection url") { component(vulnerabilityDetectionTextField) }
        row("Profile Presets") {
          // Each preset only sets the unified and config URLs; all other URLs come from the
          // settings fetched by `reset(unifiedUrl, configUrl)`.
          button("DEV", {
            reset(
              "https://dev.example/plugin.json",
              "https://dev.example/config_service/configs",
            )
          })
          button("ST", {
            reset(
              "https://qa.example/plugin.json",
              "https://qa.example/config_service/configs"
            )
          })
          button("SIGMA", {
            reset(
              "https://corp.example/plugin.json",
              "https://corp.example/config_service/configs",
            )
          })
          button("EXT", {
            reset(
              "https://public.example/plugin.json",
              "https://public.example/config_service/configs",
            )
          })
        }
      }
      titledRow("Features") {
        // Loads the features enabled at build time into `featureList` before the grid itself is
        // placed in the next row.
        AppSettingsService.getInstance().getEnabledFeatures().forEach { addFeatureRow(it) }
        row { component(featureList) }
        // An empty row that acts as vertical space between the list and the input line.
        row("") {}
        row {
          val featureTextField = RoundedTextArea(emptyText = "Enter feature id")
          // The preferred and minimum sizes are set to the same value so the left-aligned
          // FlowLayout gives the field a fixed width next to the button.
          featureTextField.preferredSize = Dimension(144, 32)
          featureTextField.minimumSize = Dimension(144, 32)
          featureTextField.document = SingleLineDocument()
          val button = TextButton(
            content = "Add",
            color = ChatUtils.COMPONENT_BACKGROUND_COLOR,
          )
          button.addActionListener {
            // Blank input is ignored. The same id can be added twice from here, and each time it
            // gets its own row.
            if (featureTextField.text.isNotEmpty()) {
              AppSettingsService.getInstance().addFeature(featureTextField.text)
              addFeatureRow(featureTextField.text)
              // The grid has already been laid out, so it needs `revalidate` to pick up the new
              // child and `repaint` to show it.
              featureList.revalidate()
              featureList.repaint()
              featureTextField.text = ""
            }
          }
          val panel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
          panel.add(featureTextField)
          panel.add(button)
          component(panel)
        }
      }
      titledRow("Advanced Properties") {
        row {
          component(myOverrideLocalPropertiesCheckBox)
          component(
            ContextHelpLabel.create(
              "When this option enabled local properties will be overrided each time IDE starts",
            ),
          )
        }
        row { component(myLogEventsCheckBox) }
        row { component(mySendPostContextCheckBox) }
        row { component(myCompletionCachingCheckBox) }
        row { component(myAsyncCompletionsCheckBox) }
        row("Call timeout, ms") { component(myTimeoutTextField) }
        row("Max tokens to send") { component(myMaxTokensTextField) }
        row("Max right tokens to send") { component(myMaxRightTokensTextField) }
        row("Max tokens to send from opened files") { component(myMaxTokensFromOpenedFilesTextField) }
      }
    })
    // The empty panel takes up the leftover height so the form stays at the top.
    addComponentFillVertically(JPanel(), 0)
  }.panel

  val preferredFocusedComponent: JComponent get() = myUrlTextField
  val modelUrl: String get() = myUrlTextField.text
  /**
   * Empty text reads as 1, and any other text goes through `toInt`. The validator from `init`
   * limits this field to 1..600000.
   */
  val timeout: Int get() = myTimeoutTextField.text.ifEmpty { "1" }.toInt()
  val authUrl: String get() = myAuthUrlTextField.text
  val authV2Url: String get() = myAuthV2UrlTextField.text
  val signInUrl: String get() = mySignInUrlTextField.text
  val gitverseSignInUrl: String get() = myGitverseSignInUrlTextField.text
  val loggingUrl: String get() = myLogsUrlTextField.text
  val chatUrl: String get() = myChatUrlTextField.text
  val chatCommandsUrl: String get() = myChatCommandsUrlTextField.text
  val configUrl: String get() = myConfigUrlTextField.text
  val unifiedUrl: String get() = myUnifiedUrlTextField.text
  val testSuiteUrl: String get() = myTestSuiteUrlTextField.text
  val updaterUrl: String get() = myUpdaterUrlTextField.text
  val landingUrl: String get() = myLandingUrlTextField.text
  val logEvents: Boolean get() = myLogEventsCheckBox.isSelected
  val overrideLocalProperties: Boolean get() = myOverrideLocalPropertiesCheckBox.isSelected
  /**
   * `Ints.tryParse` returns null for text that is not a number or does not fit in an Int, so "abc"
   * gives 1 here, and "250" gives 250.
   */
  val maxTokensFromOpenedFiles: Int
    get() = Ints.tryParse(
      myMaxTokensFromOpenedFilesTextField.text,
    ) ?: 1
  /**
   * Falls back to 3000 when parsing fails, which is the same as this field's validator maximum.
   */
  val maxTokens: Int get() = Ints.tryParse(myMaxTokensTextField.text) ?: 3000
  val maxRightTokens: Int get() = Ints.tryParse(myMaxRightTokensTextField.text) ?: 500
  val sendPostContext: Boolean get() = mySendPostContextCheckBox.isSelected
  val completionCaching: Boolean get() = myCompletionCachingCheckBox.isSelected
  val asyncCompletions: Boolean get() = myAsyncCompletionsCheckBox.isSelected
  val codeReviewUrl: String get() = codeReviewUrlTextField.text
  val vulnerabilityDetectionUrl: String get() = vulnerabilityDetectionTextField.text

  /**
   * Rereads everything from the shared state and rebuilds the feature grid from scratch. It is
   * used after a preset fetch, when both the URLs and the features may have changed.
   */
  private fun reset() {
    reset(AppSettingsState.getInstance())

    // Clearing the grid before refilling it stops rows from being duplicated when this runs more
    // than once.
    featureList.removeAll()
    AppSettingsService.getInstance().getEnabledFeatures().forEach { addFeatureRow(it) }
    featureList.revalidate()
    featureList.repaint()
  }

  /**
   * Copies each stored value into its field, turning numbers into text. This is the only path from
   * the state into the form, and it leaves the feature grid as it is.
   */
  fun reset(settings: AppSettingsState) {
    myUrlTextField.text = settings.mlUrl
    myTimeoutTextField.text = settings.timeout.toString()
    myAuthUrlTextField.text = settings.authUrl
    myAuthV2UrlTextField.text = settings.authV2Url
    mySignInUrlTextField.text = settings.signInUrl
    myGitverseSignInUrlTextField.text = settings.gitverseSignInUrl
    myLogsUrlTextField.text = settings.logsUrl
    myChatUrlTextField.text = settings.chatUrl
    myChatCommandsUrlTextField.text = settings.chatCommandsUrl
    myConfigUrlTextField.text = settings.configServiceUrl
    myUnifiedUrlTextField.text = settings.unifiedUrl
    myTestSuiteUrlTextField.text = settings.testSuiteUrl
    myUpdaterUrlTextField.text = settings.updaterUrl
    myLandingUrlTextField.text = settings.landingUrl
    myLogEventsCheckBox.isSelected = settings.logEvents
    myOverrideLocalPropertiesCheckBox.isSelected = settings.overrideLocalProperties
    myMaxTokensTextField.text = settings.maxTokens.toString()
    myMaxRightTokensTextField.text = settings.maxRightTokens.toString()
    myMaxTokensFromOpenedFilesTextField.text = settings.maxTokensFromOpenedFiles.toString()
    mySendPostContextCheckBox.isSelected = settings.sendPostContext
    myCompletionCachingCheckBox.isSelected = settings.completionCaching
    myAsyncCompletionsCheckBox.isSelected = settings.asyncCompletions
    codeReviewUrlTextField.text = settings.codeReviewUrl
    vulnerabilityDetectionTextField.text = settings.vulnerabilityDetectionUrl
  }

  @Throws(ConfigurationException::class)
  fun validate() {
    // When the panel is hidden, nothing is checked and no ConfigurationException can be thrown.
    // When it is showing, `ValidatorsUtil.validate` checks the whole set.
    if (panel.isShowing) ValidatorsUtil.validate(validators)
  }

  /**
   * Runs after all property initializers above, including `panel`, so the fields are already in
   * the form when their validators are attached.
   */
  init {

    validators.add(ValidatorsUtil.addUrlValidator(myUrlTextField, parent))
    validators.add(ValidatorsUtil.addUrlValidator(myAuthUrlTextField, parent))
    validators.add(ValidatorsUtil.addUrlValidator(myLogsUrlTextField, parent))
    validators.add(ValidatorsUtil.addIntegerValidator(myTimeoutTextField, parent, 1, 600_000))
    // Token limits must be whole numbers from 1 to 3000; files from opened files are limited to
    // 1..1000 below.
    validators.add(ValidatorsUtil.addIntegerValidator(myMaxTokensTextField, parent, 1, 3000))
    validators.add(ValidatorsUtil.addIntegerValidator(myMaxRightTokensTextField, parent, 1, 3000))
    validators.add(
      ValidatorsUtil.addIntegerValidator(
        myMaxTokensFromOpenedFilesTextField,
        parent,
        1,
        1000,
      ),
    )
  }

  /**
   * The URLs are written to the state before `fetchSettings` is called, so the fetch works from
   * the preset's endpoints. The callback updates the state's URLs from the response and then hands
   * the form refresh to the Swing thread with `invokeLater`, because it touches Swing components.
   */
  private fun reset(unifiedUrl: String, configUrl: String) {
    AppSettingsState.getInstance().unifiedUrl = unifiedUrl
    AppSettingsState.getInstance().configServiceUrl = configUrl
    AppSettingsService.getInstance().fetchSettings { settingsResponse ->
      AppSettingsState.getInstance().resetUrls(settingsResponse.urls)
      SwingUtilities.invokeLater { reset() }
    }
  }

  /**
   * Each row is a rounded panel with the id label and a delete button. The button's listener keeps
   * a reference to its own `contentPanel`, so a delete removes only that row, even if the same id
   * appears twice.
   */
  private fun addFeatureRow(featureId: String) {
    val contentPanel = RoundedPanel(
      content = JLabel(featureId),
      insets = Insets(0, 8, 0, 0),
    )
    val deleteButton = RoundedButton(icon = TellaVanIcons.delete)
    deleteButton.toolTipText = "Delete"
    deleteButton.addActionListener {
      // The feature is removed from the service first and then its row is taken out of the grid;
      // `revalidate` and `repaint` update the grid that is already on screen.
      AppSettingsService.getInstance().removeFeature(featureId)
      featureList.remove(contentPanel)
      featureList.revalidate()
      featureList.repaint()
    }
    contentPanel.add(deleteButton, BorderLayout.EAST)

    featureList.add(contentPanel, BorderLayout.CENTER)
  }

  private companion object {
    const val OVERRIDE_LOCAL_PROPERTIES =
      "When this option enabled local properties will be overrided each time IDE starts"
  }
}
