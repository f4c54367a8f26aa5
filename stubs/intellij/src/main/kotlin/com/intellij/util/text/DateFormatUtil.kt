// Stand-in for the IntelliJ Platform.
package com.intellij.util.text

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object DateFormatUtil {
    @JvmStatic
    fun formatPrettyDate(time: Long): String {
        val date = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()
        val today = LocalDate.now()
        return when (date) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        }
    }

    @JvmStatic fun formatDateTime(time: Long): String =
        Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
}

fun String?.nullize(nullizeSpaces: Boolean = false): String? =
    if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
