/*
 * Records a file's hash value, size and last modification time.
 */
package com.syderix.sberai.ctxmngr.helper

data class FileInfo(
    val hashValue: Int,
    val fileSize: Int,
    val lastModifiedTime: Long,
)
