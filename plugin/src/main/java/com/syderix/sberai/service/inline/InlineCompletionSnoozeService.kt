/*
 * Switches inline autocompletion off and on for the project with a single action. Each time the
 * action runs it flips the snoozed flag. Snoozing schedules an automatic resume on the shared
 * application scheduler and fires disabled telemetry. Resuming by hand cancels that pending resume
 * and fires enabled telemetry. isSnoozed exposes the flag, and the action's update relabels the
 * action to match it.
 */
package com.syderix.sberai.service.inline

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Service.Level.PROJECT
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.service.logging.model.telemetry.CompletionTelemetry
import com.syderix.sberai.widget.TellaVanBundle
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.HOURS
import java.util.concurrent.atomic.AtomicBoolean

/** Manages snoozing inline autocompletion triggers for one hour. */
@Service(PROJECT)
class InlineCompletionSnoozeService(val project: Project) {
    private val snoozed = AtomicBoolean(false)

    @Volatile
    private var future: ScheduledFuture<*>? = null

    private fun resume() {
        snoozed.set(false)
    }

    private fun handleAction(event: AnActionEvent, delay: Long, timeUnit: TimeUnit) {
        // Inverts the current state, so triggering the action again while snoozed resumes early.
        val shouldBeSnoozed = !snoozed.get()
        snoozed.setRelease(shouldBeSnoozed)

        // Cancelling the earlier timer stops an old resume from clearing a newer snooze; passing
        // false lets a resume that is already running finish.
        future?.cancel(false)
        future = null

        if (shouldBeSnoozed) {
            // When the delay ends, resume only clears the flag and fires no telemetry.
            future = AppExecutorUtil.getAppScheduledExecutorService().schedule(::resume, delay, timeUnit)
            CompletionTelemetry.fireDisabled()
        } else {
            CompletionTelemetry.fireEnabled()
        }
    }

    val isSnoozed: Boolean
        get() = snoozed.get()

    /**
     * Does nothing once the project is disposed; every other run toggles with a one-hour delay.
     */
    val snoozeAction: AnAction = object : DumbAwareAction(
        text = TellaVanBundle.lazy("giga.code.disable.autocompletion"),
        actionPerformed = { event -> if (!project.isDisposed) handleAction(event, 1, HOURS) },
    ) {
        override fun update(e: AnActionEvent) {
            e.presentation.text =
                if (snoozed.get()) {
                    TellaVanBundle.message("giga.code.resume.autocompletion")
                } else {
                    TellaVanBundle.message("giga.code.disable.autocompletion")
                }
        }
    }
}
