/*
 * Submits IDE error reports from the platform's error dialog as a plugin error event through
 * LoggingService. submit looks up the project from the dialog component's data context, queues a
 * background task and returns at once. The task sends the event off the UI thread, then reports
 * the outcome to the consumer on the UI thread through invokeLater. On success it first shows a
 * thank-you message, and on failure it reports only the FAILED status.
 */
package com.syderix.sberai.metrics

import com.intellij.diagnostic.IdeaReportingEvent
import com.intellij.ide.DataManager
import com.intellij.idea.IdeaLogger
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.util.Consumer
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.logging.model.event.saluteye.PluginErrorEvent
import com.syderix.sberai.util.UserUtils
import java.awt.Component
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ErrorReporting : ErrorReportSubmitter() {

    override fun getReportActionText(): String = "Report To TellaVan"

    override fun getPrivacyNoticeText(): String? = null

    override fun getReporterAccount(): String? = UserUtils.getUserName()

    /**
     * Left empty, so the reporter account cannot be changed from the dialog.
     */
    override fun changeReporterAccount(parentComponent: Component) {
    }

    override fun submit(
        events: Array<IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>
    ): Boolean {
        val context = DataManager.getInstance()
            .getDataContext(parentComponent);
        // The project is null when the component's data context has none; the background task
        // accepts a null project.
        val project: Project? = CommonDataKeys.PROJECT.getData(context)
        // Returning true tells the platform the report is being handled; the final status reaches
        // it later through the consumer.
        SendReportTask(project, events, parentComponent, consumer).queue()
        return true
    }

    private class SendReportTask(
        project: Project?,
        val events: Array<IdeaLoggingEvent>,
        val parentComponent: Component,
        val consumer: Consumer<in SubmittedReportInfo>,
    ) : Task.Backgroundable(project, "Sending error report...") {
        override fun run(indicator: ProgressIndicator) {

            try {
                // The event holds the last action id, or an empty string if there is none, plus
                // the stack trace text of each IdeaReportingEvent; logging events of any other
                // type are dropped.
                LoggingService.getInstance().log(
                    PluginErrorEvent(
                        IdeaLogger.ourLastActionId ?: "",
                        events
                            .asSequence()
                            .filterIsInstance<IdeaReportingEvent>()
                            .map { it.data.throwable.stackTraceToString() }
                            .toList()
                    )
                )
            } catch (e: Exception) {
                // A logging failure is warned about and reported to the consumer as FAILED; the
                // thank-you message and the NEW_ISSUE status are not delivered.
                logger.warn("Unable to send plugin error event!", e)
                ApplicationManager.getApplication().invokeLater {
                    consumer.consume(
                        SubmittedReportInfo(
                            SubmittedReportInfo.SubmissionStatus.FAILED
                        )
                    );
                }
                return
            }

            // UI work goes through invokeLater because run executes on a background thread; the
            // info message is shown before the consumer receives NEW_ISSUE.
            ApplicationManager.getApplication().invokeLater {
                Messages.showInfoMessage(
                    parentComponent,
                    "Thank you for submitting your report!",
                    "Error Report"
                );
                consumer.consume(
                    SubmittedReportInfo(
                        SubmittedReportInfo.SubmissionStatus.NEW_ISSUE
                    )
                );
            }
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ErrorReporting::class.java)
    }
}
