package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonCreator

/**
 * Accepts both forms:
 *   • `{"label": "...", "description": "..."}` (canonical);
 *   • bare string `"..."` → wrapped as label-only option.
 */
data class QuestionOption(
    val label: String,
    val description: String = "",
) {
    /**
     * The delegating creator turns a bare JSON string into a label-only option with an empty
     * description.
     */
    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromLabel(label: String): QuestionOption = QuestionOption(label)
    }
}
