/*
 * Sends one system-plus-user prompt through ChatService on the IO dispatcher and settles the
 * supplied future with the parsed answer or with the failure.
 */
package com.syderix.sberai.inline

import com.syderix.sberai.client.chat.ChatService
import com.syderix.sberai.client.chat.model.collectCode
import com.syderix.sberai.client.chat.model.collectText
import com.syderix.sberai.client.chat.model.toFragments
import com.syderix.sberai.service.chat.applySelectedChatModelSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CompletableFuture

class ChatRequest(
  val future: CompletableFuture<ChatAnswer>
) {
  private fun onError(t: Throwable) {
    future.completeExceptionally(t)
  }

  private fun onMessage(message: ChatService.Response.Content) {
    val fragments = message.value.rawContent.toFragments()
    // Missing text or code becomes an empty string instead of null.
    future.complete(ChatAnswer(
      message = fragments.collectText() ?: "",
      code = fragments.collectCode() ?: ""
    ))
  }

  fun submit(service: ChatService, prompt: Prompts) {
    CoroutineScope(Dispatchers.IO).launch {
      // Cancelling the future after this check does not stop the send, and completing an already
      // cancelled future has no effect.
      if (future.isCancelled) return@launch
      try {
        // Any other response type fails the cast and is reported through onError.
        val response = service.send {
          addSystemMessage(prompt.system)
          addUserMessage(prompt.user)
          applySelectedChatModelSettings()
        } as ChatService.Response.Content

        onMessage(response)
      } catch (t: Throwable) {
        onError(t)
      }
    }
  }
}
