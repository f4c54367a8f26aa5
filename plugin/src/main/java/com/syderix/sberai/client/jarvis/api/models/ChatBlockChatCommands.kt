/*
 * Wraps the single required URI of a chat commands block, written under the JSON key url.
 */
package com.syderix.sberai.client.jarvis.api.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ChatBlockChatCommands (

    @get:JsonProperty("url") val url: java.net.URI

)
