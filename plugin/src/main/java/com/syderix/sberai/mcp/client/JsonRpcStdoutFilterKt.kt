/*
 * Holds the chunk size and the byte values that JsonRpcStdoutFilter scans for.
 */
@file:JvmName("JsonRpcStdoutFilterKt")

package com.syderix.sberai.mcp.client

internal const val CHUNK_SIZE = 8192

internal val NO_BYTES = ByteArray(0)

internal const val LINE_FEED: Byte = '\n'.code.toByte()

internal const val OBJECT_START: Byte = '{'.code.toByte()
