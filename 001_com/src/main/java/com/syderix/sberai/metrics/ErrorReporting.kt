/*
 * Plugs into the IDE's error report dialog by supplying the action label and the reporter account
 * name. On submit it finds the project from the dialog's component and queues a background task.
 * That task posts back to the UI thread, shows a thank-you message and then tells the consumer the
 * report became a new issue.
 */
package com.syderix.sberai.metrics

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.Consumer
import com.syderix.sberai.util.UserUtils
import com.syderix.sberai.widget.TellaVanBundle
import java.awt.Component

class ErrorReporting : ErrorReportSubmitter() {

    override fun getReportActionText(): String = TellaVanBundle.message("giga.code.error.reporting.action.report.text")

    override fun getPrivacyNoticeText(): String? = null

    override fun getReporterAccount(): String = UserUtils.getUserName()

    override fun changeReporterAccount(parentComponent: Component) {
    }

    override fun submit(
        events: Array<IdeaLoggingEvent?>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo?>
    ): Boolean {
        val dataContext: DataContext = DataManager.getInstance().getDataContext(parentComponent)
        // The project may be null when the component has no project context; the background task
        // accepts that.
        val project = CommonDataKeys.PROJECT.getData(dataContext)

        SendReportTask(project, parentComponent, consumer).queue()
        // Returning true tells the IDE handling has started; the outcome arrives later through the
        // consumer.
        return true
    }

    private class SendReportTask(
        project: Project?,
        val parentComponent: Component,
        val consumer: Consumer<in SubmittedReportInfo?>
    ) : Task.Backgroundable(project, TellaVanBundle.message("giga.code.error.reporting.sending.report.progress.title")) {
        override fun run(indicator: ProgressIndicator) {
            // The message dialog and consumer callback belong on the event dispatch thread, so
            // they are posted there rather than run on the background thread.
            ApplicationManager.getApplication().invokeLater {
                Messages.showInfoMessage(parentComponent, "Thank you for submitting your report!", "Error Report")
                consumer.consume(SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE))
            }
        }
    }
}
