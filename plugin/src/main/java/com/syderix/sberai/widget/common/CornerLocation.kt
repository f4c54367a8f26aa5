/*
 * Lists the corner choices NONE, TOP, BOTTOM and ALL.
 */
package com.syderix.sberai.widget.common

enum class CornerLocation {
    NONE,

    TOP,

    BOTTOM,

    ALL,
}
