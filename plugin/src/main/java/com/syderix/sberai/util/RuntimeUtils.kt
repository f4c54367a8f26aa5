package com.syderix.sberai.util

import com.intellij.openapi.application.PathManager

object RuntimeUtils {

    /** True when the IDE runs from a development sandbox (its plugins folder lies under a "sandbox" directory). */
    fun isRunInSandbox(): Boolean =
        PathManager.getPluginsPath().replace('\\', '/').split('/').any { it.contains("sandbox", ignoreCase = true) }
}
