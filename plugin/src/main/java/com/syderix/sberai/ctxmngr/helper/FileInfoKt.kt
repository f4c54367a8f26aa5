/*
 * Matches only when the info is non-null, the value is positive and the times are equal.
 */
@file:JvmName("FileInfoKt")

package com.syderix.sberai.ctxmngr.helper

fun FileInfo?.isSameTime(value: Long):Boolean {
    return this != null && value > 0 && this.lastModifiedTime == value
}
