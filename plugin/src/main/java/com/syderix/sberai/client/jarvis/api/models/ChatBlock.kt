/*
 * Holds an optional chat settings block mapped by Jackson, nesting timeouts, chat commands, image
 * attachment and model list types.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every property defaults to null, so an instance can be built with any subset of them set.
 */
data class ChatBlock (

    @get:JsonProperty("url")
    val url: java.net.URI? = null,

    @get:JsonProperty("timeouts")
    val timeouts: Timeouts? = null,

    @get:JsonProperty("chat_commands")
    val chatCommands: ChatBlockChatCommands? = null,

    @get:JsonProperty("image_attachments")
    val imageAttachments: ImageAttachments? = null,

    @get:JsonProperty("models")
    val models: kotlin.collections.List<Model>? = null

)
