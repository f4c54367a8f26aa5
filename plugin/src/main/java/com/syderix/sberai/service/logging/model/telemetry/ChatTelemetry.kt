package com.syderix.sberai.service.logging.model.telemetry

import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.util.string.StringUtils
import java.util.UUID

/**
 * Телеметрия действий с ответами в Chat.
 *
 * ```
 * Generation interrupted by user             → chat_window.message.answer.interrupted_generation
 * Generation interrupted (Ask mode)          → chat_window.message.interrupted_generation
 * Generation interrupted (Agent mode)        → chat_window.message.agent.interrupted_generation
 * Copied answer to clipboard                 → chat_window.message.answer.copied_to_clipboard
 * Copied code to clipboard                   → chat_window.message.answer.code_copied_to_clipboard
 * Saved answer to file                       → chat_window.message.answer.saved_to_file
 * Copied code to the current file            → chat_window.message.answer.code_inserted
 * Show diff                                  → chat_window.message.answer.show_diff
 * Like                                       → chat_window.message.reaction.like
 * Dislike                                    → chat_window.message.reaction.dislike
 * Remove like/dislike                        → chat_window.message.reaction.remove
 * ```
 *
 * Для копирования, сохранения и вставки payload: message_id + число символов + число строк.
 */
object ChatTelemetry {

    /**
     *  Пользователь прервал активную генерацию ответа в Chat.
     */
    fun fireInterrupted(messageId: String) = send(
        name = "chat_window.message.answer.interrupted_generation",
        payload = ChatGigaMessageIdEventPayload(gigaMessageId = messageId)
    )

    /**
     * Пользователь прервал генерацию ответа; имя события зависит от режима (Ask или Agent).
     */
    fun fireAgentInterrupted(messageId: UUID, askMode: Boolean) = send(
        name = if (askMode) "chat_window.message.interrupted_generation" else "chat_window.message.agent.interrupted_generation",
        payload = ChatMessageIdEventPayload(messageId.toString())
    )

    /**
     * Скопирован целый ответ ассистента в буфер обмена.
     */
    fun fireCopiedToClipboard(messageId: UUID, chars: Int, lines: Int) = send(
        name = "chat_window.message.answer.copied_to_clipboard",
        payload = ChatGigaMessageIdEventPayload(
            gigaMessageId = messageId.toString(),
            chars = chars,
            lines = lines
        )
    )

    /** Скопирован целый ответ ассистента в буфер обмена. */
    fun fireCopiedToClipboard(messageId: String, text: String) =
        fire(name = "chat_window.message.answer.copied_to_clipboard", messageId = messageId, text = text)

    /** Скопирован только код ассистента в буфер обмена. */
    fun fireCodeCopiedToClipboard(messageId: UUID, text: String) =
        fireCodeCopiedToClipboard(messageId.toString(), text)

    /** Скопирован только код ассистента в буфер обмена. */
    fun fireCodeCopiedToClipboard(messageId: String, text: String) =
        fire(name = "chat_window.message.answer.code_copied_to_clipboard", messageId = messageId, text = text)

    /** Создан файл из всего ответа ассистента. */
    fun fireSavedToFile(messageId: UUID, text: String) =
        fireSavedToFile(messageId.toString(), text)

    /** Создан файл из всего ответа ассистента. */
    fun fireSavedToFile(messageId: String, text: String) =
        fire(name = "chat_window.message.answer.saved_to_file", messageId = messageId, text = text)

    /** Вставлен код из ответа ассистента в текущий файл. */
    fun fireCodeInserted(messageId: UUID, text: String) =
        fireCodeInserted(messageId.toString(), text)

    /** Вставлен код из ответа ассистента в текущий файл. */
    fun fireCodeInserted(messageId: String, text: String) =
        fire(name = "chat_window.message.answer.code_inserted", messageId = messageId, text = text)

    /**
     * Delegates to the String overload, so both emit the same event name and payload.
     */
    fun fireShowDiff(messageId: UUID) = fireShowDiff(messageId.toString())

    /**
     * Only the message id is sent; a diff view counts no characters or lines.
     */
    fun fireShowDiff(messageId: String) = send(
        name = "chat_window.message.answer.show_diff",
        payload = ChatGigaMessageIdEventPayload(gigaMessageId = messageId)
    )

    /**
     * Like/Dislike reacted
     */
    fun fireReaction(messageId: String, reaction: Reaction) {
        // The when is exhaustive over Reaction, so a new constant fails compilation here until it
        // gets a suffix; NONE maps to chat_window.message.reaction.remove.
        val suffix = when (reaction) {
            Reaction.NONE -> "remove"
            Reaction.LIKE -> "like"
            Reaction.DISLIKE -> "dislike"
        }
        // All reactions share one payload shape; only the name suffix separates like, dislike and
        // removal.
        send(
            name = "chat_window.message.reaction.$suffix",
            payload = ChatGigaMessageIdEventPayload(gigaMessageId = messageId)
        )
    }

    /**
     * Shared by the text-based copy, save and insert events. chars is text.length in UTF-16 units,
     * so "ab\ncd" gives 5, counting the newline. lines comes from StringUtils.countLines, whereas
     * Prediction uses countLinesForMetric. The UUID copy overload skips this and takes precomputed
     * counts.
     */
    private fun fire(name: String, messageId: String, text: String) = send(
        name = name,
        payload = ChatGigaMessageIdEventPayload(
            gigaMessageId = messageId,
            chars = text.length,
            lines = StringUtils.countLines(text)
        )
    )
}
