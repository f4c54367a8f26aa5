/*
 * The tool kind; Jackson writes it as its lowercase value string.
 */
package com.syderix.sberai.client.agent.model

import com.fasterxml.jackson.annotation.JsonValue

enum class ToolType(@JsonValue val value: String) {
    FUNCTION("function"),
}
