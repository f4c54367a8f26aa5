/*
 * Builds a chat tool window panel that shows either the agent conversation or a welcome card, with
 * a toolbar above and an input area, token limit banner and token usage panels below. Input panel
 * callbacks send, interrupt and queue messages through `currentPanel`, and AgentPanel callbacks
 * come back to trigger scrolling, `updateView` and `updateInputPanelState`. `updateView` is the
 * central refresh and must run on the EDT: it picks the available modes, the shown cards, toolbar
 * visibility, input visibility, token usage and focus. Feature, settings, auth and token limit
 * events re-post refreshes to the EDT through `invokeLater`. An auth interruption during a busy
 * chat raises `pendingAuthRetry`, and the retry runs only after a later settings change, once the
 * state is Authorized again.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.EDT
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.client.config.model.hasModelsWithUrl
import com.syderix.sberai.history.UserInputHistory
import com.syderix.sberai.service.auth.AuthState
import com.syderix.sberai.service.auth.AuthStateListener
import com.syderix.sberai.service.auth.AuthStateService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.limits.TokenLimitListener
import com.syderix.sberai.service.limits.TokenLimitService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.FeatureListener
import com.syderix.sberai.service.settings.SettingsListener
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.model.isContextCompactionEnabled
import com.syderix.sberai.util.Language
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.agent.AgentPanel
import com.syderix.sberai.widget.toolWindow.agent.component.ApprovalPanelComponent
import com.syderix.sberai.widget.toolWindow.chat.component.ModelDropdown
import com.syderix.sberai.widget.toolWindow.chat.component.TokenLimitBanner
import com.syderix.sberai.widget.toolWindow.chat.component.TokenUsagePanel
import com.syderix.sberai.widget.toolWindow.chat.input.ChatInputPanel
import com.syderix.sberai.widget.toolWindow.chat.input.DnDTransferHandler
import com.syderix.sberai.widget.toolWindow.chat.model.ChatInputMode
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.onboarding.WelcomePanelCardLayout

import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.AbstractButton
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

import kotlinx.coroutines.Job

/**
 * The panel of the chat named Agent.
 */
