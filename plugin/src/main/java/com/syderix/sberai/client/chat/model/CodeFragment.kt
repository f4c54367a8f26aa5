package com.syderix.sberai.client.chat.model

/**
 * A fenced code block of a message, with the fence's language and file path if given. The counters
 * record what the user did with it.
 */
data class CodeFragment(
    override val content: String,
    val language: String? = null,
    val filePath: String? = null,
) : MessageFragment {
    var copyCount: Int = 0
    var insertCount: Int = 0
    var saveCount: Int = 0
}
