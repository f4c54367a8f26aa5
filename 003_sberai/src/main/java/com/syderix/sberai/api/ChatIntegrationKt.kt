/*
 * Maps a ChatMessage onto an ApiEntity by copying its three matching fields.
 */
@file:JvmName("ChatIntegrationKt")

package com.syderix.sberai.api

import com.syderix.sberai.service.chat.model.ChatMessage

fun ChatMessage.toApiEntity() = ApiEntity(
    text = text,
    code = code,
    rawContent = rawContent
)
