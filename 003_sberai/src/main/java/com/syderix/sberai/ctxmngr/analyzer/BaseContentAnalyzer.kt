/*
 * Turns text into counts of lowercased word forms. analyzeCount pulls out identifier-like tokens
 * and expands each one through the split and trim helpers into camel-case parts, snake-case parts
 * and trimmed variants. Each distinct form is counted once per token occurrence. Length and
 * stop-word filtering happen only after counting, and plural stemming is a separate list
 * transform.
 */
package com.syderix.sberai.ctxmngr.analyzer

import java.util.Locale

class BaseContentAnalyzer(
    private val stopWords: Set<String>,
    private val minWordLength: Int = 3,
) {
    fun analyzeCount(content: String): Map<String, Int> {
        val keywords: List<String> = parseKeywords(content)
        val wordCount: MutableMap<String, Int> = mutableMapOf()

        keywords.forEach { word ->
            val wordCountPerFile: MutableSet<String> = mutableSetOf()

            val camelParts: List<String> = camelCaseSplit(keywords = listOf(word))
            val snakeParts: List<String> = snakeCaseSplit(keywords = listOf(word))
            // For getUserName this gives get, User and Name, plus getUserName twice; camel
            // trimming adds nothing because g is lowercase.
            val msWords: List<String> = camelParts + snakeParts +
                    camelCaseTrim(keywords = listOf(word)) +
                    snakeCaseTrim(keywords = listOf(word))

            word.toLower().run {
                if (this !in wordCountPerFile) {
                    wordCount[this] = wordCount.getOrDefault(this, 0) + 1
                    wordCountPerFile += this
                }
            }

            msWords.map { it.toLower() }.forEach { msWord ->
                if (msWord !in wordCountPerFile) {
                    wordCount[msWord] = wordCount.getOrDefault(msWord, 0) + 1
                    wordCountPerFile += msWord
                }
            }
        }

        // Keys must be longer than minWordLength, so the default 3 keeps words of four letters and
        // up; stop words are matched against the lowercased keys.
        return wordCount.filterKeys { it.length > minWordLength }
            .filterKeys { it !in stopWords }
    }

    private fun parseKeywords(content: String): List<String> {
        // Digits only end a match, so a1b2 gives a1 and b2.
        val identifierPattern: Regex = Regex(pattern = "[_a-zA-Z\\u0080-\\uFFFF]+[0-9]*")
        val regex: Sequence<MatchResult> = identifierPattern.findAll(input = content)
        return regex.map(transform = MatchResult::value).toList()
    }

    internal fun camelCaseSplit(keywords: List<String>): List<String> {
        // Splits between a lowercase and an uppercase Latin or Cyrillic letter, and before the
        // last capital of an acronym, so HTTPServer gives HTTP and Server.
        val camelCasePattern: Regex = Regex(
            pattern = "(?<=[a-z\u0430-\u044f])(?=[A-Z\u0410-\u042f])|" +
                    "(?<=[A-Z\u0410-\u042f])(?=[A-Z\u0410-\u042f][a-z\u0430-\u044f])"
        )

        return keywords.asSequence().flatMap { word -> camelCasePattern.split(word) }.toList()
    }

    private fun snakeCaseSplit(keywords: List<String>): List<String> {
        return keywords.flatMap { it.split("_") }
    }

    private fun camelCaseTrim(keywords: List<String>): List<String> {
        return keywords.mapNotNull { word: String ->
            if (word.isNotEmpty() && !word.first().isLowerCase()) {
                word.drop(n = 1)
            } else {
                null
            }
        }
    }

    private fun snakeCaseTrim(keywords: List<String>): List<String> {
        return keywords.map { word ->
            when {
                // user_name_id gives name_id; a word without underscores comes back unchanged
                // through ifEmpty.
                word.startsWith(prefix = '_') -> word.trimStart('_')
                else -> word.split("_")
                    .drop(n = 1)
                    .joinToString(separator = "_")
                    .ifEmpty { word }
            }
        }
    }

    private fun pluralToSingularStem(word: String): String {
        return when {
            // This is tested before es, so analyses becomes analysis; boxes becomes box, and bus
            // keeps its final s because a vowel precedes it.
            word.endsWith(suffix = "ses") -> word.dropLast(n = 2) + "is"
            word.length > 2 && word.endsWith(suffix = "es") -> word.dropLast(n = 2)
            word.length > 1 && word.endsWith(suffix = "s") -> {
                val vowels: String = "aeiou"
                if (word[word.length - 2] in vowels) word else word.dropLast(n = 1)
            }

            else -> word
        }
    }

    internal fun pluralToSingularStem(keywords: List<String>): List<String> {
        return keywords.map { word -> pluralToSingularStem(word) }
    }

    private fun String.toLower(): String = lowercase(locale = Locale.ROOT)
}
