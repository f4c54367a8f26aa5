/*
 * Pairs a chat session with the editor inlay that hosts its panel.
 */
package com.syderix.sberai.inline

import com.intellij.openapi.editor.Inlay

data class InlineChatRef(
    val chat: InlineChat,
    val inlay: Inlay<*>
)
