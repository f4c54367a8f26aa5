/*
 * Removes source text from logged events before they are sent, but only when the supplied switch
 * allows it. apply checks the switch and the event type, read from "code" or else "event_type".
 * Only then does strip work, on a deep copy, so the caller's node stays unchanged. Inside the
 * "extension" object, context strings and the text of each lookup item, prediction and message
 * become character counts. The file name keeps its length and whitespace, but every other
 * character is masked.
 */
package com.syderix.sberai.service.logging

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.commons.lang3.RegExUtils
import org.apache.commons.lang3.StringUtils
import java.util.function.UnaryOperator

class CodeStripper(private val isEnabled: () -> Boolean) : UnaryOperator<JsonNode> {

	companion object {

		const val CONTEXT = "context"
		const val POST_CONTEXT = "postContext"
		const val LOOKUP_ITEMS = "lookupItems"
		const val ITEM_TEXT = "itemText"
		const val CONTEXT_LENGTH = "contextLength"
		const val POST_CONTEXT_LENGTH = "postContextLength"
		const val ITEM_TEXT_LENGTH = "itemTextLength"
		const val PREDICTIONS = "predictions"
		const val MESSAGES = "messages"
		const val CONTENT = "content"
		const val CONTENT_LENGTH = "contentLength"
		const val FILENAME = "filename"
		const val EXTENSION = "extension"
		val EXCLUDED_EVENTS = setOf("ChatDumpEvent")

		/**
		 * Iterates the elements of an array, or the field values of an object. Elements that are
		 * not objects, or that lack the attribute, are left alone. Example: {"itemText":"abc"}
		 * becomes {"itemTextLength":3}.
		 */
		private fun replaceTextByLength(collection: JsonNode, attrName: String, lengthAttrName: String) {
			for (completionItem in collection) {
				if (completionItem is ObjectNode) {
					val itemText = completionItem.remove(attrName)
					if (itemText != null) {
						completionItem.put(lengthAttrName, StringUtils.length(itemText.asText()))
					}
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

	private fun shouldStrip(node: JsonNode): Boolean {
		// Events with neither type field, or whose type is in EXCLUDED_EVENTS, pass through
		// untouched.
		return isEnabled() &&
				(node.get("code") ?: node.get("event_type"))?.asText()?.let { it !in EXCLUDED_EVENTS } ?: false
	}

	override fun apply(node: JsonNode): JsonNode {
		return if (shouldStrip(node)) strip(node) else node
	}

	/**
	 * Returns a copy of the event with code replaced by its length and the file name masked.
	 */
	private fun strip(input: JsonNode): JsonNode {
		val result = input.deepCopy<JsonNode>()
		// If "extension" is missing or not an object, the result is an unchanged copy.
		val data = result.get(EXTENSION) as? ObjectNode
		if (data != null) {
			val context = data.remove(CONTEXT)
			if (context != null) {
				data.put(CONTEXT_LENGTH, StringUtils.length(context.asText()))
			}
			val postContext = data.remove(POST_CONTEXT)
			if (postContext != null) {
				data.put(POST_CONTEXT_LENGTH, StringUtils.length(postContext.asText()))
			}
			val lookupItems = data.get(LOOKUP_ITEMS)
			if (lookupItems != null) {
				replaceItemTextByLength(lookupItems)
			}
			val predictions = data.get(PREDICTIONS)
			if (predictions != null) {
				replaceItemTextByLength(predictions)
			}
			val messages = data.get(MESSAGES)
			if (messages != null) {
				replaceContentByLength(messages)
			}
			val fileName = data.remove(FILENAME)
			if (fileName != null) {
				// Example: "My File.kt" becomes "** *******".
				data.put(FILENAME, RegExUtils.replaceAll(fileName.asText(), "\\S", "*"))
			}
		}
		return result
	}

}
