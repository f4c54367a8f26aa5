/*
 * Common contract for message pieces. Jackson stores the type name "text" or "code" with each
 * fragment and uses it to rebuild the right class.
 */
package com.syderix.sberai.client.chat.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

// ─── Фрагменты сообщения ────────────────────────────────────────────────────

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes(
    JsonSubTypes.Type(value = TextFragment::class, name = "text"),
    JsonSubTypes.Type(value = CodeFragment::class, name = "code"),
)
sealed interface MessageFragment { val content: String }
