/*
 * Fixed prompt groups, each with a UUID, a bundle key for its display name and a persistence flag;
 * only the built-in group is not persisted.
 */
package com.syderix.sberai.prompt.lib

import java.util.UUID

enum class KnownPromptGroups(
    val uid: UUID,
    val nameKey: String,
    val persisted: Boolean = true,
) {
    BUILT_IN(
        uid = UUID.fromString("5b9d4f2a-7c63-4e15-9a08-2f41d8c7b3a6"),
        nameKey = "giga.code.prompt.library.group.built-in",
        persisted = false,
    ),

    CHAT_ACTIONS(
        uid = UUID.fromString("32e85236-7b43-4279-b676-8ed2fa27979e"),
        nameKey = "giga.code.prompt.library.group.chat-actions",
    )
}
