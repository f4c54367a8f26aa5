/*
 * The base for tool calls that change one file: its path, the text before and after, and a model
 * value.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore

abstract class DiffToolCall : ToolCall() {
    abstract val filePath: String
    abstract val initialContent: String?
    abstract val model: String?

    abstract val finalContent: String

    /**
     * A null initial content marks a file that did not exist before. JsonIgnore keeps this out of
     * serialized output.
     */
    @JsonIgnore
    fun isNewFile(): Boolean = initialContent == null
}
