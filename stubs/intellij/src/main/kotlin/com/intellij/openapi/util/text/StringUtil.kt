// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()
    @JvmStatic fun isNotEmpty(s: CharSequence?): Boolean = !s.isNullOrEmpty()
    @JvmStatic fun isEmptyOrSpaces(s: CharSequence?): Boolean = s.isNullOrBlank()
    @JvmStatic fun convertLineSeparators(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')
    @JvmStatic fun getLineBreakCount(text: CharSequence): Int = convertLineSeparators(text.toString()).count { it == '\n' }
    @JvmStatic fun removeHtmlTags(html: String): String =
        html.replace(Regex("<[^>]*>"), "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")

    @JvmStatic @JvmOverloads
    fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int, symbol: String = "…"): String {
        if (text.length <= maxLength) return text
        val prefix = (maxLength - suffixLength - symbol.length).coerceAtLeast(0)
        return text.take(prefix) + symbol + text.takeLast(suffixLength.coerceAtMost(maxLength))
    }
}

object Formats {
    @JvmStatic
    fun formatDuration(duration: Long): String {
        if (duration < 1000) return "${duration} ms"
        val parts = mutableListOf<String>()
        var rest = duration / 1000
        val h = rest / 3600; rest %= 3600
        val m = rest / 60; val s = rest % 60
        if (h > 0) parts += "$h h"
        if (m > 0) parts += "$m m"
        if (s > 0 || parts.isEmpty()) parts += "$s s"
        return parts.joinToString(" ")
    }
}
