package com.syderix.sberai.agent.koog

import ai.koog.prompt.Prompt
import ai.koog.prompt.executor.clients.openai.base.models.OpenAIUsage
import ai.koog.prompt.executor.clients.openai.models.OpenAIChatCompletionStreamResponse
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.AttachmentSource
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart

import com.syderix.sberai.client.TellaVanError
import com.syderix.sberai.client.util.Headers

import io.ktor.client.statement.HttpResponse

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromString

/**
 * Prepares a prompt for chat-completions providers: strips images the model cannot take, hoists
 * images inside tool results to direct user image parts so the provider actually sees them while
 * preserving tool-result order before the next assistant turn, and drops blank assistant text.
 */
internal fun Prompt.forChatCompletions(model: LLModel): Prompt =
    stripUnsupportedImages(model)
        .hoistToolResultImages()
        .dropBlankAssistantText()

/**
 * Removes blank text parts from assistant messages. A message that would be left without parts
 * keeps its original parts.
 */
internal fun Prompt.dropBlankAssistantText(): Prompt {
    // When nothing needs changing, the same prompt instance is returned.
    if (messages.none { message -> message is Message.Assistant && message.hasBlankText() }) return this
    val sanitized = messages.map { message ->
        if (message is Message.Assistant) message.dropBlankText() else message
    }
    return if (sanitized == messages) this else copy(messages = sanitized)
}

private fun Message.Assistant.hasBlankText(): Boolean =
    parts.any { part -> part is MessagePart.Text && part.text.isBlank() }

private fun Message.Assistant.dropBlankText(): Message.Assistant {
    val sanitizedParts = parts.filterNot { part -> part is MessagePart.Text && part.text.isBlank() }
    // If every part is blank text, the original parts are kept, so the message never ends up with
    // zero parts.
    return if (sanitizedParts.isEmpty() || sanitizedParts == parts) this else copy(parts = sanitizedParts)
}

/**
 * When the model has no image capability, remove image parts and leave the user explicit text
 * context in their place.
 */
internal fun Prompt.stripUnsupportedImages(model: LLModel): Prompt {
    // A model with null capabilities counts as having no image support, so its images are
    // stripped.
    if (model.capabilities?.contains(LLMCapability.Vision.Image) == true) return this
    val sanitized = messages.map { message ->
        if (message is Message.User) message.stripImages() else message
    }
    return if (sanitized == messages) this else copy(messages = sanitized)
}

private fun Message.User.stripImages(): Message.User {
    var removedImage = false
    val sanitizedParts = parts.mapNotNull { part ->
        part.stripImages().also { stripped ->
            if (stripped != part && part.isImage()) removedImage = true
        }
    }
    if (sanitizedParts == parts) return this
    // Only directly attached images add the message-level placeholder. A stripped tool result
    // already carries its own placeholder, so it does not get a second one here.
    val text = if (removedImage) IMAGE_OMITTED_PLACEHOLDER else return copy(parts = sanitizedParts)
    return copy(parts = sanitizedParts + MessagePart.Text(text))
}

private fun MessagePart.RequestPart.stripImages(): MessagePart.RequestPart? = when (this) {
    is MessagePart.Attachment -> if (source is AttachmentSource.Image) null else this
    is MessagePart.Tool.Result -> {
        val sanitizedParts = parts.filterNot { it.isImage() }
        // One placeholder per tool result, however many images were removed. For example, parts
        // [text, image, image] become [text, placeholder].
        if (sanitizedParts.size == parts.size) this else copy(parts = sanitizedParts + MessagePart.Text(IMAGE_OMITTED_PLACEHOLDER))
    }
    else -> this
}

internal const val IMAGE_OMITTED_PLACEHOLDER =
    "[image omitted: the current model does not support image input]"

internal fun Prompt.hoistToolResultImages(): Prompt {
    val sanitized = messages.map { message ->
        if (message is Message.User) message.hoistToolResultImages() else message
    }
    return if (sanitized == messages) this else copy(messages = sanitized)
}

private fun Message.User.hoistToolResultImages(): Message.User {
    if (parts.none { part -> part is MessagePart.Tool.Result && part.parts.any { it.isImage() } }) return this

    val hoistedImages = mutableListOf<MessagePart.ContentPart>()
    val sanitizedParts = parts.map { part ->
        if (part !is MessagePart.Tool.Result) return@map part
        val images = part.parts.filter { it.isImage() }
        if (images.isEmpty()) return@map part
        hoistedImages += images
        val remainingParts = part.parts.filterNot { it.isImage() }
            .ifEmpty { listOf(MessagePart.Text(HOISTED_IMAGE_PLACEHOLDER)) }
        part.copy(parts = remainingParts)
    }
    // Hoisted images go after every part, so tool results keep their original order and stay
    // together. The images follow in the order their tool results appeared.
    return copy(parts = sanitizedParts + hoistedImages)
}

private fun MessagePart.isImage(): Boolean =
    this is MessagePart.Attachment && source is AttachmentSource.Image

private const val HOISTED_IMAGE_PLACEHOLDER = "[tool result image]"

internal fun HttpResponse.getTellaVanError(): TellaVanError? {
    // A response without the error-code header yields null, and so does an unrecognised code.
    val code = headers[Headers.X_TELLAVAN_ERROR_CODE.key] ?: return null
    return runCatching {
        TellaVanError.entries.find { it.code == code }
    }.getOrNull()
}

/**
 * This requires both status 429 and the token-limit error code. A 429 without that code is not
 * reported as exhausted.
 */
internal fun HttpResponse.isTokenLimitExhausted(): Boolean =
    status.value == 429 && getTellaVanError() == TellaVanError.TOKEN_LIMIT_EXHAUSTED

/** Provider retry metadata taken from the raw response. */
internal fun HttpResponse.toResponseMeta(): LlmResponseMeta = LlmResponseMeta(
    status = status.value,
    tokenLimitExhausted = isTokenLimitExhausted(),
)

// Maps reported usage plus the upstream model (blank names dropped) to LlmTokenUsage; null when
// nothing was reported.
internal fun OpenAIUsage?.toTokenUsage(model: String?): LlmTokenUsage? {
    val usage = this ?: return null
    val tokenUsage = LlmTokenUsage(
        model = model?.takeIf { it.isNotBlank() },
        promptTokens = usage.promptTokens?.toLong(),
        completionTokens = usage.completionTokens?.toLong(),
        totalTokens = usage.totalTokens?.toLong(),
    )
    // Returns null when the built usage reports as empty, so callers never receive an empty usage
    // value.
    return tokenUsage.takeUnless { it.isEmpty }
}

// Decodes a stream chunk leniently, filling in a missing id and object type before building the
// strict Koog response.
internal fun Json.decodeChatCompletionStreamResponse(data: String): OpenAIChatCompletionStreamResponse {
    val response = decodeFromString<RelaxedOpenAIChatCompletionStreamResponse>(data)
    return OpenAIChatCompletionStreamResponse(
        choices = response.choices,
        created = response.created,
        id = response.id.orEmpty(),
        model = response.model,
        serviceTier = response.serviceTier,
        systemFingerprint = response.systemFingerprint,
        objectType = response.objectType ?: "chat.completion.chunk",
        usage = response.usage,
    )
}

private const val FINISH_REASON_CONTENT_FILTER = "content_filter"
