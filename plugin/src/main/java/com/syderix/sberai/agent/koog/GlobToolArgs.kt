/*
 * Holds the arguments for a glob file search: a required pattern plus an optional directory, with
 * descriptions shown to the language model.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.annotations.LLMDescription
import kotlinx.serialization.Serializable

/**
 * When decoding, an omitted path takes its null default, so callers must handle null.
 */
@Serializable
data class GlobToolArgs(
    @property:LLMDescription("The glob pattern to match files against")
    val pattern: String,
    @property:LLMDescription(
        "The directory to search in. If not specified, the current working " +
            "directory will be used. IMPORTANT: Omit this field to use the default directory. " +
            "DO NOT enter \"undefined\" or \"null\" - simply omit it for the default behavior. " +
            "Must be a valid directory path if provided.",
    )
    val path: String? = null,
)
