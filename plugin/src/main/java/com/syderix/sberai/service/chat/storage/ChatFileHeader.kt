package com.syderix.sberai.service.chat.storage

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import java.time.LocalDateTime
import java.util.UUID

/**
 * Unknown JSON properties are skipped, so headers written with extra fields still load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ChatFileHeader(
    val id: UUID,
    val name: String,
    val date: LocalDateTime,
    val error: String? = null,
    val type: String? = null,
    val lastTokenUsage: TokenUsage? = null,
    val hasUnreadMessages: Boolean = false,
)
