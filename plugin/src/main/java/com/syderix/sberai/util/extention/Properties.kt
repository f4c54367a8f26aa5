/*
 * Typed readers over Properties: each takes the key's non-empty String value, converts it, and
 * returns the default when the key is missing, empty, not a String, or fails to convert;
 * conversion failures are logged.
 */
package com.syderix.sberai.util.extention

import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.time.format.DateTimeParseException
import java.util.Properties
import java.util.regex.Pattern

private val log = Logger.getInstance("com.syderix.sberai.util.extention.PropertiesKt")

fun Properties.getInt(name: String, defaultValue: Int = 0): Int =
    exceptionToNull { getString(name)?.toInt() } ?: defaultValue

fun Properties.getLong(name: String, defaultValue: Long = 0): Long =
    exceptionToNull { getString(name)?.toLong() } ?: defaultValue

fun Properties.getFloat(name: String, defaultValue: Float = 0f): Float =
    exceptionToNull { getString(name)?.toFloat() } ?: defaultValue

fun Properties.getDouble(name: String, defaultValue: Double = 0.0): Double =
    exceptionToNull { getString(name)?.toDouble() } ?: defaultValue

/**
 * toBoolean never throws, so any text other than a case-insensitive "true" gives false rather than
 * the default.
 */
fun Properties.getBoolean(name: String, defaultValue: Boolean = false): Boolean =
    getString(name)?.toBoolean() ?: defaultValue

/**
 * If the stored text fails to compile, the default is compiled instead, outside the catch, so a
 * bad default throws.
 */
fun Properties.getPattern(name: String, defaultValue: String): Pattern = exceptionToNull {
    Pattern.compile(this.getString(name) ?: defaultValue)
} ?: Pattern.compile(defaultValue)

fun Properties.getDuration(name: String, defaultValue: Duration): Duration =
    exceptionToNull { getString(name)?.let { java.time.Duration.parse(it) } } ?: defaultValue

fun Properties.getString(name: String): String? = (get(name) as? String)?.takeIf { it.isNotEmpty() }

/**
 * NumberFormatException and PatternSyntaxException are IllegalArgumentException subclasses, so
 * both land here.
 */
private fun <T> exceptionToNull(block: () -> T?): T? = try {
    block()
} catch (e: IllegalArgumentException) {
    log.warn("Unbale to convert property value!", e)
    null
} catch (e: DateTimeParseException) {
    log.warn("Unbale to convert property value!", e)
    null
}
