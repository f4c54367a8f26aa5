/*
 * Produces telemetry JSON with source code and file names removed, keeping only text lengths.
 * Unless configuration allows logging code, strip copies the event, then replaces its context,
 * postContext, lookup item, prediction and message text with length fields. It masks every
 * non-whitespace character of the filename.
 */
package com.syderix.sberai.client.logging

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.syderix.sberai.client.impl.ClientConfigurationProvider

class CodeStripper(private val configuration: ClientConfigurationProvider) {
    companion object {
        val EXCLUDED_EVENTS: Set<String> = setOf("ChatDumpEvent")
        const val EXTENSION: String = "extension"
        const val CONTEXT: String = "context"
        const val POST_CONTEXT: String = "postContext"
        const val LOOKUP_ITEMS: String = "lookupItems"
        const val ITEM_TEXT: String = "itemText"
        const val CONTEXT_LENGTH: String = "contextLength"
        const val POST_CONTEXT_LENGTH: String = "postContextLength"
        const val ITEM_TEXT_LENGTH: String = "itemTextLength"
        const val PREDICTIONS: String = "predictions"
        const val MESSAGES: String = "messages"
        const val CONTENT: String = "content"
        const val CONTENT_LENGTH: String = "contentLength"
        const val FILENAME: String = "filename"

        /**
         * Works on each element of an array node, since forEach visits its elements; elements that
         * are not objects are skipped.
         */
        private fun replaceTextByLength(
            collection: JsonNode,
            attrName: String,
            lengthAttrName: String,
        ) {
            collection.forEach {
                if (it is ObjectNode) {
                    // For example, itemText "foo" becomes itemTextLength 3.
                    it.remove(attrName)?.let { itemText -> it.put(lengthAttrName, itemText.asText()?.length ?: 0) }
                }
            }
        }

        private fun replaceItemTextByLength(collection: JsonNode) {
            replaceTextByLength(collection, ITEM_TEXT, ITEM_TEXT_LENGTH)
        }

        private fun replaceContentByLength(collection: JsonNode) {
            replaceTextByLength(collection, CONTENT, CONTENT_LENGTH)
        }
    }

    /**
     * Returns false when logCode is on, when the node has neither a code nor an event_type field,
     * or when the event is ChatDumpEvent.
     */
    private fun shouldStrip(node: JsonNode): Boolean {
        if (configuration.logCode) return false
        val eventNode = node.get("code") ?: node.get("event_type")
        return eventNode
            ?.asText()
            ?.let { it !in EXCLUDED_EVENTS }
            ?: false
    }

    fun strip(input: JsonNode): JsonNode {
        if (!shouldStrip(input)) {
            return input
        }
        // Copying leaves the caller's tree untouched.
        val result = input.deepCopy<JsonNode>()
        val extension = result[EXTENSION] as? ObjectNode
        if (extension !== null) {
            // For example, context "abc" is removed and contextLength 3 is added.
            extension.remove(CONTEXT)
                ?.let { extension.put(CONTEXT_LENGTH, it.asText()?.length ?: 0) }
            extension.remove(POST_CONTEXT)
                ?.let { extension.put(POST_CONTEXT_LENGTH, it.asText()?.length ?: 0) }
            extension[LOOKUP_ITEMS]
                ?.let { replaceItemTextByLength(it) }
            extension[PREDICTIONS]
                ?.let { replaceItemTextByLength(it) }
            extension[MESSAGES]
                ?.let { replaceContentByLength(it) }
            // Whitespace is kept, so "My File.kt" becomes "** *******", which preserves only the
            // name's shape.
            extension.remove(FILENAME)
                ?.let { extension.put(FILENAME, it.asText()?.let { text -> "\\S".toRegex().replace(text, "*") }) }
        }
        return result
    }
}
