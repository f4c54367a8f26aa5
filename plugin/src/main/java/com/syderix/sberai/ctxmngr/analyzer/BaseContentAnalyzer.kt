package com.syderix.sberai.ctxmngr.analyzer

/**
 * Analyzer for calculating word repeat count in text.
 *
 * @property stopWords set of words which should not be counted.
 * @property minWordLength minimal length of words which will be used for counting.
 */
internal class BaseContentAnalyzer(
    private val stopWords: Set<String>,
    private val minWordLength: Int = 3,
) {

    /**
     * Counts each keyword repeat in [content].
     *
     * Will return map where key is lower-cased keyword and value is count of this keyword in content.
     * Map is ordered as keywords appeared in content.
     *
     * [stopWords] will be excluded from results.
     * Only keywords with at least [minWordLength] length will be considered.
     */
    fun analyzeCount(content: String): Map<String, Int> {
        val keywords = parseKeywords(content)

        // Insertion order gives the documented first-appearance order of keys.
        val wordCount = LinkedHashMap<String, Int>()
        keywords.forEach { word ->
            val processedWords = mutableSetOf<String>()
            // The word itself together with its camelCase and snake_case parts
            val transformations = mutableSetOf(word)
            // For getUser_name this adds get and User_name, then getUser and name, plus the word
            // itself.
            transformations.addAll(camelCaseSplit(word))
            transformations.addAll(snakeCaseSplit(word))
            transformations
                .filter { it.length >= minWordLength }
                .forEach { newWord ->
                    val w = newWord.toLower()
                    // Stop words only match in lower case. processedWords counts each form once
                    // per keyword, so fooFoo adds one to foo, not two.
                    if (w !in stopWords && processedWords.add(w)) {
                        wordCount[w] = wordCount.getOrDefault(w, 0) + 1
                    }
                }
        }
        return wordCount
    }

    /**
     * Parse keywords from [content] and return them as list of strings.
     */
    private fun parseKeywords(content: String): List<String> = IDENTIFIER_PATTERN.findAll(content).map { it.value }.toList()

    /**
     * Split provided [keywords] by camelCase.
     */
    internal fun camelCaseSplit(vararg keywords: String): List<String> = keywords.flatMap(CAMEL_CASE_PATTERN::split)

    /**
     * Split provided [keywords] by snake_case.
     */
    private fun snakeCaseSplit(vararg keywords: String): List<String> = keywords.flatMap { it.split("_") }

    /**
     * Converts entire string representation to lowercase.
     */
    private fun String.toLower() = lowercase()

    /**
     * abc12def yields abc12 and def, and bare digits never match. HTTPServer splits into HTTP and
     * Server.
     */
    companion object {
        /**
         * Regex to search words in text.
         */
        private val IDENTIFIER_PATTERN = "[_a-zA-Z\\u0080-\\uFFFF]+[0-9]*".toRegex()

        /**
         * Regex to search camelCase variables by splitting them on separate words.
         */
        private val CAMEL_CASE_PATTERN = "(?<=[a-zа-я])(?=[A-ZА-Я])|(?<=[A-ZА-Я])(?=[A-ZА-Я][a-zа-я])".toRegex()
    }
}
