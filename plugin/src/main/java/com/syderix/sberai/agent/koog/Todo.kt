package com.syderix.sberai.agent.koog

import com.syderix.sberai.agent.TodoWriteToolCall.TodoStatus
import kotlinx.serialization.Serializable

/**
 * Property names are the serialized field names, so renaming one changes the encoded form.
 */
@Serializable
data class Todo(
    val content: String,
    val status: TodoStatus,
    val id: String,
)
