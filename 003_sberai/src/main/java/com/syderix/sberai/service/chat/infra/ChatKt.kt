/*
 * Sets the character budget per chat for trimming messages.
 */
@file:JvmName("ChatKt")

package com.syderix.sberai.service.chat.infra

const val MAX_CHAT_CHARS = 500 * 1024
