/*
 * Renders one assistant reply in the chat tool window as a rounded panel of text and code
 * fragments, with a row of diff, copy, like and dislike buttons below it. The ChatPair is never
 * cached: every access looks it up in storage by pairId, so reactions, request snippet and context
 * always come from the currently stored state. update() parses the response's raw content into
 * fragments, hands them to FragmentListComponent, refreshes the reaction icons and decides whether
 * the diff button appears. Code fragments are linked to their original code by comparing absolute
 * paths against the request's snippet and context files.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.client.chat.model.ChatPair
import com.syderix.sberai.client.chat.model.CodeFragment
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.client.chat.model.MessageFragment
import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.client.chat.model.TextFragment
import com.syderix.sberai.client.chat.model.toFragments
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.chat.storage.ChatStorage
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.telemetry.ChatDumpEventType
import com.syderix.sberai.service.logging.model.telemetry.ChatGigaMessageIdEventPayload
import com.syderix.sberai.service.logging.model.telemetry.ChatTelemetry
import com.syderix.sberai.service.logging.model.telemetry.DumpPayload
import com.syderix.sberai.service.logging.model.telemetry.createChatDumpEvent
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.LanguageFileTypeQualifier
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.util.string.StringUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import com.syderix.sberai.widget.toolWindow.chat.util.CodeDiffContent
import com.syderix.sberai.widget.toolWindow.chat.util.DiffUtils

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.UUID

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class MessageComponent(
    val pairId: UUID,
    private val storageGetter: () -> ChatStorage,
    private val project: Project,
    private val onRetry: () -> Unit = { }
) {
    // Rebuilt on every update(); diff, copy and the lazy per-index fragment lookup in
    // createFragmentComponent all read this list at call time.
    private val fragments: MutableList<MessageFragment> = mutableListOf()

    private val listComponent: FragmentListComponent = FragmentListComponent(
        ChatUtils.ASSISTANT_BACKGROUND_COLOR, JBUI.insets(4), this::createFragmentComponent
    )
        .apply {
            // Tags the list panel with this instance so tryFrom can map the Swing component back
            // to its MessageComponent.
            component.putClientProperty(GROUP, this@MessageComponent)
        }

    // Builds a supplier per button; the inner lambda reads the stored reaction only when it is
    // invoked, not when the button is created.
    private val reactionTelemetryProvider = { reactionEventId: String, target: Reaction ->
        {
            // A stored reaction other than target counts as NONE, so with DISLIKE stored the like
            // button still sends the like event rather than a removal.
            val reactionValue = pair?.response?.reaction?.takeIf { it == target } ?: Reaction.NONE
            val eventId = when (reactionValue) {
                Reaction.NONE -> reactionEventId // send like-/dislike- event
                else -> "chat_window.message.reaction.remove" // cancel like/dislike
            }
            val messageId = pairId.toString()
            TelemetryData(eventId, ChatGigaMessageIdEventPayload(messageId))
        }
    }
    private val likeButton = RoundedButton(
        telemetrySupplier = reactionTelemetryProvider("chat_window.message.reaction.like", Reaction.LIKE),
        color = ChatUtils.ASSISTANT_BACKGROUND_COLOR,
    ).apply {
        toolTipText = TellaVanBundle.message("giga.code.chat.like.message.tooltip")
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                like()
            }
        })
    }
    private val dislikeButton = RoundedButton(
        telemetrySupplier = reactionTelemetryProvider("chat_window.message.reaction.dislike", Reaction.DISLIKE),
        color = ChatUtils.ASSISTANT_BACKGROUND_COLOR,
    ).apply {
        toolTipText = TellaVanBundle.message("giga.code.chat.dislike.message.tooltip")
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                dislike()
            }
        })
    }

    // Opens a diff for every code fragment whose original code can be resolved; fragments without
    // a match are silently dropped.
    private val diffButton = RoundedButton(
        telemetrySupplier = null,
        icon = TellaVanIcons.diff,
        color = ChatUtils.ASSISTANT_BACKGROUND_COLOR,
    ).apply {
        toolTipText = TellaVanBundle.message("giga.code.chat.message.diff.multi_files.button.tooltip")
        addActionListener {
            val diffContents = fragments.asSequence()
                .filterIsInstance<CodeFragment>()
                .mapNotNull { codeFragment ->
                    val originalCodeSnippet = getOriginalCodeSnippet(codeFragment)
                    originalCodeSnippet?.let {
                        CodeDiffContent(
                            originalCodeSnippet = originalCodeSnippet,
                            newCode = codeFragment.content,
                            fileType = LanguageFileTypeQualifier.fileTypeByLanguageOrCode(
                                code = codeFragment.content,
                                language = codeFragment.language,
                            ),
                        )
                    }
                }.toList()

            // Telemetry fires only when there is at least one diff, but showDiffs is called even
            // with an empty list.
            if (diffContents.isNotEmpty()) {
                ChatTelemetry.fireShowDiff(pairId)
            }

            DiffUtils.showDiffs(project, diffContents)
        }
        // Hidden until update() finds enough resolvable code fragments.
        isVisible = false
    }

    // Looked up again on each access and null when storage holds no entry for pairId.
    val pair: ChatPair? get() = storage.get(pairId)

    val component: RoundedPanel get() = listComponent.component
    val isEmpty: Boolean get() = listComponent.isEmpty()

    val error: ErrorItemPanel? get() = listComponent.error

    private val reaction: Reaction get() = pair?.response?.reaction ?: Reaction.NONE

    private val storage: ChatStorage get() = storageGetter()

    // Must stay declared after the buttons, because buildReactions adds them and runs during this
    // initializer.
    private val reactionsPanel = JPanel(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.empty()
        add(buildReactions(), "South")
    }

    init {
        component.add(reactionsPanel, "South")
    }

    // When the pair has no response, the fragment list is cleared but the list component,
    // reactions and diff button are left unchanged.
    fun update(pair: ChatPair) {
        fragments.clear()
        pair.response?.let { response ->
            fragments += response.rawContent.toFragments()

            listComponent.update(fragments)

            updateReactions()

            // Visibility is sticky: once shown, the button stays visible on later updates. It
            // first appears only with the DIFF feature on and more than one resolvable code
            // fragment, so two fragments matching context files show it (2 > 1) while one does
            // not.
            val showDiff = if (!diffButton.isVisible) {
                Feature.DIFF.isEnabled && fragments.filterIsInstance<CodeFragment>()
                    .mapNotNull(::getOriginalCodeSnippet).size > 1
            } else {
                true
            }
            diffButton.isVisible = showDiff
        }
    }

    fun getFragmentComponents(): List<FragmentComponent> = listComponent.fragmentComponents

    //region +=[ additional error messages ]=+
    internal fun addResponseCancelledMessage() {
        // Buttons are hidden because a cancelled reply has nothing to rate or copy.
        reactionsPanel.isVisible = false
        val errorPanel = JLabel(TellaVanBundle.message("giga.code.chat.settings.message.list.response.cancelled.message")).apply {
            foreground = JBColor(0xC94F4F, 0xC94F4F)
        }
        listComponent.addItem(errorPanel)
    }

    internal fun addErrorMessage(e: Throwable) {
        reactionsPanel.isVisible = false
        // The retriable flag decides whether the error panel offers the onRetry action.
        val retriable = ChatUtils.isRetriable(e)
        val errorPanel = ErrorItemPanel(retriable = retriable, onRetry = onRetry).apply {
            setText(ChatUtils.mapToUserMessage(e))
        }
        listComponent.addItem(errorPanel)
    }

    internal fun removeLastError() {
        // Synthetic items are removed only when an error panel is present.
        if (error != null) {
            listComponent.removeSynthetics()
        }
    }
    //endregion

    //region +=[ logic ]=+

    fun setFontSizes(value: Int) {
        listComponent.setFontSizes(value)
    }

    // The fragment supplier indexes the live fragments list, so after update() replaces it the
    // component sees the new fragment at the same position. Every produced component is cast to
    // HasFont, so both fragment component types must implement it.
    internal fun createFragmentComponent(index: Int, fragment: MessageFragment): JComponent = when (fragment) {
        is TextFragment -> TextFragmentComponent(fragment.content)
        is CodeFragment -> CodeFragmentComponent(
            project = project,
            messageId = pairId,
            code = fragment.content,
            language = fragment.language ?: "",
            fragment = { fragments.getOrNull(index) as CodeFragment },
            codeSnippet = { getOriginalCodeSnippet(fragment) },
            logEvent = this::logEvent
        )
    }.apply {
        (this as HasFont).setFontSize(getChatFontSize())
    }

    // Resolves the fragment's path to absolute form and returns the request's code snippet when
    // its path matches. Otherwise it searches the request's context files and wraps a match as a
    // full-file snippet with from and to set to 0. Example: a fragment path "src/A.kt" and snippet
    // path "src/A.kt" resolve to the same absolute path, so the snippet itself is returned.
    // Returns null when the fragment has no path or nothing matches.
    private fun getOriginalCodeSnippet(fragment: CodeFragment): CodeSnippet? {
        val fragmentFilePath = fragment.filePath
            ?.let { PathUtils.toAbsoluteSystemIndependentPath(project, it) }
            ?: return null

        val codeSnippet = pair?.request?.codeSnippet
        val codeSnippetRelativePath = codeSnippet
            ?.filePath
            ?.let { PathUtils.toAbsoluteSystemIndependentPath(project, it) }

        return if (fragmentFilePath == codeSnippetRelativePath) {
            codeSnippet
        } else {
            pair?.request?.context
                ?.find {
                    fragmentFilePath == PathUtils.toAbsoluteSystemIndependentPath(project, it.relativePath)
                }
                ?.let {
                    return CodeSnippet(
                        filePath = it.relativePath,
                        from = 0,
                        to = 0,
                        code = it.content,
                        isFullFile = true,
                    )
                }
        }
    }

    // Read from the application-level settings service each time a fragment component is created,
    // so new components pick up the current size.
    private fun getChatFontSize(): Int {
        return service<ChatSettingsService>().settings.fontSize
    }

    // Copies the full raw response rather than fragment contents, bumps copyCount on every code
    // fragment and returns the text with its line count. Returns null when there is no response,
    // so the caller sends no telemetry.
    private fun copyToClipboard(): Pair<String, Int>? {
        val text = pair?.response?.rawContent ?: return null
        val linesCount = StringUtils.countLines(text)
        fragments.asSequence().filterIsInstance<CodeFragment>().forEach { it.copyCount++ }
        ChatUtils.copyToClipboard(text)
        logEvent(ChatDumpEventType.COPY)
        return text to linesCount
    }

    //endregion

    //region +=[ logging ]=+
    internal fun logEvent(eventType: ChatDumpEventType) {
        // Logs the stored raw response, which may differ from code edited inside fragment
        // components.
        LoggingService.instance.log(
            createChatDumpEvent(
                eventType = eventType,
                role = DumpPayload.Role.ASSISTANT,
                content = pair?.response?.rawContent  //inner code may have been changed
            )
        )

    }
    //endregion

    //region +=[ reactions ]=+
    private fun like() {
        toggleReaction(target = Reaction.LIKE)
    }

    private fun dislike() {
        toggleReaction(target = Reaction.DISLIKE)
    }

    // Clicking the active reaction clears it; clicking the other one replaces it. Example: with
    // LIKE stored, dislike stores DISLIKE and like stores NONE. Does nothing when the pair has no
    // response.
    private fun toggleReaction(target: Reaction) {
        pair?.response ?: return
        val newReaction = when (reaction) {
            target -> Reaction.NONE
            else -> target
        }
        storage.updateReaction(pairId, newReaction)
        updateReactions()
    }

    private fun buildReactions(): JPanel {
        // Built here rather than as a field because only its click handler needs it, while diff,
        // like and dislike are updated from other methods.
        val copyButton = RoundedButton(
            telemetrySupplier = null,
            icon = TellaVanIcons.copy,
            color = ChatUtils.ASSISTANT_BACKGROUND_COLOR,
        ).apply {
            toolTipText = TellaVanBundle.message("giga.code.chat.copy.message.tooltip")
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    copyToClipboard()?.let {
                        ChatTelemetry.fireCopiedToClipboard(pairId, it.first.length, it.second)
                    }
                }
            })
        }
        // Each button is added with RIGHT alignment, in order diff, copy, like, dislike.
        val buttons = JPanel(HorizontalLayout(JBUI.scale(2))).apply {
            background = ChatUtils.ASSISTANT_BACKGROUND_COLOR
            add(diffButton, HorizontalLayout.RIGHT)
            add(copyButton, HorizontalLayout.RIGHT)
            add(likeButton, HorizontalLayout.RIGHT)
            add(dislikeButton, HorizontalLayout.RIGHT)
        }
        // Runs during construction, so storageGetter must already work when the component is
        // created.
        updateReactions()
        return JPanel(FlowLayout(FlowLayout.TRAILING, JBUI.scale(8), 0)).apply {
            isOpaque = false
            add(buttons)
        }
    }

    // Icons come straight from the stored reaction; repaint is needed because only the icon
    // property changes.
    private fun updateReactions() {
        likeButton.icon = when (reaction) {
            Reaction.LIKE -> TellaVanIcons.thumbUpFill
            else -> TellaVanIcons.thumbUpOutline
        }
        dislikeButton.icon = when (reaction) {
            Reaction.DISLIKE -> TellaVanIcons.thumbDownFill
            else -> TellaVanIcons.thumbDownOutline
        }
        likeButton.repaint()
        dislikeButton.repaint()
    }
    //endregion

    companion object {
        const val GROUP = "TellaVan.Chat.MessageGroup"

        /**
         * Only the list panel carrying the GROUP property matches; its child components return
         * null.
         */
        fun tryFrom(component: Component): MessageComponent? {
            return (component as? JComponent)?.getClientProperty(GROUP) as? MessageComponent
        }
    }
}
