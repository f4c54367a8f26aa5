/*
 * Agent settings mapped to JSON: endpoint URL, command names to block, public and private model
 * lists, a concurrency cap and image attachment options.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty
import java.net.URI

/**
 * The lists are mutable, so callers can edit them in place, and maxConcurrentRequests takes 3 when
 * it is left out in Kotlin code.
 */
data class AgentBlock (
    @get:JsonProperty("url")
    val url: URI,

    @get:JsonProperty("blocked_commands")
    val blockedCommands: MutableList<String>,

    @get:JsonProperty("models")
    val models: MutableList<Model>,

    @get:JsonProperty("max_concurrent_requests")
    val maxConcurrentRequests: Int? = 3,

    @get:JsonProperty("image_attachments")
    val imageAttachments: ImageAttachments? = null,

    @get:JsonProperty("private_models")
    val privateModels: MutableList<Model>? = null
)
