/*
 * Pairs a file path with its original content, which may be null.
 */
package com.syderix.sberai.agent

data class FileRevert(
    val filePath: String,
    val originalContent: String?
)
