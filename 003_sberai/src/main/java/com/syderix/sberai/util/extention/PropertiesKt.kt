/*
 * These typed readers over Properties parse the stored text and fall back to the default only when
 * the key is absent. A malformed number or duration throws instead of using the default.
 */
package com.syderix.sberai.util.extention

import java.time.Duration
import java.util.Properties
import java.util.regex.Pattern

fun Properties.getInt(name: String, defaultValue: Int = 0) =
    getProperty(name)?.let { Integer.parseInt(it) } ?: defaultValue

fun Properties.getLong(name: String, defaultValue: Long = 0L) =
    getProperty(name)?.toLong() ?: defaultValue

fun Properties.getFloat(name: String, defaultValue: Float = 0f) =
    getProperty(name)?.let { java.lang.Float.parseFloat(it) } ?: defaultValue

fun Properties.getDouble(name: String, defaultValue: Double = 0.0) =
    getProperty(name)?.let { java.lang.Double.parseDouble(it) } ?: defaultValue

fun Properties.getBoolean(name: String, defaultValue: Boolean = false) =
    getProperty(name)?.let { java.lang.Boolean.parseBoolean(it) } ?: defaultValue

/**
 * Unlike the other readers, this one also compiles the default, so the default must be a valid
 * regex.
 */
fun Properties.getPattern(name: String, defaultValue: String) =
    (getProperty(name) ?: defaultValue).let { Pattern.compile(it) }

fun Properties.getDuration(name: String, defaultValue: Duration) =
    getProperty(name)?.let { Duration.parse(it) } ?: defaultValue
