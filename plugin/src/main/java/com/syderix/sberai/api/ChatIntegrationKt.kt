/*
 * Converts chat service responses and stored chat messages into ApiEntity, and JvmName fixes the
 * Java-facing class name as ChatIntegrationKt.
 */
@file:JvmName("ChatIntegrationKt")

package com.syderix.sberai.api

import com.syderix.sberai.client.chat.ChatService
import com.syderix.sberai.client.chat.model.collectCode
import com.syderix.sberai.client.chat.model.collectText
import com.syderix.sberai.client.chat.model.toFragments
import com.syderix.sberai.service.chat.model.ChatMessage

/**
 * Translate response to simple API entity.
 * Separate content to plain text and to user code
 */
fun ChatService.Response.Content.toApiEntity(): ApiEntity =
    value.rawContent.toFragments().let { fragments ->
        ApiEntity(
            text = fragments.collectText(),
            code = fragments.collectCode(),
            rawContent = this.value.rawContent
        )
    }

/**
 * Copies the stored fields as they are, without re-splitting the raw content into fragments.
 */
fun ChatMessage.toApiEntity() = ApiEntity(
    text = text,
    code = code,
    rawContent = rawContent
)
