/*
 * Pairs a start and an end value; nothing checks start against end.
 */
package com.syderix.sberai.util.document

data class LineRange(
    val start: Int,

    val end: Int,
)
