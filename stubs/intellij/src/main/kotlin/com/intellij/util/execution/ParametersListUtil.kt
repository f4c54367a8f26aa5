// Stand-in for the IntelliJ Platform.
package com.intellij.util.execution

object ParametersListUtil {
    @JvmStatic
    fun parse(string: String): List<String> {
        val result = ArrayList<String>()
        val current = StringBuilder()
        var inQuotes = false
        var hasToken = false
        for (c in string) {
            when {
                c == '"' -> { inQuotes = !inQuotes; hasToken = true }
                // Here a backslash stays literal; the platform's parser reads it as an escape.
                c.isWhitespace() && !inQuotes -> { if (hasToken) result += current.toString(); current.clear(); hasToken = false }
                else -> { current.append(c); hasToken = true }
            }
        }
        if (hasToken) result += current.toString()
        return result
    }
}
