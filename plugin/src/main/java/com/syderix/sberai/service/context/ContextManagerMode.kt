/*
 * Three settings for the context manager: OFF, OPEN_TABS and FULL.
 */
package com.syderix.sberai.service.context

enum class ContextManagerMode {
    OFF,
    OPEN_TABS,
    FULL
}
