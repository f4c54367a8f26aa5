/*
 * Wraps two regex searches, one for a triple-backtick block and one for a class or interface
 * declaration.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import kotlin.text.MatchResult
import kotlin.text.Regex

object ChatCodeUtils {

    private val codeRegex = Regex("```([^`]*)```")
    /**
     * Group 2 holds the name. A non-alphanumeric char must follow it, so "class Foo {" yields Foo,
     * but "class Foo" at the very end of the text does not match.
     */
    private val identifierRegex = Regex("\\b(class|interface)\\s+(\\w+)\\b[^a-zA-Z0-9]")

    fun find(text: String): MatchResult? = codeRegex.find(text)
    fun findIdentifier(text: String): MatchResult? = identifierRegex.find(text)

}
