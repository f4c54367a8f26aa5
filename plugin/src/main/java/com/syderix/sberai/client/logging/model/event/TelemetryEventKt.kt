/*
 * Holds a file-private event schema version, compiled into a JVM class named TelemetryEventKt.
 */
@file:JvmName("TelemetryEventKt")

package com.syderix.sberai.client.logging.model.event

private const val EVENT_SCHEMA_VERSION: String = "1.0.0"
