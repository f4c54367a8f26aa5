/*
 * An assistant's chat reply. Its time defaults to the moment it is created, and its reaction
 * defaults to NONE.
 */
package com.syderix.sberai.client.chat.model

import java.time.LocalDateTime

data class AssistantResponse(
    override val rawContent: String,
    override val time: LocalDateTime = LocalDateTime.now(),
    val reaction: Reaction = Reaction.NONE
) : ChatItem
