package com.syderix.sberai.util.extention

import com.intellij.openapi.diagnostic.Logger

/**
 * Builds the debug message only when debug logging is enabled.
 */
fun Logger.debug(supplier: () -> String) {
    if (isDebugEnabled) debug(supplier())
}
