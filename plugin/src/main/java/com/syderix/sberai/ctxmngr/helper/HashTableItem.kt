/*
 * Immutable pair of an integer hash and file size, equal when both match.
 */
package com.syderix.sberai.ctxmngr.helper

data class HashTableItem(val hashValue: Int, val fileSize: Int)
