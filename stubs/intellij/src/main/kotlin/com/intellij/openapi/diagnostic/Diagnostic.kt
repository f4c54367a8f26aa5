// Stand-in for the IntelliJ Platform: error reporting types.
package com.intellij.openapi.diagnostic

import com.intellij.util.Consumer
import java.awt.Component

interface ControlFlowException

open class IdeaLoggingEvent(val message: String?, val throwable: Throwable?) {
    open val data: Any? get() = null
    /**
     * Empty when there is no throwable.
     */
    val throwableText: String get() = throwable?.stackTraceToString().orEmpty()
}

class SubmittedReportInfo @JvmOverloads constructor(val status: SubmissionStatus, val url: String? = null, val linkText: String? = null) {
    enum class SubmissionStatus { NEW_ISSUE, DUPLICATE, FAILED }
}

abstract class ErrorReportSubmitter {
    open fun getReportActionText(): String = "Report to Vendor"
    open fun getPrivacyNoticeText(): String? = null
    open fun getReporterAccount(): String? = null
    open fun changeReporterAccount(parentComponent: Component) {}
    /**
     * Unless overridden, submit sends nothing and returns false.
     */
    open fun submit(events: Array<IdeaLoggingEvent>, additionalInfo: String?, parentComponent: Component, consumer: Consumer<in SubmittedReportInfo>): Boolean = false
}
