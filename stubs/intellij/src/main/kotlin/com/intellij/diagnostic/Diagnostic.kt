// Stand-in for the IntelliJ Platform.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.IdeaLoggingEvent

open class PluginException(message: String?, cause: Throwable?, val pluginId: com.intellij.openapi.extensions.PluginId?) : RuntimeException(message, cause)

class IdeaReportingEvent(message: String?, throwable: Throwable?) : IdeaLoggingEvent(message, throwable) {
    override val data: TextLoggingData get() = TextLoggingData(throwable ?: Throwable(message))

    class TextLoggingData(val throwable: Throwable)
}
