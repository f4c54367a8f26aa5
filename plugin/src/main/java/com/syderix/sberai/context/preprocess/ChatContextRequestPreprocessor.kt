/*
 * Turns a chat request's user input into one or more query items, optionally by asking the chat
 * model to refine it. preprocess picks the mode from the registry, sends a system prompt rendered
 * from that mode's template with the raw input, and passes the reply text to parsePreprocessed,
 * which picks a parser by mode.
 */
package com.syderix.sberai.context.preprocess

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.chat.ChatService
import com.syderix.sberai.context.ChatContextRequest
import com.syderix.sberai.service.chat.applySelectedChatModelSettings
import com.syderix.sberai.service.template.TemplateService
import kotlin.coroutines.cancellation.CancellationException

internal class ChatContextRequestPreprocessor : RequestPreprocessor<ChatContextRequest> {
  override suspend fun preprocess(request: ChatContextRequest): PreprocessingResult? {
    // Preprocessing runs only when the request opts in and the registry mode is not NONE;
    // otherwise the input comes back as one item with the default relevance of 1.
    val mode = PreprocessMode.current().takeIf { request.preprocessUserInput && it != PreprocessMode.NONE }
      ?: run { return PreprocessingResult(listOf(request.userInput)) } // No preprocessing
    logger.info("Preprocessing user query with mode: $mode")

    // Any failure other than cancellation, including a reply that is not Content, is logged and falls back to the
    // unmodified user input, so this path never returns null.
    return runCatching {
      val client = TellaVanClientService.client.chat()
      val response = client.send {
        // For STANDARD this renders "context/user_query_preprocess_standard.txt".
        addSystemMessage(service<TemplateService>().process("context/${mode.template}", Unit))
        addUserMessage(request.userInput)
        applySelectedChatModelSettings()
      }
      (response as ChatService.Response.Content)
        .value.rawContent
        .let { rawContent -> parsePreprocessed(mode, rawContent) }
    }.onFailure {
      // Cancellation is rethrown so the coroutine still stops instead of taking the fallback.
      if (it is CancellationException) throw it
      logger.warnWithDebug(it)
    }.getOrNull() ?: PreprocessingResult(listOf(request.userInput))
  }

  private fun parsePreprocessed(mode: PreprocessMode, preprocessed: String): PreprocessingResult {
    // MINIMAL falls to else and keeps the whole reply as one item; NONE never gets here because
    // preprocess returns earlier.
    return when (mode) {
      PreprocessMode.STANDARD -> StandardRefinedQueryParser().parse(preprocessed)
      PreprocessMode.ADVANCED -> AdvancedRefinedQueryParser().parse(preprocessed)
      else -> PreprocessingResult(listOf(preprocessed))
    }
  }

  companion object {
    private val logger = logger<ChatContextRequestPreprocessor>()
  }
}
