/*
 * Provides a project-level history of inline chat prompts with a capacity of 50, saved under the
 * given state name in the cache file storage.
 */
package com.syderix.sberai.service.inline.chat

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Service.Level.PROJECT
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.syderix.sberai.service.settings.PersistedUserInputHistory

@Service(PROJECT)
@State(
    name = "com.syderix.sberai.inline.chat.prompt.history",
    storages = [Storage("\$CACHE_FILE\$")],
)
class InlineChatHistoryService :
    PersistedUserInputHistory(
        capacity = 50,
    )