@Suppress("LeakingThis")
open class ChatPanel(
    private val project: Project,
    private val root: ChatRoot? = null,
    private val onTitleChanged: (UUID, String) -> Unit,
) : JPanel(BorderLayout()), Disposable {
    /**
     * Drives the main content cards, keyed by `ChatMode` name or by the welcome panel's class
     * name.
     */
    private val cardLayout = CardLayout()
    /**
     * Switches the strip above the input between the agent bottom panel and an empty card, using
     * the same keys as `cardLayout`.
     */
    private val bottomCardLayout = CardLayout()
    /**
     * Set when authorization is lost while a request is running, and consumed by
     * `retryAfterReauthIfPending`; atomic because it is set from the auth listener and cleared
     * there or on the EDT.
     */
    private val pendingAuthRetry = AtomicBoolean(false)

    protected val bottomCardPanel = JPanel(bottomCardLayout)

    private val welcomePanel = WelcomePanelCardLayout(project)

    /**
     * Starts as a constant true and is rebound to the scroll controller once `scrollController` is
     * built.
     */
    @Suppress("PropertyName")
    internal var isAutoscrollEnabled: () -> Boolean = { true }

    protected val contentPanel = object : JPanel(cardLayout) {
        // CardLayout alone sizes to the largest card, so this reports only the visible card's size
        // and the scroll pane height follows the shown card.
        override fun getPreferredSize(): Dimension =
            components.firstOrNull { it.isVisible }?.preferredSize ?: super.getPreferredSize()

        override fun scrollRectToVisible(aRect: Rectangle) {
            // Child components asking to be scrolled into view are ignored while autoscroll is
            // off, so streamed output does not pull the view away from a user who scrolled up.
            if (isAutoscrollEnabled()) {
                super.scrollRectToVisible(aRect)
            }
        }
    }
    /**
     * The callbacks read `scrollController` and `inputPanel`, which are initialized further down,
     * so AgentPanel must not call them during its own construction; it is registered as a Disposer
     * child, so it is disposed together with this panel.
     */
    protected val agentPanel: AgentPanel = AgentPanel(
        project,
        { force ->
            if (force) {
                scrollController.scrollToEnd()
            } else {
                scrollToEndIfNeeded()
            }
        },
        onUpdateView = { updateView() },
        onUpdateInputPanelState = { updateInputPanelState() },
        onCleanChatInputPanel = { clearInputPanel() },
        onWorkPlanModeToggled = { isActive ->
            inputPanel.setPlanMode(isActive)
            updateTokenUsagePanel()
        },
        onApprovalCardActiveChanged = { active -> setInputAreaHidden(active) },
    ).also { Disposer.register(this, it) }

    /**
     * Must be assigned before `createToolbar` runs at the `toolbar` field, because the toolbar
     * reads the chat name from it.
     */
    protected var currentPanel: ChatContentPanel = agentPanel

    /**
     * Sending first applies any staged checkpoint, then jumps to the end, then sends; the title is
     * refreshed afterwards because the first message can change the chat name.
     */
    protected val inputPanel: ChatInputPanel = ChatInputPanel(
        project = project,
        parentDisposable = this,
        executeMessage = { chatInputParams ->
            currentPanel.executeIfStagedCheckpoint()
            scrollController.scrollToEnd()

            val job: Job? = currentPanel.sendMessage(chatInputParams)
            updateToolbarTitle()
            job
        },
        interruptMessageSending = { chatId -> currentPanel.interrupt(chatId) },
        isPanelIdle = { currentPanel.isIdle() },
        onModeSelected = { updateView() },
        onPlanModeToggled = { isActive -> currentPanel.setUserPlanMode(isActive) },
        historyProvider = { collectPromptHistory() },
        onEnqueueMessage = { params -> currentPanel.enqueueMessage(params) },
        queuedMessageCount = { currentPanel.queuedMessageCount() },
        isQueueSupported = { currentPanel.supportsMessageQueue() },
    )

    /**
     * Agent model selection dropdown component placed to customize chat
     */
    protected val agentModelDropdown: ModelDropdown = ModelDropdown(
        project = project,
        mode = ChatMode.AGENT,
        onProfileChanged = {
            updateInputPanelState()
            agentPanel.onAgentModelChanged()
            inputPanel.refreshContextFiles()
        },
    )
    /**
     * Starts hidden; `updateTokenUsagePanel` decides its visibility on each refresh.
     */
    protected val agentTokenUsagePanel: TokenUsagePanel = TokenUsagePanel(
        project,
        TokenUsagePanel.Variant.Agent,
        agentModelDropdown,
    ).apply {
        isVisible = false

        // The compress button on the usage panel starts context compaction in the agent panel
        // right away.
        setOnCompress {
            agentPanel.compactNow()
        }
    }

    /**
     * Depends on `currentPanel` being already set, which the field order above guarantees.
     */
    private val toolbar = createToolbar()

    private val messageScrollPane: JBScrollPane = JBScrollPane(
        contentPanel,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
    ).apply {
        border = JBUI.Borders.empty()

        // The vertical scrollbar is kept out of the scroll pane insets, so content width does not
        // shift when it appears.
        with(verticalScrollBar) {
            putClientProperty(JBScrollPane.IGNORE_SCROLLBAR_IN_INSETS, true)
        }
    }

    /**
     * Created after the scroll pane it wraps; from here on `contentPanel.scrollRectToVisible`
     * obeys the controller's autoscroll state.
     */
    private val scrollController: ScrollController = ScrollController(messageScrollPane).also {
        isAutoscrollEnabled = it::autoscrollEnabled
    }

    /**
     * Takes its components lazily from whichever panel is current at refresh time.
     */
    private val stickyUserMessage = StickyUserMessageOverlay(messageScrollPane) { currentPanel.stickyComponents() }

    private val tokenLimitBanner = TokenLimitBanner()

    /**
     * Stack of token usage panels shown under the input
     */
    protected val tokenUsagePanelsStack: JPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }

    // While the approval card is showing and not focused, a plain mouse press inside this panel moves
    // keyboard focus to the card. Focusable text fields and buttons keep their own focus.
    private val focusApprovalOnClick = AWTEventListener { event ->
        if (event is MouseEvent && event.id == MouseEvent.MOUSE_PRESSED) {
            // Nothing to do when the card is hidden or already holds focus.
            val card = agentPanel.approvalPanel
            if (!card.isShowing || UIUtil.isFocusAncestor(card)) return@AWTEventListener
            val source = event.source as? Component ?: return@AWTEventListener
            // Focusable text components and buttons keep their click, and only presses inside this
            // panel count, so clicks elsewhere in the IDE are left alone.
            val interactiveText = (source is JTextComponent) && source.isFocusable
            val button = source is AbstractButton
            if (!interactiveText && !button && SwingUtilities.isDescendingFrom(source, this)) {
                card.requestFocusInWindow()
            }
        }
    }

    /**
     * Input area together with the token limit banner and the token usage panels;
     * hidden while the approval card is active
     */
    private val inputWithTokenUsage: BorderLayoutPanel

    /**
     * Builds the component tree: scroll pane with content on top, then the bottom card strip, then
     * input with banner and usage stack.
     */
    init {
        // GridBag with horizontal fill and weight centres the welcome panel vertically while
        // stretching it to full width.
        val centeredWelcomePanel = JPanel(GridBagLayout()).apply {
            add(welcomePanel, GridBagConstraints().apply {
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
            })
        }

        contentPanel.add(agentPanel, ChatMode.AGENT.name)
        // The welcome card is keyed by class name, and the bottom strip uses the same key, so
        // `updateView` can switch both layouts with one name.
        contentPanel.add(centeredWelcomePanel, welcomePanel::class.java.name)
        // Files dropped on the panel are added to the input as context files.
        transferHandler = DnDTransferHandler { files -> inputPanel.addContextFiles(files) }

        bottomCardPanel.add(agentPanel.bottomPanel(), ChatMode.AGENT.name)
        // A zero-size, transparent card, so the strip above the input collapses while the welcome
        // card shows.
        val emptyPanel = JPanel().apply {
            isOpaque = false
            minimumSize = Dimension(0, 0)
            preferredSize = Dimension(0, 0)
            maximumSize = Dimension(0, 0)
        }
        bottomCardPanel.add(emptyPanel, welcomePanel::class.java.name)

        tokenUsagePanelsStack.add(agentTokenUsagePanel)

        // Token limit changes are refreshed on the EDT and skipped once the project is disposed.
        TokenLimitListener.subscribe(this) { invokeLater { if (!project.isDisposed) updateInputPanelState() } }

        inputWithTokenUsage = BorderLayoutPanel().apply {
            addToTop(tokenLimitBanner)
            addToCenter(inputPanel)
            addToBottom(tokenUsagePanelsStack)
        }

        val bottomPanel = BorderLayoutPanel().apply {
            addToTop(bottomCardPanel)
            addToCenter(inputWithTokenUsage)
        }

        val contentPanel1 = BorderLayoutPanel().apply {
            addToCenter(messageScrollPane)
            addToBottom(bottomPanel)
        }
        // The build baseline check chooses between the wrapper with a scroll button and the plain
        // panel.
        val supportsActionButtonWithoutSpecifiedPresentation =
            ApplicationInfo.getInstance().build.baselineVersion >= 223
        val centerComponent: Component = if (supportsActionButtonWithoutSpecifiedPresentation) {
            val panelWithButton = PanelWithScrollButton(
                scrollPane = messageScrollPane,
                panel = contentPanel1,
                scrollController = scrollController,
                stickyHeader = stickyUserMessage,
            )
            // Re-lays out the wrapper whenever the input text changes.
            inputPanel.onInputTextChange { panelWithButton.validate() }
            panelWithButton
        } else {
            contentPanel1
        }
        add(toolbar, BorderLayout.NORTH)
        add(centerComponent, BorderLayout.CENTER)

        // Shift+Tab cycles input modes while focus is inside this panel; the shortcut is
        // unregistered when this panel is disposed.
        val shiftTAB = DumbAwareAction(actionPerformed = { inputPanel.switchToNextMode() })
        shiftTAB.registerCustomShortcutSet(CustomShortcutSet.fromString("shift TAB"), this, this)

        FeatureListener.subscribe(project, this) { invokeLater { updateView() } }
        // Order matters: the controller is renewed and the view refreshed before a pending auth
        // retry is attempted, so the retry uses the new settings.
        SettingsListener.subscribe(project, this) {
            invokeLater {
                (currentPanel as? AgentPanel)?.renewController()
                updateView()
                retryAfterReauthIfPending()
            }
        }
        // Unauthorized during an active request marks a retry; Authorized leaves the flag for the
        // settings listener; any other state drops it. Example: busy, then Unauthorized sets true;
        // a later settings event with state Authorized clears it and retries once.
        AuthStateListener.subscribe(this) { state ->
            when (state) {
                is AuthState.Unauthorized ->
                    if (!currentPanel.isIdle()) pendingAuthRetry.set(true)
                AuthState.Authorized -> Unit // decided by SettingsListener
                else -> pendingAuthRetry.set(false)
            }
        }

        // Initial refresh, so the first shown card and mode switcher match the current features
        // and settings.
        updateView()
        updateToolbarTitle()
    }

    /**
     * Lighter refresh than `updateView`: banner, sticky header, send button, placeholder and token
     * usage, without switching cards or moving focus.
     */
    protected fun updateInputPanelState() {
        tokenLimitBanner.refresh()
        stickyUserMessage.refresh()
        inputPanel.updateSendButtonState()
        // Show the approval notice as the input placeholder while an approval is pending
        val placeholder = if (agentPanel.isAwaitingApproval) {
            TellaVanBundle.message("giga.code.chat.input.approval.placeholder")
        } else null
        inputPanel.setPlaceholder(placeholder)
        updateTokenUsagePanel()
    }

    /**
     * Updates visibility and contents of the token usage panel
     */
    protected open fun updateTokenUsagePanel() {
        // Identity check: the usage panel belongs to the agent panel only.
        val isAgentMode = currentPanel === agentPanel
        val contextCompressionEnabled = isContextCompactionEnabled()
        val tokenUsageEnabled = Feature.CHAT_TOKEN_USAGE.isEnabled()
        // Hidden in other panels and whenever the app settings report the service as blocked.
        agentTokenUsagePanel.isVisible = isAgentMode && !AppSettingsService.getInstance().isBlocked

        agentTokenUsagePanel.autoApproveToggle?.apply {
            // The auto-approve toggle is shown only in the plain Agent input mode
            isVisible = inputPanel.inputMode == ChatInputMode.AGENT
        }
        agentTokenUsagePanel.setUsageIndicatorVisible(contextCompressionEnabled)
        val usage = agentPanel.getTokenUsage()
        // Agent mode with compaction on updates the numbers and the idle state; a non-agent panel
        // with the token usage feature updates only the numbers; agent mode with compaction off
        // matches neither branch, so the previous numbers stay.
        when {
            isAgentMode && contextCompressionEnabled -> {
                agentTokenUsagePanel.updateUsage(usage.usedTokens, usage.contextLength)
                // Marked idle only when the agent has messages and is not running, so the compress
                // action has something to act on.
                agentTokenUsagePanel.setIdle(agentPanel.isIdle() && agentPanel.hasMessages())
            }

            !isAgentMode && tokenUsageEnabled -> agentTokenUsagePanel.updateUsage(usage.usedTokens, usage.contextLength)
        }
        agentModelDropdown.refresh()
    }

    /**
     * Falls back to the input panel only while it is on screen; otherwise returns null and callers
     * skip the focus request.
     */
    fun getPreferredFocusedComponent(): JComponent? {
        return currentPanel.getPreferredFocusedComponent()
            ?: inputPanel.takeIf { it.isShowing }
    }

    /**
     * The global mouse listener is installed only while the panel is displayable and removed in
     * `removeNotify`, so it never outlives the panel's place in the UI; token limits are synced on
     * each attach when due.
     */
    override fun addNotify() {
        super.addNotify()
        Toolkit.getDefaultToolkit().addAWTEventListener(focusApprovalOnClick, AWTEvent.MOUSE_EVENT_MASK)
        TokenLimitService.getInstance().syncIfDue()
    }

    override fun removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(focusApprovalOnClick)
        super.removeNotify()
    }

    /**
     * Both checks must pass; `compareAndSet` makes the retry run once per flagged interruption
     * even if settings events repeat.
     */
    private fun retryAfterReauthIfPending() {
        if (service<AuthStateService>().state != AuthState.Authorized) return
        if (!pendingAuthRetry.compareAndSet(true, false)) return
        (currentPanel as? AgentPanel)?.retryAfterReauth()
    }

    /**
     * Lets the current panel react to the mode chosen in the input panel; subclasses may swap
     * `currentPanel` here.
     */
    protected open fun updateCurrentPanel() {
        val mode = inputPanel.mode
        currentPanel.onModeSelected(mode)
    }

    /**
     * Maps a chat mode to the name of the card shown for it
     *
     * @param mode - the mode currently selected in `inputPanel`
     */
    protected open fun toLayoutName(mode: ChatMode): String {
        return ChatMode.AGENT.name
    }

    protected fun updateView() {
        EDT.assertIsEdt()

        // With the agent feature off or no agent model having a URL, the input is forced to ASK
        // and the mode switcher is hidden.
        if (Feature.AGENT.isEnabled() && hasUsableAgentModels()) {
            inputPanel.setAvailableModes(listOf(ChatMode.ASK, ChatMode.AGENT))
            inputPanel.setModeSwitcherVisible(true)
        } else {
            inputPanel.selectMode(ChatMode.ASK)
            inputPanel.setModeSwitcherVisible(false)
        }

        // Must follow the mode selection above, so the current panel sees the final mode before
        // the card is chosen.
        updateCurrentPanel()

        // The welcome card hides the toolbar; any other card shows it and refreshes its title.
        if (currentPanel.isWelcomePanelVisible()) {
            cardLayout.show(contentPanel, welcomePanel::class.java.name)
            bottomCardLayout.show(bottomCardPanel, welcomePanel::class.java.name)
            toolbar.isVisible = false
        } else {
            val mode = inputPanel.mode
            val name = toLayoutName(mode)
            cardLayout.show(contentPanel, name)
            bottomCardLayout.show(bottomCardPanel, name)
            toolbar.isVisible = true

            updateToolbarTitle()
        }
        // Hide the typed-prompt input only while the approval card is active
        setInputAreaHidden(currentPanel === agentPanel && agentPanel.isApprovalCardActive())

        updateTokenUsagePanel()
        stickyUserMessage.refresh()
        tokenLimitBanner.refresh()

        // Focus is moved only when the current focus owner lies inside a ChatPanel, so a refresh
        // does not steal focus from editors or other tool windows.
        val focusManager = IdeFocusManager.getGlobalInstance()
        val focusOwner = focusManager.focusOwner
        val panelWithFocus = UIUtil.getParentOfType(ChatPanel::class.java, focusOwner)
        if (panelWithFocus != null) {
            val focusable = getPreferredFocusedComponent()
            if (focusable != null) {
                focusable.requestFocus()
            }
        }
    }

    // plain Agent needs at least one agent model with a URL
    private fun hasUsableAgentModels(): Boolean =
        AppSettingsService.getInstance().configuration.agent.hasModelsWithUrl

    /**
     * The title limit of 10 and the empty history list are fixed here; a rename updates the chat,
     * notifies the owner with the chat id, and returns focus to the input.
     */
    private fun createToolbar(): ToolbarPanel {
        return ToolbarPanel(
            title = currentPanel.getChatName(),
            root = root,
            isListedInHistory = true,
            maxTitleLength = 10,
            historyItems = emptyList(),
            onChangeTitle = { title ->
                currentPanel.updateChatName(title)

                onTitleChanged(currentPanel.getCurrentChatId(), title)
                IdeFocusManager.getInstance(project).requestFocus(inputPanel, true)
            }
        )
    }

    protected fun updateToolbarTitle() {
        val chatName = currentPanel.getChatName()

        // The owner callback fires only on a real change, so repeated refreshes do not send
        // duplicate title events.
        if (toolbar.title != chatName) {
            toolbar.title = chatName
            onTitleChanged(currentPanel.getCurrentChatId(), chatName)
        }
    }

    fun updateChatNameAndToolbar(name: String) {
        // Blank or whitespace-only names are ignored, so a chat never gets an empty title through
        // this path.
        if (name.isBlank()) return

        currentPanel.updateChatName(name)
        updateToolbarTitle()
    }

    internal fun collectPromptHistory(): UserInputHistory {
        // Rebuilt from the current panel's inputs on every call, with a capacity of 50.
        return UserInputHistory(capacity = 50).also { result ->
            currentPanel.getUserInputs().forEach(result::add)
        }
    }

    fun scrollToEndIfNeeded() {
        scrollController.scrollToEndIfNeeded()
    }

    fun setUserInput(text: String, send: Boolean) {
        inputPanel.setUserInput(text, send)
    }

    open fun updateFontSize() {
        val fontSize = service<ChatSettingsService>().settings.fontSize

        inputPanel.updateFontSize(fontSize)
        agentPanel.updateFontSize(fontSize)
    }

    /**
     * The mode is selected and the current panel updated before loading, so the load runs on the
     * panel for that mode.
     */
    fun loadChat(chatId: UUID, mode: ChatMode, onChatLoaded: () -> Unit = {}) {
        this.inputPanel.selectMode(mode)
        this.updateCurrentPanel()

        currentPanel.loadChat(chatId)
            .invokeOnCompletion {
                // `invokeOnCompletion` also fires on failure or cancellation, so the UI refresh
                // and `onChatLoaded` run however the load ends; they are posted to the EDT because
                // the completion can arrive on another thread.
                invokeLater {
                    updateView()
                    updateToolbarTitle()
                    updateFontSize()
                    scrollToEndIfNeeded()
                    inputPanel.initPromptHistory()

                    onChatLoaded()
                }
            }
    }

    fun clear() {
        currentPanel.clear()
    }

    /**
     * Child disposables such as `agentPanel` and the listener subscriptions are released through
     * Disposer with this panel as parent.
     */
    override fun dispose() {
    }

    fun sendMessage(
        text: String,
        codeSnippet: CodeSnippet?,
        programmingLanguage: Language?,
        mode: ChatMode = ChatMode.ASK,
        withPlanMode: Boolean,
    ): Job? {
        // Selecting the mode and refreshing the view first makes `currentPanel` match the
        // requested mode before the message goes out.
        inputPanel.selectMode(mode)
        updateView()
        val panel = currentPanel
        // Every message sent this way gets a fresh random id.
        val uuid = UUID.randomUUID()
        return panel.sendMessage(
            ChatInputParameters(
                messageId = uuid,
                text = text,
                codeSnippet = codeSnippet,
                programmingLanguage = programmingLanguage,
                withPlanMode = withPlanMode,
            )
        )
    }

    val chatInputPanel: ChatInputPanel get() = inputPanel

    fun isIdle(): Boolean {
        return currentPanel.isIdle()
    }

    val currentChatId: UUID
        get() = currentPanel.getCurrentChatId()

    val chatName: String
        get() = currentPanel.getChatName()

    fun onTabActivated() {
        currentPanel.resetUnreadMessages()
        // Also refresh the selected model's label.
        agentModelDropdown.refresh()
    }

    fun onTabShowingChanged() {
        // Unread marks and the model label are reset only when the tab actually becomes visible.
        if (isShowing) {
            currentPanel.resetUnreadMessages()
            agentModelDropdown.refresh()
        }
    }

    open fun getChatPanelInfos(): List<ChatPanelInfo> = listOf(agentPanel.getPanelInfo())

    fun hasUnreadMessages(): Boolean {
        return currentPanel.hasUnreadMessages()
    }

    val mode: ChatMode get() = inputPanel.mode

    internal fun clearInputPanel() {
        inputPanel.clearInput()
    }

    private fun setInputAreaHidden(hidden: Boolean) {
        // No-op when visibility already matches, which avoids needless relayout and the deferred
        // focus check.
        if (inputWithTokenUsage.isVisible == !hidden) return
        inputWithTokenUsage.isVisible = !hidden
        inputWithTokenUsage.revalidate()
        inputWithTokenUsage.repaint()
        if (!hidden) {
            // Deferred until after the relayout, and focus moves back to the input only if it is
            // still inside an approval card, so focus the user moved elsewhere is left alone.
            invokeLater {
                // If focus is still inside the approval card, put it back into the input.
                val owner = IdeFocusManager.getGlobalInstance().focusOwner
                val focusOnPlaceholderCard = owner != null &&
                        UIUtil.getParentOfType(ApprovalPanelComponent::class.java, owner) != null
                if (focusOnPlaceholderCard) {
                    inputPanel.requestFocusInWindow()
                }
            }
        }
    }
}
