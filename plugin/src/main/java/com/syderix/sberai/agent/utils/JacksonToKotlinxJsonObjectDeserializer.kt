/*
 * Turns the JSON value Jackson is reading into a kotlinx JsonObject, whether the value is an
 * embedded object or a string whose text is itself JSON.
 */
package com.syderix.sberai.agent.utils

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class JacksonToKotlinxJsonObjectDeserializer : JsonDeserializer<JsonObject?>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext?): JsonObject? {
        val node = p.readValueAsTree<JsonNode?>()
        if (node != null) {
            // A TextNode's text is parsed as JSON, so the string "{\"a\":1}" gives the same result
            // as the object {"a":1}. Other nodes are reserialized with toString.
            val jsonString = when (node) {
                is TextNode -> node.asText()
                else -> node.toString()
            }
            // decodeFromString throws if the text is not a JSON object.
            return Json.decodeFromString<JsonObject>(jsonString)
        } else {
            return null
        }
    }
}
