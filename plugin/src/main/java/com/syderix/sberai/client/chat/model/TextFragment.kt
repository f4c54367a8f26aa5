/*
 * Plain-text piece of a message, produced by flushText when parsing.
 */
package com.syderix.sberai.client.chat.model

class TextFragment(override val content: String) : MessageFragment
